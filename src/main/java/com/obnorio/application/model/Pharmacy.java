/*
 * Turns pharmacy JSON in two payload shapes into Pharmacy objects, and offers lookups and display
 * helpers over the stored rows. Both parsers reuse the row whose CIP matches the payload or start
 * a new one, overwrite its fields and return it without saving, so persisting is up to the caller.
 * A failure outside the optional location and permissions blocks makes them log and return null.
 * Distance comes from the application's location at parse time, and getDistanceLabel formats it.
 * getAllIds and getAllCips flatten every stored row into comma-separated strings.
 */
package com.obnorio.application.model;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.util.AppUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "Pharmacies")
public class Pharmacy extends Model implements Serializable {
  private static final String LOG_TAG = Pharmacy.class.getSimpleName();
  private static final long serialVersionUID = 5781903082908257432L;
  public static final int STATUS_PENDING = 1;
  public static final int STATUS_ACCEPTED = 2;
  public static final int STATUS_REJECTED = 3;
  public static final int STATUS_DONE = 4;

  @Column(name = "PharmacyId")
  public int pharmacyId;
  @Column(name = "Name")
  public String name;
  @Column(name = "CIP")
  public String cip;
  @Column(name = "PhoneNumber")
  public String phoneNumber;
  @Column(name = "Prescription")
  public int prescription;
  /**
   * Stays true for a new pharmacy unless a parsed permissions value clears it.
   */
  @Column(name = "IsOrdonnance")
  public boolean acceptsPrescriptions = true;
  @Column(name = "IsConseil")
  public boolean acceptsAdvice = true;
  @Column(name = "Address")
  public String address;
  @Column(name = "City")
  public String city;
  @Column(name = "CP")
  public String postalCode;
  @Column(name = "Latitude")
  public double latitude;
  @Column(name = "Longitude")
  public double longitude;
  /**
   * In meters, as getDistanceLabel reads it; recomputed on every parse.
   */
  @Column(name = "Distance")
  public double distance;
  /**
   * Neither parser sets it to true, so an existing row keeps its stored favorite state.
   */
  @Column(name = "IsFavorite")
  public boolean favorite;
  @Column(name = "IsLSO")
  public boolean isLso = false;
  @Column(name = "StatusCode")
  public int statusCode;
  @Column(name = "StatusLabel")
  public String statusLabel;
  @Column(name = "ScheduleMonday")
  public String scheduleMonday;
  @Column(name = "ScheduleTuesday")
  public String scheduleTuesday;
  @Column(name = "ScheduleWednesday")
  public String scheduleWednesday;
  @Column(name = "ScheduleThursday")
  public String scheduleThursday;
  @Column(name = "ScheduleFriday")
  public String scheduleFriday;
  @Column(name = "ScheduleSaturday")
  public String scheduleSaturday;
  @Column(name = "ScheduleSunday")
  public String scheduleSunday;
  @Column(name = "Services")
  public String services;
  @Column(name = "Languages")
  public String languages;
  @Column(name = "Specialities")
  public String specialities;

  public static Pharmacy fromJson(JSONObject json) {
    try {
      // A payload without CIP throws here, and the outer catch returns null.
      Pharmacy pharmacy = new Select().from(Pharmacy.class).where("CIP = ?", json.getString("CIP")).executeSingle();
      if (pharmacy == null) {
        pharmacy = new Pharmacy();
      }

      // Location is optional: a missing key or bad number stops filling it silently. Fields set
      // before the failure keep their new values, and latitude and longitude keep their old ones
      // (0.0 for a new pharmacy), which then feed the distance.
      try {
        JSONObject location = json.getJSONObject("location");
        pharmacy.city = location.getString("city");
        pharmacy.postalCode = location.getString("cp");
        pharmacy.address = location.getString("address");
        pharmacy.latitude = Double.valueOf(location.getString("lat"));
        pharmacy.longitude = Double.valueOf(location.getString("long"));
      } catch(Exception e) {}

      // Without a status object, only the location is refreshed. Inside, a missing schedule,
      // services, languages or specialities throws and the method returns null.
      if (json.has("status")) {
        JSONObject status = json.getJSONObject("status");
        JSONObject schedule = json.getJSONObject("schedule");
        JSONArray services = json.getJSONArray("services");
        JSONArray languages = json.getJSONArray("languages");
        JSONArray specialities = json.getJSONArray("specialities");

        pharmacy.pharmacyId = Integer.valueOf(json.getString("id"));
        pharmacy.name = json.getString("name");
        pharmacy.cip = json.has("CIP") ? json.getString("CIP") : "";
        pharmacy.phoneNumber = json.has("phone_number") ? json.getString("phone_number") : "";
        pharmacy.prescription = Integer.valueOf(json.getString("prescription"));
        pharmacy.statusCode = status.getInt("code");
        pharmacy.statusLabel = status.getString("label");
        pharmacy.scheduleMonday = schedule.getString("monday");
        pharmacy.scheduleTuesday = schedule.getString("tuesday");
        pharmacy.scheduleWednesday = schedule.getString("wednesday");
        pharmacy.scheduleThursday = schedule.getString("thursday");
        pharmacy.scheduleFriday = schedule.getString("friday");
        pharmacy.scheduleSaturday = schedule.getString("saturday");
        pharmacy.scheduleSunday = schedule.getString("sunday");

        // Joins the array with ", ", so ["A","B"] becomes "A, B". An empty first string means no
        // entries. The array must hold at least one element for getString(0).
        if (services.getString(0).length() > 0) {
          for (int j = 0; j < services.length(); j++) {
            pharmacy.services = (j > 0) ? (pharmacy.services + ", " + services.getString(j)) : services.getString(j);
          }
        } else {
          pharmacy.services = "";
        }

        if (languages.getString(0).length() > 0) {
          for (int j = 0; j < languages.length(); j++) {
            pharmacy.languages = (j > 0) ? (pharmacy.languages + ", " + languages.getString(j)) : languages.getString(j);
          }
        } else {
          pharmacy.languages = "";
        }

        if (specialities.getString(0).length() > 0) {
          for (int j = 0; j < specialities.length(); j++) {
            pharmacy.specialities = (j > 0) ? (pharmacy.specialities + ", " + specialities.getString(j)) : specialities.getString(j);
          }
        } else {
          pharmacy.specialities = "";
        }

        if (!pharmacy.favorite) {
          pharmacy.favorite = false;
        }

        // Distance is measured from the last known position, so it is stale once the user moves.
        pharmacy.distance = AppUtils.distanceMeters(
                ObnorioApplication.getInstance().getLocation().getLatitude(),
                ObnorioApplication.getInstance().getLocation().getLongitude(),
                pharmacy.latitude,
                pharmacy.longitude
        );

        try {
          // The array has at least two slots, so index 1 exists when only bit 0 is set. For 1
          // (binary "1"): prescriptions only; 2 ("10"): advice only; 3: both; 0: neither. A
          // missing permissions key is logged, and both flags keep their previous values.
          int permissions = json.getInt("permissions");

          // Bit 0: prescriptions, bit 1: advice
          boolean permissionArray[] = new boolean[Math.max(2, Integer.toBinaryString(permissions).length())];
          for (int j = Integer.toBinaryString(permissions).length() - 1; j >= 0; j--) {
            permissionArray[j] = ((1 << j & permissions) != 0);
          }

          pharmacy.acceptsPrescriptions = permissionArray[0];
          pharmacy.acceptsAdvice = permissionArray[1];
        } catch (Exception e) {
          Log.e(LOG_TAG, e.getMessage(), e);
        }
      }

      return pharmacy;
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
      return null;
    }
  }

  /**
   * Reads the first element of the "pharmacies" array; an absent or empty array returns null. This
   * shape names the code "codecip" and requires phone_number. pharmacyId comes from absoluteId,
   * and lso sets isLso.
   */
  public static Pharmacy fromJsonWithLocale(JSONObject json, String absoluteId, Boolean lso) {
    try {
      JSONArray pharmacies = json.getJSONArray("pharmacies");
      JSONObject pharmacy = pharmacies.getJSONObject(0);

      Pharmacy phar = new Select().from(Pharmacy.class).where("CIP = ?", pharmacy.getString("codecip")).executeSingle();
      if (phar == null) {
        phar = new Pharmacy();
      }

      try {
        JSONObject location = pharmacy.getJSONObject("location");
        phar.city = location.getString("city");
        phar.postalCode = location.getString("cp");
        phar.address = location.getString("address");
        phar.latitude = Double.valueOf(location.getString("lat"));
        phar.longitude = Double.valueOf(location.getString("long"));
      } catch(Exception e) {}

      JSONObject status = pharmacy.getJSONObject("status");
      JSONObject schedule = pharmacy.getJSONObject("schedule");
      JSONArray services = pharmacy.getJSONArray("services");
      JSONArray languages = pharmacy.getJSONArray("languages");
      JSONArray specialities = pharmacy.getJSONArray("specialities");

      // absoluteId must be a decimal integer; otherwise NumberFormatException sends control to the
      // outer catch and null is returned.
      phar.pharmacyId = Integer.valueOf(absoluteId);
      phar.name = pharmacy.getString("name");
      phar.cip = pharmacy.has("codecip") ? pharmacy.getString("codecip") : "";
      phar.phoneNumber = pharmacy.getString("phone_number");
      phar.prescription = Integer.valueOf(pharmacy.getString("prescription"));
      Log.e("bdd-locale-pres: ", phar.prescription + "");
      phar.statusCode = status.getInt("code");
      phar.statusLabel = status.getString("label");
      phar.scheduleMonday = schedule.getString("monday");
      phar.scheduleTuesday = schedule.getString("tuesday");
      phar.scheduleWednesday = schedule.getString("wednesday");
      phar.scheduleThursday = schedule.getString("thursday");
      phar.scheduleFriday = schedule.getString("friday");
      phar.scheduleSaturday = schedule.getString("saturday");
      phar.scheduleSunday = schedule.getString("sunday");

      if (services.getString(0).length() > 0) {
        for (int j = 0; j < services.length(); j++) {
          phar.services = (j > 0) ? (phar.services + ", " + services.getString(j)) : services.getString(j);
        }
      } else {
        phar.services = "";
      }

      if (languages.getString(0).length() > 0) {
        for (int j = 0; j < languages.length(); j++) {
          phar.languages = (j > 0) ? (phar.languages + ", " + languages.getString(j)) : languages.getString(j);
        }
      } else {
        phar.languages = "";
      }

      if (specialities.getString(0).length() > 0) {
        for (int j = 0; j < specialities.length(); j++) {
          phar.specialities = (j > 0) ? (phar.specialities + ", " + specialities.getString(j)) : specialities.getString(j);
        }
      } else {
        phar.specialities = "";
      }

      if (!phar.favorite) {
        phar.favorite = false;
      }

      phar.distance = AppUtils.distanceMeters(
              ObnorioApplication.getInstance().getLocation().getLatitude(),
              ObnorioApplication.getInstance().getLocation().getLongitude(),
              phar.latitude,
              phar.longitude
      );

      // lso is unboxed here, so a null argument throws and the method returns null.
      phar.isLso = lso;

      try {
        int permissions = pharmacy.getInt("permissions");

        // Bit 0: prescriptions, bit 1: advice
        boolean permissionArray[] = new boolean[Math.max(2, Integer.toBinaryString(permissions).length())];
        for (int j = Integer.toBinaryString(permissions).length() - 1; j >= 0; j--) {
          permissionArray[j] = ((1 << j & permissions) != 0);
        }

        phar.acceptsPrescriptions = permissionArray[0];
        phar.acceptsAdvice = permissionArray[1];
      } catch (Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
      }

      return phar;
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
      return null;
    }
  }

  public static List<Pharmacy> findAll() {
    return new Select().from(Pharmacy.class).execute();
  }

  /**
   * Example: rows with ids 12 and 40 give "12,40". An empty table gives "0" so the result is never
   * empty.
   */
  public static String getAllIds() {
    String ids = "";

    for (Pharmacy pharmacy : findAll()) {
      if (ids.length() > 0) {
        ids += ",";
      }

      ids += pharmacy.pharmacyId;
    }

    if (ids == "") {
      ids = "0";
    }

    return ids;
  }

  /**
   * Same scheme as getAllIds over the cip column, with "0" for an empty table.
   */
  public static String getAllCips() {
    String cips = "";

    for (Pharmacy pharmacy : findAll()) {
      if (cips.length() > 0) {
        cips += ",";
      }

      cips += pharmacy.cip;
    }

    if (cips == "") {
      cips = "0";
    }

    return cips;
  }

  public static void deleteAll() {
    new Delete().from(Pharmacy.class).execute();
  }

  public String getDistanceLabel() {
    // Below 1000, whole meters: 850.4 gives "850 m".
    if (distance < 1000) {
      return Math.round(distance) + " m";
    } else if (distance < 10000) {
      // One decimal in kilometers: 2345 m becomes round(23.45) = 23, then 2.3, giving "2.3 km".
      // 9960 gives round(99.6) = 100, so "10.0 km".
      double k = (Math.round(distance / 100)) / 10.0;
      return k + " km";
    } else {
      // From 10 km, whole kilometers: 12600 m gives round(12.6) = 13 km.
      return Math.round(distance / 1000) + " km";
    }
  }
}
