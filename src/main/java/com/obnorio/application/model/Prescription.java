/*
 * Stores an account's prescriptions, each with a pharmacy name, a local picture path, a status
 * code and the pharmacy's reply. The find methods keep those neither pending nor archived, and
 * toXml serializes every prescription of one account. deleteWithPicture removes the image file
 * together with the row.
 */
package com.obnorio.application.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

@Table(name = "Prescriptions")
public class Prescription extends Model implements Serializable {
  public static final int STATUS_ACCEPTED = 1;
  public static final int STATUS_DENIED = 2;
  public static final int STATUS_PENDING = 3;
  private static final long serialVersionUID = -4706551783930231160L;

  @Column(name = "PrescriptionId")
  public int prescriptionId;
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
   * Archived is stored as 0 or 1, hence the comparison with "0"; a prescription counts as active
   * when it is unarchived and not STATUS_PENDING.
   */
  public static List<Prescription> findActiveByAccount(Long accountId) {
    return new Select().from(Prescription.class)
      .where("StatusCode != ? AND Archived = ? AND Account = ?",
        String.valueOf(Prescription.STATUS_PENDING), "0", accountId)
      .execute();
  }

  /**
   * Builds the RetrieveOrdos XML for an account. Texts are escaped for XML. An unparseable date
   * is sent as 0 and is used for date, createdAt and updatedAt alike.
   */
  public static String toXml(Long accountId) {
    String params = "<RetrieveOrdos>";

    // Covers every prescription of the account, archived and pending ones included.
    for (Prescription prescription : new Select().from(Prescription.class).where("Account = ?", accountId).<Prescription>execute()) {
      params += "<RetrieveOrdo>";
      params += "<id>" + prescription.prescriptionId + "</id>";
      params += "<archived>" + (prescription.archived ? 1 : 0) + "</archived>";
      params += "<message>" + TextUtils.htmlEncode(prescription.message) + "</message>";

      // Hours and minutes have no separator in this pattern. Parsing uses the default time zone,
      // and dividing by 1000 turns milliseconds into seconds.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HHmm");
      long dateTimestamp = 0;

      // date must be non-null: only ParseException is caught here.
      try {
        dateTimestamp = simpleDateFormat.parse(prescription.date).getTime() / 1000;
      } catch (ParseException e) {
        e.printStackTrace();
      }

      params += "<date>" + dateTimestamp + "</date>";
      params += "<createdAt>" + dateTimestamp + "</createdAt>";
      params += "<updatedAt>" + dateTimestamp + "</updatedAt>";

      // The pharmacy is matched by name; without a matching row the pharmacy block is left out.
      Pharmacy pharmacy = new Select().from(Pharmacy.class).where("Name = ?", prescription.pharmacyName).executeSingle();
      if (pharmacy != null) {
        params += "<pharmacy>";
        params += "<CIP>" + pharmacy.cip + "</CIP>";
        params += "<id>" + pharmacy.pharmacyId + "</id>";
        params += "<name>" + TextUtils.htmlEncode(pharmacy.name) + "</name>";
        params += "</pharmacy>";
      }

      // The reply block is written only when replyDate parses. A null or malformed replyDate drops
      // it, since every exception here is swallowed.
      try {
        long replyDateTimestamp = simpleDateFormat.parse(prescription.replyDate).getTime() / 1000;

        params += "<reply>";
        params += "<date>" + replyDateTimestamp + "</date>";
        params += "<message>" + TextUtils.htmlEncode(prescription.replyMessage) + "</message>";
        params += "<statusCode>" + prescription.statusCode + "</statusCode>";
        params += "</reply>";
      } catch (Exception e) { }

      params += "</RetrieveOrdo>";
    }

    params += "</RetrieveOrdos>";

    return params;
  }

  /**
   * Same filter as findActiveByAccount, across all accounts.
   */
  public static List<Prescription> findActive() {
    return new Select().from(Prescription.class)
      .where("StatusCode != ? AND Archived = ?", String.valueOf(Prescription.STATUS_PENDING), "0")
      .execute();
  }

  /**
   * A missing or null picture path skips the file step, and the row is deleted either way.
   */
  public void deleteWithPicture() {
    if (picture != null) {
      File file = new File(picture);
      if (file.exists()) {
        file.delete();
      }
    }

    delete();
  }
}
