package com.obnorio.application.model;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obnorio.application.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person whose prescriptions, advice requests, invoices and intakes are kept on this device.
 * publicKey holds the PEM client certificate and privateKey its Base64 PKCS#8 key.
 */
@Table(name = "Accounts")
public class Account extends Model implements Serializable {
  private static final long serialVersionUID = 2873546093481129653L;
  /**
   * Default times of the six moments of a day, in moment order.
   */
  private static final String[] DEFAULT_MOMENT_TIMES = {"08:00", "10:00", "12:00", "16:00", "19:00", "22:00"};

  @Column(name = "FirstName")
  public String firstName;
  @Column(name = "LastName")
  public String lastName;
  @Column(name = "Phone")
  public String phone;
  @Column(name = "Gender")
  public String gender;
  @Column(name = "Email")
  public String email;
  @Column(name = "BirthDate")
  public String birthDate;
  @Column(name = "Picture")
  public String picture = "";
  @Column(name = "CodePin")
  public String codePin;
  @Column(name = "Uid")
  public String uid;
  @Column(name = "PrivateKey")
  public String privateKey;
  @Column(name = "PublicKey")
  public String publicKey;
  @Column(name = "LastUpdate")
  public String lastUpdate = "0";
  @Column(name = "AssociationId")
  public String associationId;
  @Column(name = "accountCertified")
  public boolean accountCertified;
  @Column(name = "AlarmIsActivated")
  public boolean alarmIsActivated = true;

  @Column(name = "Moment1")
  public Moment moment1;
  @Column(name = "Moment2")
  public Moment moment2;
  @Column(name = "Moment3")
  public Moment moment3;
  @Column(name = "Moment4")
  public Moment moment4;
  @Column(name = "Moment5")
  public Moment moment5;
  @Column(name = "Moment6")
  public Moment moment6;

  public static List<Account> listAll() {
    return new Select().from(Account.class).execute();
  }

  public static void deleteAll() {
    new Delete().from(Account.class).execute();
  }

  public List<Association> getAssociations() {
    return getMany(Association.class, "Account");
  }

  /**
   * Server ids of this account's associations joined with commas, e.g. "12,34"; empty when none.
   */
  public String getAssociationIds() {
    StringBuilder ids = new StringBuilder();
    for (Association association : getAssociations()) {
      if (ids.length() > 0) {
        ids.append(",");
      }
      ids.append(association.associationId);
    }
    return ids.toString();
  }

  /**
   * Age in whole years from birthDate (R.string.date_formatter); 0 when it does not parse.
   */
  public int getAge(Context context) {
    try {
      Calendar birth = Calendar.getInstance();
      birth.setTime(new SimpleDateFormat(context.getString(R.string.date_formatter), Locale.getDefault()).parse(birthDate));
      Calendar today = Calendar.getInstance();
      int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
      if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
        age--;
      }
      return age;
    } catch (Exception e) {
      return 0;
    }
  }

  public Moment[] getMoments() {
    return new Moment[]{moment1, moment2, moment3, moment4, moment5, moment6};
  }

  /**
   * Gives the account its six moments (morning to night) at their default times. The account is
   * saved first, so that each moment refers to it.
   */
  public void createDefaultMoments(Context context) {
    int[] labels = {R.string.morning, R.string.matinee, R.string.lunch, R.string.afternoon, R.string.evening, R.string.night};
    save();
    Moment[] moments = new Moment[labels.length];
    for (int i = 0; i < labels.length; i++) {
      moments[i] = new Moment();
      moments[i].momentId = i + 1;
      moments[i].label = context.getString(labels[i]);
      moments[i].time = DEFAULT_MOMENT_TIMES[i];
      moments[i].account = this;
      moments[i].save();
    }
    moment1 = moments[0];
    moment2 = moments[1];
    moment3 = moments[2];
    moment4 = moments[3];
    moment5 = moments[4];
    moment6 = moments[5];
    save();
  }

  /**
   * Takes the times the server holds for this account's moments, given as
   * [{"moment_id": 1, "time": "08:30"}, ...], and moves the reminders of each changed moment.
   */
  public void updateMomentTimes(JSONArray moments) throws JSONException {
    ActiveAndroid.beginTransaction();
    try {
      for (int i = 0; i < moments.length(); i++) {
        JSONObject json = moments.getJSONObject(i);
        for (Moment moment : getMoments()) {
          if (moment != null && moment.momentId == json.getInt("moment_id") && !json.getString("time").equals(moment.time)) {
            moment.time = json.getString("time");
            moment.save();
            moment.applyTimeToReminders();
          }
        }
      }
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  public Moment findMoment(int momentId) {
    for (Moment moment : getMoments()) {
      if (moment != null && moment.momentId == momentId) {
        return moment;
      }
    }
    return null;
  }

  /**
   * Number of this account's invoices that carry intake reminders.
   */
  public int countInvoicesWithIntake() {
    return new Select().from(Invoice.class).where("Account = ? AND WithIntake = 1", getId()).execute().size();
  }

  public List<Invoice> getRenewals() {
    return Invoice.findRenewalsByAccount(this);
  }
}
