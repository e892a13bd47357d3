/*
 * Keeps invoices received as JSON in ActiveAndroid rows linked to an Account, and answers the
 * listing and renewal queries over them. saveAllFromJson wraps one saveFromJson call per array
 * element in a single transaction. Each call either removes the row matching the JSON id when del
 * is "1", or updates or creates that row, saves its products and reschedules the account's alarms.
 * The renewal queries join Invoices with the AlerteSSP and MedicamentSSP tables on InvoiceId and
 * Cip, and read the RenouvellementOrdo flag that resetRenewals clears.
 */
package com.obnorio.application.model;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.obnorio.application.R;
import com.obnorio.application.util.AlarmScheduler;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "Invoices")
public class Invoice extends Model {
  @Column(name = "InvoiceId")
  public String invoiceId;
  @Column(name = "PharmacyName")
  public String pharmacyName;
  @Column(name = "Date")
  public String date;
  @Column(name = "Prescriber")
  public String prescriber;
  @Column(name = "WithIntake")
  public boolean withIntake = false;
  @Column(name = "Del")
  public int del;
  /**
   * Stored as 1 or 0: the renewal queries keep rows where it is 1, and resetRenewals writes 0 to
   * every row.
   */
  @Column(name = "RenouvellementOrdo")
  public boolean renouvellementOrdo;

  /**
   * With CASCADE, deleting the account's row deletes its invoices in the database as well.
   */
  @Column(name = "Account", onDelete = Column.ForeignKeyAction.CASCADE)
  public Account account;

  public static Invoice findByInvoiceId(String invoiceId) {
    // executeSingle gives the first matching row, or null when no invoice has that id.
    return new Select().from(Invoice.class).where("invoiceId = ?", invoiceId).executeSingle();
  }

  /**
   * account must be non-null, since its id is read to filter the rows.
   */
  public static List<Invoice> findRenewalsByAccount(Account account) {
    return new Select().from(Invoice.class)
      .where("RenouvellementOrdo = 1 AND Account= ?", account.getId())
      .execute();
  }

  /**
   * Returns every row sharing this invoice's InvoiceId, including the invoice itself once it is
   * saved.
   */
  public static List<Invoice> findByInvoice(Invoice invoice) {
      return new Select()
              .from(Invoice.class)
              .where("InvoiceId = ?", invoice.invoiceId)
              .execute();
  }

  /**
   * saveFromJson catches its own errors, so only a failing getJSONObject reaches this catch. Then
   * setTransactionSuccessful is skipped and endTransaction rolls back every invoice saved so far
   * in this batch.
   */
  public static void saveAllFromJson(Context context, Account account, JSONArray array) {
    ActiveAndroid.beginTransaction();

    try {
      for (int i = 0; i < array.length(); i++) {
        saveFromJson(context, account, array.getJSONObject(i));
      }

      ActiveAndroid.setTransactionSuccessful();
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  public static void saveFromJson(Context context, Account account, JSONObject json) {
    try {
      // Upsert keyed on the JSON "id": an existing row is updated in place, otherwise a fresh
      // unsaved Invoice is filled.
      Invoice invoice = new Select().from(Invoice.class).where("InvoiceId = ?", json.getString("id")).executeSingle();
      if (invoice == null) {
        invoice = new Invoice();
      }

      // Invoice has been deleted
      if (json.getString("del").equals("1")) {
        // A fresh Invoice has no id yet, so a deletion for an invoice never stored here does
        // nothing.
        if (invoice.getId() != null) {
          invoice.delete();
        }
        return;
      }

      // Without an account, the owner comes from the Association matching association_id. If none
      // matches, an existing row keeps its previous account, a new one has none, and the invoice
      // is still saved.
      if (account == null) {
        Association association = new Select().from(Association.class).where("AssociationId = ?", json.getString("association_id")).executeSingle();
        if (association != null) {
          account = association.account;
          invoice.account = account;
        }
      } else {
        invoice.account = account;
      }

      invoice.pharmacyName = json.getJSONObject("pharmacy").getString("name");
      invoice.invoiceId = json.getString("id");
      invoice.date = json.getString("date");
      // prescriber is optional; when absent, an existing row keeps its earlier value.
      if (json.has("prescriber")) {
        invoice.prescriber = json.getString("prescriber");
      }

      try {
        // A missing or non-integer with_intake leaves the previous value, which is false for a new
        // invoice.
        invoice.withIntake = json.getInt("with_intake") == 1;
      } catch (Exception e) {}

      // Saved before the products so the row has an id for Product.saveAll to link them to.
      invoice.save();

      Product.saveAll(invoice, json.getJSONArray("products"));

      // Runs once per invoice, so a batch of n invoices reschedules the account's alarms n times.
      AlarmScheduler.scheduleAlarms(context, invoice.account);
    } catch (Exception e) {
      // Errors are logged and swallowed, so the batch transaction still commits the other
      // invoices. A failure after save() leaves this invoice's row in place.
      e.printStackTrace();
    }
  }

  public static List<Invoice> findAll() {
    return new Select().from(Invoice.class).execute();
  }

  public static List<Invoice> findByAccount(Account account) {
    return new Select().from(Invoice.class).where("Account = ?", account.getId()).execute();
  }

  public static List<Invoice> findRenewalAlertsByAccount(Account account) {
    // DISTINCT returns an invoice once even when several alerts point to it.
    // DateProchainRenouvellement holds Unix seconds, and date('now') is the UTC date. An invoice
    // whose renewal falls on the 10th stays listed through the 12th.
    return SQLiteUtils.rawQuery(
      Invoice.class,
      "SELECT DISTINCT Invoices.* FROM Invoices, AlerteSSP WHERE Account = ? AND Invoices.InvoiceId = " +
        "AlerteSSP.InvoiceId AND RenouvellementOrdo = ? AND date('now') <= " +
        "date(datetime(DateProchainRenouvellement,'unixepoch'),'+2 day')",
      new String[]{ String.valueOf(account.getId()), "1" });
  }

  /**
   * Clears the renewal flag on every invoice and the alert of every product, of every account;
   * the sync then sets those of the alerts it receives again.
   */
  public static void resetRenewals() {
    // rawQuery is used here only to run the UPDATE; its result list is discarded.
    SQLiteUtils.rawQuery(Invoice.class, "UPDATE Invoices SET RenouvellementOrdo = ?", new String[]{ "0" });
    SQLiteUtils.rawQuery(Product.class, "UPDATE Products SET AlerteSSPId = ?", new String[]{ "0" });
  }

  public String getFormattedDate(Context context) {
    try {
      SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
      SimpleDateFormat newFormat = new SimpleDateFormat(context.getResources().getString(R.string.date_formatter), Locale.getDefault());
      // date is expected as yyyy-MM-dd and is re-rendered with the R.string.date_formatter
      // pattern. A null or unparseable date yields "".
      return newFormat.format(originalFormat.parse(date));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return "";
  }

  public boolean isRenewal() {
    return renouvellementOrdo;
  }

  public List<Product> getProducts() {
    // Returns the Products whose Invoice column holds this row's id.
    return getMany(Product.class, "Invoice");
  }

  public List<Product> getProductsWithoutAlert() {
    // Products of this invoice whose Cip is not named by any medicine of this invoice's alerts.
    // The same invoiceId binds both placeholders.
    return SQLiteUtils.rawQuery(
            Product.class,
      "SELECT Products.* FROM Products, Invoices WHERE Products.Invoice = Invoices.Id AND Invoices.InvoiceId = ? AND " +
              "Products.Cip NOT IN(SELECT Cip FROM MedicamentSSP, AlerteSSP WHERE MedicamentSSP.AlerteSSPId = " +
              "AlerteSSP.AlerteSSPId AND AlerteSSP.InvoiceId = ?)",
      new String[]{ "" + this.invoiceId, "" + this.invoiceId });
  }

  /**
   * Products of this renewal invoice that its alerts' medicines name, each once, most recent
   * renewal date first.
   */
  public List<Product> getRenewalProducts() {
    return SQLiteUtils.rawQuery(
      Product.class,
      "SELECT DISTINCT Products.* FROM Invoices, AlerteSSP, MedicamentSSP, Products " +
        "WHERE Invoices.InvoiceId = AlerteSSP.InvoiceId " +
        "AND MedicamentSSP.AlerteSSPId = AlerteSSP.AlerteSSPId " +
        "AND Invoices.Id = Products.Invoice " +
        "AND Invoices.InvoiceId = ? " +
        "AND RenouvellementOrdo = 1 " +
        "AND MedicamentSSP.Cip = Products.Cip " +
        "ORDER BY DateProchainRenouvellement DESC",
      new String[]{"" + this.invoiceId});
  }
}
