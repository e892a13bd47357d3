/*
 * Follows a profile into its alarm settings. It checks that switching alarms and changing a
 * moment's time are saved locally and sent to the server, and that the account's intakes are then
 * refreshed. The account, its pharmacy link and one intake are stored before any screen is built,
 * and the server is seeded with an invoice for the same link.
 */
package com.obnorio.application.activity.account;

import static com.obnorio.application.activity.account.AccountScreens.certified;
import static com.obnorio.application.activity.account.AccountScreens.confirm;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Intake;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountAlarmsSettingsActivityTest {

    @Test
    public void aNewMomentTimeIsKeptSentAndBringsBackTheServersIntakes() throws Exception {
        Backend backend = AppHost.backend();
        // The server's copy of intake 9 is marked as taken '1', while the local copy saved below
        // holds '0'. So the wait further down passes only after the server's intakes have been
        // pulled in.
        backend.data.list("invoices").put(new JSONObject("{'association_id':'5002','id':'77','products':[{'id':'1',"
                + "'intakes':[{'id':'9','date':'2026/12/20','moment_id':3,'taken':'1'}]}]}"));
        Account account = certified("U1002", "8642");
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.name = "Pharmacie des Lilas";
        // Links the account through association 5002, the same id the invoice carries, so that the
        // invoice belongs to this account.
        Association.saveAssociation("5002", account, pharmacy);
        AccountScreens.intakes(account, "[{'id':'9','date':'2026/12/20','moment_id':3,'taken':'0'}]");

        AccountDetailsActivity profile = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent().putExtra("account_id", account.getId())).setup().get();
        profile.findViewById(R.id.account_details_alarms).performClick();
        // Starts the settings screen with the exact intent the profile's alarm button started, so
        // it receives the extras the profile passed.
        ActivityController<AccountAlarmsSettingsActivity> controller = Robolectric.buildActivity(AccountAlarmsSettingsActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup();
        controller.get().findViewById(R.id.account_alarm_settings_checkbox).performClick();
        // The account object was read before the click, so a stored flag that is the opposite of
        // it shows the toggle was saved at once.
        assertEquals(!account.alarmIsActivated, Account.load(Account.class, account.getId()).alarmIsActivated);

        controller.get().findViewById(R.id.account_alarm_settings_moment_3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is recreated between opening the picker and confirming it. The chosen time
        // must still appear in the new screen's text.
        AccountAlarmsSettingsActivity screen = controller.recreate().get();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 13 and minute 15 must be shown and stored as "13:15".
        picker.updateTime(13, 15);
        confirm(picker);
        assertEquals("13:15", ((TextView) screen.findViewById(R.id.account_alarm_settings_moment_3_time)).getText().toString());
        AppHost.waitFor(() -> new Select().from(Intake.class).<Intake>executeSingle().taken);

        assertEquals("13:15", Account.load(Account.class, account.getId()).moment3.time);
        // Reads the first moment of the second entry in the backend's accounts list. It must carry
        // moment 3 at the new time.
        JSONObject moment = backend.data.list("accounts").getJSONObject(1).getJSONArray("moments").getJSONObject(0);
        assertEquals(3, moment.getInt("moment_id"));
        assertEquals("13:15", moment.getString("time"));
    }
}
