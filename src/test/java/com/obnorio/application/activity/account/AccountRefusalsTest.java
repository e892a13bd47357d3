/*
 * Each test builds the screen under test directly, adding an intent extra only where that screen
 * reads one. It fills the screen, taps its button and waits for a toast, then checks the message
 * shown and that the local tables and the backend's data kept their earlier values. Only
 * AccountScreens helpers and the backend from AppHost.backend() are shared between the tests.
 */
package com.obnorio.application.activity.account;

import static com.obnorio.application.activity.account.AccountScreens.certified;
import static com.obnorio.application.activity.account.AccountScreens.confirm;
import static com.obnorio.application.activity.account.AccountScreens.pickDate;
import static com.obnorio.application.activity.account.AccountScreens.toast;
import static com.obnorio.application.activity.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What the server refuses, and what the screens then show and keep. */
@RunWith(RobolectricTestRunner.class)
public class AccountRefusalsTest {

    @Test
    public void aCodeCertifiesOnlyWithThePinItsAccountAlreadyHas() throws Exception {
        Backend backend = AppHost.backend();
        // The screen gets the seven-digit code through the codeMWSFull extra, so no code screen
        // has to come before it.
        AccountCertifyMWS screen = Robolectric.buildActivity(AccountCertifyMWS.class,
                new Intent().putExtra("codeMWSFull", "3141592")).setup().get();
        // 1111 is not 8642, the pin the backend holds for that account.
        type(screen, "1111", R.id.mdp_digit_1, R.id.mdp_digit_2, R.id.mdp_digit_3, R.id.mdp_digit_4);
        pickDate(screen, R.id.associate_dob, 1972, 10, 20);
        screen.findViewById(R.id.valider_association_mws).performClick();
        AppHost.waitFor(() -> !toast().isEmpty());

        assertEquals(screen.getString(R.string.check_params), toast());
        // After the refusal, no account is saved on the phone and the backend still holds pin
        // 8642.
        assertTrue(Account.listAll().isEmpty());
        assertEquals("8642", backend.data.list("accounts").getJSONObject(1).getString("code_pin"));
    }

    @Test
    public void aPinChangeWithAWrongCurrentPinIsRefused() throws Exception {
        AppHost.backend();
        Account account = certified("U1002", "8642");
        // The screen is built without extras; certified() has made the account the active one.
        AccountChangeCodePinActivity screen = Robolectric.buildActivity(AccountChangeCodePinActivity.class).setup().get();
        // The new and confirmation pins agree, so the only wrong value is the current pin: 1111
        // against the account's 8642.
        type(screen, "1111", R.id.actual_pincode_1, R.id.actual_pincode_2, R.id.actual_pincode_3, R.id.actual_pincode_4);
        type(screen, "1357", R.id.new_pincode_1, R.id.new_pincode_2, R.id.new_pincode_3, R.id.new_pincode_4);
        type(screen, "1357", R.id.confirm_pincode_1, R.id.confirm_pincode_2, R.id.confirm_pincode_3, R.id.confirm_pincode_4);
        screen.findViewById(R.id.validate_new_pin).performClick();
        AppHost.waitFor(() -> !toast().isEmpty());

        assertEquals(screen.getString(R.string.pin_not_changed), toast());
        // The reloaded account still has pin 8642.
        assertEquals("8642", Account.load(Account.class, account.getId()).codePin);
    }

    @Test
    public void anUnknownSixDigitCodeShowsTheServersMessageAndLinksNothing() {
        AppHost.backend();
        Account account = new Account();
        // Only a birth date is set, and the account reaches the screen through the id extra.
        account.birthDate = "02/05/1990";
        account.save();
        AccountAssociationActivity screen = Robolectric.buildActivity(AccountAssociationActivity.class,
                new Intent().putExtra("id", account.getId())).setup().get();
        confirm(ShadowDialog.getLatestDialog());
        type(screen, "999999", R.id.association_digit_1, R.id.association_digit_2, R.id.association_digit_3,
                R.id.association_digit_4, R.id.association_digit_5, R.id.association_digit_6);
        screen.findViewById(R.id.association_associate).performClick();
        AppHost.waitFor(() -> !toast().isEmpty());

        // The toast shows the server's own text rather than a string resource.
        assertEquals("Unknown code", toast());
        assertFalse(screen.isFinishing());
        assertTrue(Association.listAll().isEmpty());
    }

    @Test
    public void aPinReminderNeedsTheAccountsBirthDate() throws Exception {
        Backend backend = AppHost.backend();
        certified("U1002", "8642");
        AccountForgotCodePinActivity screen = Robolectric.buildActivity(AccountForgotCodePinActivity.class).setup().get();
        // Day 21 is one day off the 20/11/1972 birth date that certified() sets (month 10 is
        // November, counted from 0), so the reminder is refused and no mail is recorded.
        pickDate(screen, R.id.associate_dob, 1972, 10, 21);
        screen.findViewById(R.id.validate_id).performClick();
        AppHost.waitFor(() -> !toast().isEmpty());

        assertEquals(screen.getString(R.string.id_not_valid), toast());
        assertEquals(0, backend.data.list("mails").length());
    }
}
