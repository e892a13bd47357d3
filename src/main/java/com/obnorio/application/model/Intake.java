package com.obnorio.application.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.obnorio.application.util.AppUtils;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One planned intake of a product on a day ("yyyy/MM/dd") at one of the account's moments; time
 * holds the same instant in Unix seconds.
 */
@Table(name = "Intakes")
public class Intake extends Model {
  @Column(name = "IntakeId")
  public String intakeId;
  @Column(name = "Date")
  public String date;
  @Column(name = "IntakeTime")
  public long time;
  @Column(name = "Taken")
  public boolean taken;
  @Column(name = "SentToServer")
  public boolean sentToServer = true;

  @Column(name = "Moment", onDelete = Column.ForeignKeyAction.CASCADE)
  public Moment moment;
  @Column(name = "Account", onDelete = Column.ForeignKeyAction.CASCADE)
  public Account account;
  @Column(name = "Product", onDelete = Column.ForeignKeyAction.CASCADE)
  public Product product;

  public static List<Intake> findUnsent() {
    return new Select().from(Intake.class).where("SentToServer = ?", false).execute();
  }

  public static void markAllSent() {
    SQLiteUtils.rawQuery(Intake.class, "UPDATE Intakes SET SentToServer = ?", new String[]{"1"});
  }

  /**
   * Upserts intakes by server id, each {"id", "date" ("yyyy/MM/dd"), "moment_id" (1 to 6),
   * "taken" ("0" or "1")}. A new intake belongs to the product's invoice account; an intake the
   * server already sent keeps its product. One transaction for the whole array.
   */
  public static void saveAllFromJson(Product product, JSONArray array) {
    ActiveAndroid.beginTransaction();
    try {
      for (int i = 0; i < array.length(); i++) {
        JSONObject json = array.getJSONObject(i);
        Intake intake = new Select().from(Intake.class).where("IntakeId = ?", json.getString("id")).executeSingle();
        if (intake == null) {
          if (product == null) {
            continue;
          }
          intake = new Intake();
          intake.product = product;
          intake.account = product.invoice.account;
        }
        intake.intakeId = json.getString("id");
        intake.date = json.getString("date");
        intake.taken = json.optString("taken").equals("1");
        intake.moment = intake.account.findMoment(json.getInt("moment_id"));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(AppUtils.parseDay(intake.date));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(intake.moment.time.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(intake.moment.time.substring(3, 5)));
        intake.time = calendar.getTimeInMillis() / 1000;
        intake.save();
      }
      ActiveAndroid.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }
}
