package com.obnorio.application.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.obnorio.application.util.AppUtils;

import java.io.Serializable;

/**
 * An advice request sent to a pharmacy, with the pharmacist's reply once it comes.
 */
@Table(name = "Advices")
public class Advice extends Model implements Serializable {
  private static final long serialVersionUID = -1386027794217386912L;

  @Column(name = "AdviceId")
  public int adviceId;
  @Column(name = "PharmacyName")
  public String pharmacyName;
  @Column(name = "Picture")
  public String picture;
  @Column(name = "Message")
  public String message;
  @Column(name = "ReplyMessage")
  public String replyMessage;
  @Column(name = "ReplyDate")
  public String replyDate;
  @Column(name = "Date")
  public String date;
  @Column(name = "StatusCode")
  public int statusCode;
  @Column(name = "Archived")
  public boolean archived;

  @Column(name = "Account", onDelete = Column.ForeignKeyAction.CASCADE)
  public Account account;

  /**
   * Server ids of the account's advice requests joined with commas, e.g. "3,7".
   */
  public static String getIdsByAccount(Long accountId) {
    StringBuilder ids = new StringBuilder();
    for (Advice advice : new Select().from(Advice.class).where("Account = ?", accountId).<Advice>execute()) {
      if (ids.length() > 0) {
        ids.append(",");
      }
      ids.append(advice.adviceId);
    }
    return ids.toString();
  }

  /**
   * Deletes the request with its picture file.
   */
  public void remove() {
    if (picture != null) {
      AppUtils.deleteRecursively(picture);
    }

    delete();
  }
}
