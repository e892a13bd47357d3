package com.obnorio.application.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;

/**
 * A renewal alert on one medicine of an invoice, as the pharmacy sends it; its texts are
 * AlertText rows under the same AlerteSSPId.
 */
@Table(name = "AlerteSSP")
public class SspAlert extends Model {
  @Column(name = "AlerteSSPId")
  public long alerteSSPId;
  @Column(name = "InvoiceId")
  public String invoiceId;
  @Column(name = "AccountId")
  public int accountId;
  @Column(name = "DureeRestante")
  public String dureeRestante;
  @Column(name = "DateProchainRenouvellement")
  public String nextRenewalDate;
  @Column(name = "ProductId")
  public long productId;

  /**
   * Removes the alerts on the account's invoices, with their medicines and texts.
   */
  public static void deleteByAccount(Account account) {
    String alerts = "AlerteSSPId IN (SELECT AlerteSSPId FROM AlerteSSP WHERE InvoiceId IN (SELECT InvoiceId FROM Invoices WHERE Account = ?))";
    new Delete().from(SspMedicine.class).where(alerts, account.getId()).execute();
    new Delete().from(AlertText.class).where(alerts, account.getId()).execute();
    new Delete().from(SspAlert.class)
      .where("InvoiceId IN (SELECT InvoiceId FROM Invoices WHERE Account = ?)", account.getId())
      .execute();
  }

  public static AlertText findDetailByAlerteId(long alerteSSPId) {
    return new Select().from(AlertText.class).where("AlerteSSPId = ?", alerteSSPId).executeSingle();
  }

  /**
   * Marks the invoice this alert is on as due for renewal, or not.
   */
  public void setInvoiceStatus(boolean renewal) {
    SQLiteUtils.rawQuery(Invoice.class, "UPDATE Invoices SET RenouvellementOrdo = ? WHERE InvoiceId = ?",
      new String[]{renewal ? "1" : "0", invoiceId});
  }
}
