/*
 * Covers two ways a profile gets linked to a pharmacy. An uncertified profile, saved with only a
 * name, gender and birth date, has its pharmacies entry hidden and goes through the six-digit
 * association screen. The test then checks the local association, the favourite pharmacy, the
 * backend's stored record and the request that was sent. A certified profile lists its existing
 * association and adds another through the seven-digit code screen, followed by the pin and birth
 * date screen. Each screen is built from the intent the previous one started, so the tests move
 * through the screens in the same order as the user.
 */
package com.obnorio.application.activity.account;

import static com.obnorio.application.activity.account.AccountScreens.certified;
import static com.obnorio.application.activity.account.AccountScreens.certificationEnded;
import static com.obnorio.application.activity.account.AccountScreens.confirm;
import static com.obnorio.application.activity.account.AccountScreens.pickDate;
import static com.obnorio.application.activity.account.AccountScreens.toast;
import static com.obnorio.application.activity.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountPharmaciesTest {

    @Test
    public void anOlderProfileIsLinkedToAPharmacyWithASixDigitCode() throws Exception {
        Backend backend = AppHost.backend();
        Account account = new Account();
        account.firstName = "Jeanne";
        account.gender = "Woman";
        account.birthDate = "02/05/1990";
        // The account is saved without certified(), so it has no certification, and a hidden
        // pharmacies entry is expected for such a profile.
        account.save();
        AccountDetailsActivity profile = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent().putExtra("account_id", account.getId())).setup().get();
        assertEquals(View.GONE, profile.findViewById(R.id.account_details_pharmacies).getVisibility());
        profile.findViewById(R.id.account_details_association).performClick();
        AccountAssociationActivity screen = Robolectric.buildActivity(AccountAssociationActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        // The association screen opens with a dialog. confirm presses its positive button and
        // idles the main looper so the dialog's handler runs before any typing.
        confirm(ShadowDialog.getLatestDialog());
        // Each of the six fields receives one digit of 615243.
        type(screen, "615243", R.id.association_digit_1, R.id.association_digit_2, R.id.association_digit_3,
                R.id.association_digit_4, R.id.association_digit_5, R.id.association_digit_6);
        screen.findViewById(R.id.association_associate).performClick();
        AppHost.waitFor(screen::isFinishing);

        assertEquals(screen.getString(R.string.association_ok), toast());
        // The test gives no pharmacy name, so Pharmacie des Lilas is the name expected from the
        // backend for code 615243.
        assertEquals("Pharmacie des Lilas", account.getAssociations().get(0).pharmacyName);
        // The linked pharmacy is also stored locally and marked as a favourite.
        assertTrue(Pharmacy.findAll().get(0).favorite);
        JSONObject stored = backend.data.list("offimobile_associations").getJSONObject(0);
        assertEquals(account.getAssociationIds(), stored.getString("association_id"));
        // The birth date saved as 02/05/1990 (day/month/year) is expected on the backend as
        // 1990-05-02, so the screen reorders it to year-month-day.
        assertEquals("1990-05-02", stored.getString("dob"));
        // Picks the first received request whose path ends in associate_pharmacy; get() on the
        // Optional throws if none was sent, which fails the test.
        Backend.Request sent = backend.received.stream().filter(request -> request.path.endsWith("associate_pharmacy")).findFirst().get();
        // That request carries a token but no associations parameter.
        assertNull(sent.get("associations"));
        assertNotNull(sent.get("token"));
    }

    @Test
    public void aCertifiedProfileListsItsPharmaciesAndAddsOneWithAPharmacyCode() throws Exception {
        AppHost.backend();
        Account account = certified("U1002", "8642");
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.name = "Pharmacie des Lilas";
        // Links the account to a pharmacy under association id 5002, the same id certified() sets,
        // so the pharmacies screen has one row to list.
        Association.saveAssociation("5002", account, pharmacy);
        AccountDetailsActivity profile = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent().putExtra("account_id", account.getId())).setup().get();
        profile.findViewById(R.id.account_details_pharmacies).performClick();
        AccountPharmaciesActivity screen = Robolectric.buildActivity(AccountPharmaciesActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();

        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.account_details_associated_pharmacies);
        assertEquals("Pharmacie des Lilas", ((TextView) rows.getChildAt(0).findViewById(R.id.list_item_associated_pharmacy)).getText().toString());
        screen.findViewById(R.id.account_details_associate_a_pharmacy).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountAssociateMWS.class.getName(), next.getComponent().getClassName());
        AccountAssociateMWS codeScreen = Robolectric.buildActivity(AccountAssociateMWS.class, next).setup().get();
        // Opened from the pharmacies screen, the code screen keeps its no-code layout hidden.
        assertEquals(View.GONE, codeScreen.findViewById(R.id.layout_no_code).getVisibility());

        // Seven fields receive one digit of 3141592 each.
        type(codeScreen, "3141592", R.id.association_mws_digit_1, R.id.association_mws_digit_2, R.id.association_mws_digit_3,
                R.id.association_mws_digit_4, R.id.association_mws_digit_5, R.id.association_mws_digit_6, R.id.association_mws_digit_7);
        codeScreen.findViewById(R.id.association_associate_mws).performClick();
        AccountCertifyMWS pinScreen = Robolectric.buildActivity(AccountCertifyMWS.class,
                shadowOf(codeScreen).getNextStartedActivity()).setup().get();
        type(pinScreen, "8642", R.id.mdp_digit_1, R.id.mdp_digit_2, R.id.mdp_digit_3, R.id.mdp_digit_4);
        // Month 10 is November, because DatePickerDialog months start at 0, so this matches the
        // 20/11/1972 birth date that certified() sets.
        pickDate(pinScreen, R.id.associate_dob, 1972, 10, 20);
        pinScreen.findViewById(R.id.valider_association_mws).performClick();
        // certificationEnded() needs the latest dialog to be an AlertDialog other than the date
        // picker, and every certified account to hold a public key.
        AppHost.waitFor(() -> account.getAssociations().size() == 2 && certificationEnded());

        // Only one local account exists afterwards, and the new pharmacy is added to it at index
        // 1, after the Lilas association.
        assertEquals(1, Account.listAll().size());
        assertEquals("Pharmacie du Centre", account.getAssociations().get(1).pharmacyName);
    }
}
