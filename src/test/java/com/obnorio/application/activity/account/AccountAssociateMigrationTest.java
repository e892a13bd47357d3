/*
 * Checks that an older account, made active with setLastActivity, is moved to a certified account
 * through AccountAssociateMigration. The migrate helper only submits the form, so each test waits
 * for the asynchronous outcome itself. On success, the server receives the older account's
 * association ids, advice ids and prescriptions as XML. The older row is then deleted and replaced
 * by a certified account with the entered e-mail. When a server call fails, the user sees a toast
 * and the older account stays.
 */
package com.obnorio.application.activity.account;

import static com.obnorio.application.activity.account.AccountScreens.certificationEnded;
import static com.obnorio.application.activity.account.AccountScreens.confirm;
import static com.obnorio.application.activity.account.AccountScreens.nextScreen;
import static com.obnorio.application.activity.account.AccountScreens.pickDate;
import static com.obnorio.application.activity.account.AccountScreens.toast;
import static com.obnorio.application.activity.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.view.View;

import com.obnorio.application.AppHost;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Advice;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.model.Prescription;
import com.obnorio.backend.Backend;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class AccountAssociateMigrationTest {

    /** Opens the migration of the active account and sends Marie Martin's e-mail, PIN and birth date. */
    private static AccountAssociateMigration migrate() {
        AccountAssociateMigration screen = Robolectric.buildActivity(AccountAssociateMigration.class).setup().get();
        type(screen, "marie.martin@example.org", R.id.email_entered);
        type(screen, "1357", R.id.mdp_digit_1, R.id.mdp_digit_2, R.id.mdp_digit_3, R.id.mdp_digit_4);
        pickDate(screen, R.id.associate_dob, 1985, 2, 7);
        // Submits without waiting for any reply; the callers poll for the result.
        screen.findViewById(R.id.valider_association_mws).performClick();
        return screen;
    }

    @Test
    public void anOlderAccountMovesToThePharmacysServiceWithItsLinksAndRequests() throws Exception {
        Backend backend = AppHost.backend();
        // The server knows association 7001 under pharmacy code 2001003, the same code the
        // prescription below stores as its pharmacy name.
        backend.data.list("offimobile_associations").put(new JSONObject().put("association_id", "7001").put("pharmacy", "2001003"));
        Account older = new Account();
        older.firstName = "Marie";
        older.save();
        Association link = new Association();
        link.associationId = "7001";
        link.pharmacyName = "Pharmacie des Lilas";
        link.account = older;
        link.save();
        Advice advice = new Advice();
        advice.adviceId = 42;
        advice.account = older;
        advice.save();
        Prescription prescription = new Prescription();
        prescription.prescriptionId = 43;
        prescription.account = older;
        // As the sync stores it: the CIP, which names no stored pharmacy.
        prescription.pharmacyName = "2001003";
        // The message holds <, > and &, so it survives only if the prescriptions sent to the
        // server are escaped as XML. The parse further down must read it back unchanged.
        prescription.message = "Twice a day <after meals> & at night";
        prescription.date = "2024/03/01 0930";
        prescription.save();
        // Makes the older account the active one, which is the account the migration screen acts
        // on.
        ObnorioApplication.getInstance().setLastActivity(older.getId());

        AccountAssociateMigration screen = migrate();
        // Waits for five stored links and for certification to end, since both are made
        // asynchronously.
        AppHost.waitFor(() -> Association.listAll().size() == 5 && certificationEnded());

        // Reads what the server received: the older association id 7001, advice id 42, and the
        // prescriptions as an XML string.
        JSONObject migrated = backend.data.list("accounts").getJSONObject(0).getJSONObject("migrated");
        assertEquals("7001", migrated.getString("offimobile"));
        assertEquals("42", migrated.getString("advices"));
        Document ordos = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(migrated.getString("prescriptions"))));
        assertEquals("Twice a day <after meals> & at night", ordos.getElementsByTagName("message").item(0).getTextContent());
        assertTrue(Pharmacy.findAll().get(0).favorite);

        // pickDate leaves a DatePickerDialog among the shown dialogs. Apart from it, exactly one
        // dialog, the confirmation, must have appeared.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> !(dialog instanceof DatePickerDialog)).count());
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(HomeActivity.class.getName(), nextScreen(screen));
        // After confirming, the older row is gone and the first stored account is its certified
        // replacement.
        assertNull(Account.load(Account.class, older.getId()));
        Account moved = Account.listAll().get(0);
        assertEquals("marie.martin@example.org", moved.email);
        assertTrue(moved.accountCertified);
        assertEquals("5001,5001", moved.getAssociationIds());
    }

    @Test
    public void whileTheServiceIsDownTheMigrationSaysSoAndKeepsTheOlderAccount() throws Exception {
        Backend backend = AppHost.backend();
        // Making the association lookup unavailable makes the first submit fail with a toast.
        backend.data.list("unavailable").put(new JSONObject().put("path", "/api/public/mpm/v3/retrieve_association"));
        Account older = new Account();
        older.save();
        ObnorioApplication.getInstance().setLastActivity(older.getId());
        AccountAssociateMigration screen = migrate();
        AppHost.waitFor(() -> !toast().isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.association_mws_loader).getVisibility());

        // The second submit gets past the lookup, but enrolment fails. Toasts are reset so that
        // exactly two new ones are counted.
        backend.data.list("unavailable").getJSONObject(0).put("path", "/ca/enrol");
        ShadowToast.reset();
        screen.findViewById(R.id.valider_association_mws).performClick();
        AppHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(screen.getString(R.string.check_params), toast());
        // The latest dialog is still the date picker, so no confirmation dialog was shown. No
        // account holds a key, and the older account is still stored.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(Account.listAll().stream().allMatch(account -> account.publicKey == null));
        assertNotNull(Account.load(Account.class, older.getId()));
    }
}
