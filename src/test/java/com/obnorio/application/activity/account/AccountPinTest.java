/*
 * Checks the pin screens of an account made by certified("U1002", "8642"). One test enters a wrong
 * pin while online, then the stored pin with the network gone. Another asks for a forgotten pin
 * and reads the mail the backend records. The last changes the pin from the profile, first with a
 * mismatched confirmation and then with a matching one. PIN names the four pin fields, which type
 * fills with one character each.
 */
package com.obnorio.application.activity.account;

import static com.obnorio.application.activity.account.AccountScreens.certified;
import static com.obnorio.application.activity.account.AccountScreens.nextScreen;
import static com.obnorio.application.activity.account.AccountScreens.pickDate;
import static com.obnorio.application.activity.account.AccountScreens.toast;
import static com.obnorio.application.activity.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.obnorio.application.AppHost;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountPinTest {

    private static final int[] PIN = {R.id.pincode_digit_1, R.id.pincode_digit_2, R.id.pincode_digit_3, R.id.pincode_digit_4};

    @Test
    public void aWrongPinIsRefusedAndOfflineTheStoredPinUnlocks() throws Exception {
        AppHost.backend();
        certified("U1002", "8642");
        AccountCodePinActivity pin = Robolectric.buildActivity(AccountCodePinActivity.class).setup().get();
        type(pin, "1111", PIN);
        pin.findViewById(R.id.pincode_validate).performClick();
        // The refusal arrives as a toast, so the test waits for any toast before checking its
        // message.
        AppHost.waitFor(() -> !toast().isEmpty());
        assertEquals(pin.getString(R.string.invalid_pincode), toast());
        // A refused pin leaves the screen open, and closing it leads to account selection.
        assertFalse(pin.isFinishing());
        pin.findViewById(R.id.mdpClose).performClick();
        assertEquals(AccountSelectionMWS.class.getName(), nextScreen(pin));

        // Clearing the active network info makes the app see no connection for the rest of this
        // test.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        pin = Robolectric.buildActivity(AccountCodePinActivity.class).setup().get();
        type(pin, "8642", PIN);
        pin.findViewById(R.id.pincode_validate).performClick();
        // Offline, the screen finishes right after the click with no wait, so the typed pin is
        // checked against the one stored on the phone, and the app is marked as syncing.
        assertTrue(pin.isFinishing());
        assertTrue(ObnorioApplication.getInstance().getSyncing());
    }

    @Test
    public void aForgottenPinIsMailedToTheAccountsAddress() throws Exception {
        Backend backend = AppHost.backend();
        certified("U1002", "8642");
        AccountCodePinActivity pin = Robolectric.buildActivity(AccountCodePinActivity.class).setup().get();
        pin.findViewById(R.id.pincode_forgotten).performClick();
        Intent next = shadowOf(pin).getNextStartedActivity();
        // recreate() rebuilds the screen, and the assertion checks that the account's address is
        // still in the field afterwards.
        AccountForgotCodePinActivity forgot = Robolectric.buildActivity(AccountForgotCodePinActivity.class, next).setup().recreate().get();
        assertEquals("paul.bernard@example.org", ((EditText) forgot.findViewById(R.id.email_entered)).getText().toString());

        // 20 November 1972 (month 10, counted from 0) is the account's birth date, so the reminder
        // is accepted.
        pickDate(forgot, R.id.associate_dob, 1972, 10, 20);
        forgot.findViewById(R.id.validate_id).performClick();
        AppHost.waitFor(forgot::isFinishing);

        assertEquals(AccountSelectionMWS.class.getName(), nextScreen(forgot));
        JSONObject mail = backend.data.list("mails").getJSONObject(0);
        assertEquals("paul.bernard@example.org", mail.getString("to"));
        // The mail carries the current pin 8642 as code_pin.
        assertEquals("8642", mail.getString("code_pin"));
    }

    @Test
    public void theNewPinMustBeTypedTwiceAlikeToBeChanged() throws Exception {
        Backend backend = AppHost.backend();
        Account account = certified("U1002", "8642");
        AccountDetailsActivity profile = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent().putExtra("account_id", account.getId())).setup().get();
        profile.findViewById(R.id.account_change_pin_code).performClick();
        AccountChangeCodePinActivity change = Robolectric.buildActivity(AccountChangeCodePinActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        type(change, "8642", R.id.actual_pincode_1, R.id.actual_pincode_2, R.id.actual_pincode_3, R.id.actual_pincode_4);
        type(change, "1357", R.id.new_pincode_1, R.id.new_pincode_2, R.id.new_pincode_3, R.id.new_pincode_4);
        int[] confirm = {R.id.confirm_pincode_1, R.id.confirm_pincode_2, R.id.confirm_pincode_3, R.id.confirm_pincode_4};
        // 1358 differs from the new pin 1357 only in its last digit.
        type(change, "1358", confirm);
        change.findViewById(R.id.validate_new_pin).performClick();
        assertEquals(change.getString(R.string.pin_not_valid), toast());
        // The mismatch is caught on the phone, before any request reaches the backend.
        assertTrue(backend.received.isEmpty());

        // Only the confirmation fields are retyped; the current and new pin fields still hold 8642
        // and 1357.
        type(change, "1357", confirm);
        change.findViewById(R.id.validate_new_pin).performClick();
        AppHost.waitFor(change::isFinishing);
        assertEquals("1357", Account.load(Account.class, account.getId()).codePin);
        // Both the reloaded local account and the backend's accounts entry at index 1 now hold
        // 1357.
        assertEquals("1357", backend.data.list("accounts").getJSONObject(1).getString("code_pin"));
    }
}
