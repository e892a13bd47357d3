package com.obnorio.application.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The link between an account and a pharmacy, known to the server by its association id.
 */
@Table(name = "Associations")
public class Association extends Model {
  @Column(name = "AssociationId")
  public String associationId;
  @Column(name = "PharmacyName")
  public String pharmacyName;

  @Column(name = "Account", onDelete = Column.ForeignKeyAction.CASCADE)
  public Account account;

  public static List<Association> listAll() {
    return new Select().from(Association.class).execute();
  }

  /**
   * Stores the link of the account to the pharmacy under the server's association id, once: one
   * association id covers every pharmacy and person that the server certified together.
   */
  public static void saveAssociation(String associationId, Account account, Pharmacy pharmacy) {
    Association association = new Select().from(Association.class)
      .where("AssociationId = ? AND PharmacyName = ? AND Account = ?", associationId, pharmacy.name, account.getId())
      .executeSingle();
    if (association == null) {
      association = new Association();
    }
    association.associationId = associationId;
    association.account = account;
    association.pharmacyName = pharmacy.name;
    association.save();
  }

  public static boolean existsByPharmacyName(String pharmacyName) {
    return new Select().from(Association.class).where("PharmacyName = ?", pharmacyName).executeSingle() != null;
  }

  public static Association findByPharmacyNameAndAccount(String pharmacyName, Account account) {
    return new Select().from(Association.class)
      .where("PharmacyName = ? AND Account = ?", pharmacyName, account.getId())
      .executeSingle();
  }

  /**
   * Takes the intakes of a server reply, {"intakes": [...]}, each as Intake.saveFromJson reads
   * it; a reply without intakes changes nothing.
   */
  public static void importIntakes(JSONObject response) {
    JSONArray intakes = response.optJSONArray("intakes");
    if (intakes != null) {
      Intake.saveAllFromJson(null, intakes);
    }
  }
}
