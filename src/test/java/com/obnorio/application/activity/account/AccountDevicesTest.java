/*
 * Drives the account screens under Robolectric against the backend from AppHost.backend() to check
 * the two ways another device gets an activation code. The first test starts on the code-entry
 * screen, follows the intent it fires to the new-device form, fills that form and waits for it to
 * finish. The second opens the profile of a certified account and asks for a code to be shown on
 * screen. Both then read the backend's "codes" list and take its last entry as the code just
 * issued.
 */
package com.obnorio.application.activity.account;

import static com.obnorio.application.activity.account.AccountScreens.certified;
import static com.obnorio.application.activity.account.AccountScreens.pickDate;
import static com.obnorio.application.activity.account.AccountScreens.toast;
import static com.obnorio.application.activity.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountDevicesTest {

    @Test
    public void aDeviceOfAnExistingAccountGetsACodeByMail() throws Exception {
        Backend backend = AppHost.backend();
        AccountAssociateMWS codeScreen = Robolectric.buildActivity(AccountAssociateMWS.class).setup().get();
        codeScreen.findViewById(R.id.new_device).performClick();
        AccountNewDeviceActivity screen = Robolectric.buildActivity(AccountNewDeviceActivity.class,
                shadowOf(codeScreen).getNextStartedActivity()).setup().get();
        // With four fields, type puts one character of "8642" in each field, while the single
        // address field below gets the whole text.
        type(screen, "8642", R.id.newDevice_digit_1, R.id.newDevice_digit_2, R.id.newDevice_digit_3, R.id.newDevice_digit_4);
        type(screen, "paul.bernard@example.org", R.id.newDevice_uniqueId);
        // DatePickerDialog counts months from 0, so month 10 here is November.
        pickDate(screen, R.id.associate_dob, 1972, 10, 20);
        screen.findViewById(R.id.valider_new_device).performClick();
        // The checks only run once the form has finished; before that, no mail or code need exist
        // yet.
        AppHost.waitFor(screen::isFinishing);

        assertEquals(screen.getString(R.string.valid_data), toast());
        JSONObject mail = backend.data.list("mails").getJSONObject(0);
        assertEquals("paul.bernard@example.org", mail.getString("to"));
        JSONArray codes = backend.data.list("codes");
        assertEquals(mail.getString("code"), codes.getJSONObject(codes.length() - 1).getString("code"));
        // No account is stored on the phone in this test, so uid U1002 is the one the server is
        // expected to tie to that address and birth date.
        assertEquals("U1002", codes.getJSONObject(codes.length() - 1).getString("uid"));
    }

    @Test
    public void theProfileGivesAnActivationCodeForAnotherDevice() throws Exception {
        Backend backend = AppHost.backend();
        // certified() gives the account the email, name and birth date its screens show, and makes
        // it the active account.
        Account account = certified("U1002", "8642");
        AccountDetailsActivity profile = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent().putExtra("account_id", account.getId())).setup().get();
        profile.findViewById(R.id.account_details_other_device).performClick();
        AccountOnOtherDeviceActivity screen = Robolectric.buildActivity(AccountOnOtherDeviceActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.generate_new_token).performClick();
        TextView code = (TextView) screen.findViewById(R.id.generated_new_device_code);
        // The code view is polled until it turns VISIBLE, which is when the generated code is
        // expected to be filled in.
        AppHost.waitFor(() -> code.getVisibility() == View.VISIBLE);

        JSONArray codes = backend.data.list("codes");
        // The code on screen must be the backend's latest code, issued for the same uid as in the
        // mail test.
        assertEquals(codes.getJSONObject(codes.length() - 1).getString("code"), code.getText().toString());
        assertEquals("U1002", codes.getJSONObject(codes.length() - 1).getString("uid"));
    }
}
