/*
 * Exercises the two-screen association flow: a seven-digit pharmacy code on AccountAssociateMWS,
 * then a PIN and birth date on AccountCertifyMWS. A successful run stores the accounts the server
 * returns for the code, along with their links, key pairs and pharmacies, and registers the PIN
 * and certificate with the server. If the association call fails, nothing is stored. If only
 * enrolment fails, the accounts remain without keys. Without a birth date, no request is sent.
 */
package com.obnorio.application.activity.account;

import static com.obnorio.application.activity.account.AccountScreens.certificationEnded;
import static com.obnorio.application.activity.account.AccountScreens.confirm;
import static com.obnorio.application.activity.account.AccountScreens.nextScreen;
import static com.obnorio.application.activity.account.AccountScreens.pickDate;
import static com.obnorio.application.activity.account.AccountScreens.toast;
import static com.obnorio.application.activity.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.obnorio.application.AppHost;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.util.AppUtils;
import com.obnorio.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountAssociateMWSTest {

    /**
     * Ids of the code fields, in the order the typing helper fills them.
     */
    private static final int[] CODE = {R.id.association_mws_digit_1, R.id.association_mws_digit_2, R.id.association_mws_digit_3,
            R.id.association_mws_digit_4, R.id.association_mws_digit_5, R.id.association_mws_digit_6, R.id.association_mws_digit_7};
    private static final int[] PIN = {R.id.mdp_digit_1, R.id.mdp_digit_2, R.id.mdp_digit_3, R.id.mdp_digit_4};

    /**
     * Types the code and submits it, then builds AccountCertifyMWS from the intent the first
     * screen started. The second screen therefore receives exactly what the first one sent.
     */
    private AccountCertifyMWS enterCode(String code) {
        AccountAssociateMWS mws = Robolectric.buildActivity(AccountAssociateMWS.class).setup().get();
        type(mws, code, CODE);
        mws.findViewById(R.id.association_associate_mws).performClick();
        return Robolectric.buildActivity(AccountCertifyMWS.class, shadowOf(mws).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aPharmacyCodeWithPinAndBirthDateCertifiesThePersonsOnThisDevice() throws Exception {
        Backend backend = AppHost.backend();
        AccountCertifyMWS screen = enterCode("4827153");
        type(screen, "1357", PIN);
        pickDate(screen, R.id.associate_dob, 1985, 2, 7);
        screen.findViewById(R.id.valider_association_mws).performClick();
        // Links and certification are made asynchronously, so the test waits for all four links
        // and for certification to end before reading anything.
        AppHost.waitFor(() -> Association.listAll().size() == 4 && certificationEnded());

        List<Account> accounts = Account.listAll();
        assertEquals("Marie", accounts.get(0).firstName);
        assertEquals("Lucas", accounts.get(1).firstName);
        // Every account must hold the PIN, the same uid and the certified flag. Building an SSL
        // socket factory from its keys makes the test fail if the stored key pair cannot be used
        // together.
        for (Account account : accounts) {
            assertEquals("1357", account.codePin);
            assertEquals("U1001", account.uid);
            assertTrue(account.accountCertified);
            AppUtils.createSslSocketFactory(account.publicKey, account.privateKey);
        }
        assertEquals("07:30", accounts.get(0).moment1.time);
        // Two pharmacies are stored, and the second is marked as a favourite.
        assertEquals(2, Pharmacy.findAll().size());
        assertTrue(Pharmacy.findAll().get(1).favorite);
        JSONObject stored = backend.data.list("accounts").getJSONObject(0);
        assertEquals("1357", stored.getString("code_pin"));
        assertTrue(stored.getString("certificate").startsWith("-----BEGIN CERTIFICATE-----"));

        // Confirming the final dialog opens HomeActivity and leaves the application syncing.
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(HomeActivity.class.getName(), nextScreen(screen));
        assertTrue(ObnorioApplication.getInstance().getSyncing());
    }

    @Test
    public void whileTheServiceOrTheEnrolmentIsDownNothingIsStoredAndTheUserIsTold() throws Exception {
        Backend backend = AppHost.backend();
        // Listing the association path as unavailable makes that call fail, so nothing should be
        // stored.
        backend.data.list("unavailable").put(new JSONObject().put("path", "/api/public/mpm/v3/associate_pharmacy"));
        AccountCertifyMWS screen = enterCode("4827153");
        type(screen, "1357", PIN);
        pickDate(screen, R.id.associate_dob, 1985, 2, 7);
        screen.findViewById(R.id.valider_association_mws).performClick();
        AppHost.waitFor(() -> screen.getString(R.string.check_params).equals(toast()));
        // After the failure, the loader must be hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.association_mws_loader).getVisibility());
        assertTrue(Account.listAll().isEmpty());

        // Moving the unavailable path to enrolment lets the association through and makes only
        // enrolment fail. Resetting toasts lets the count below start from zero.
        backend.data.list("unavailable").getJSONObject(0).put("path", "/ca/enrol");
        ShadowToast.reset();
        screen.findViewById(R.id.valider_association_mws).performClick();
        // Each person's enrolment fails; every reply has come once both are told and the links are made.
        AppHost.waitFor(() -> ShadowToast.shownToastCount() == 2 && Association.listAll().size() == 4);
        assertEquals(screen.getString(R.string.check_params), toast());

        // The links were made, but no account holds a public or private key.
        assertTrue(Account.listAll().stream().allMatch(account -> account.publicKey == null && account.privateKey == null));
    }

    @Test
    public void withoutABirthDateNothingIsSent() {
        Backend backend = AppHost.backend();
        AccountCertifyMWS screen = enterCode("4827153");
        type(screen, "1357", PIN);
        // With no date picked, the submit is refused at once. The toast is checked without
        // waiting, and the backend has received no request at all.
        screen.findViewById(R.id.valider_association_mws).performClick();

        assertEquals(screen.getString(R.string.check_params), toast());
        assertTrue(backend.received.isEmpty());
    }
}
