/*
 * Tests the profile screen, AccountDetailsActivity, in four cases. The first creates a new profile
 * reached from HomeActivity. The second captures a photo through CapturePictureActivity, saves to
 * the server and then deletes from the options menu. The third is a save that cannot reach the
 * server. The fourth deletes a profile kept only on the device and checks that its reminder is
 * cancelled. Dialog choices are made through Robolectric shadows, and results between screens are
 * passed by hand with receiveResult.
 */
package com.obnorio.application.activity.account;

import static com.obnorio.application.activity.account.AccountScreens.certified;
import static com.obnorio.application.activity.account.AccountScreens.confirm;
import static com.obnorio.application.activity.account.AccountScreens.toast;
import static com.obnorio.application.activity.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;

import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.activity.capture.CapturePictureActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.util.AlarmScheduler;
import com.obnorio.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountDetailsActivityTest {

    @Test
    public void withoutAnActiveAccountHomeOpensANewProfileThatIsKeptOnThisDevice() {
        AppHost.backend();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no active account, the account button opens a profile screen, which is built here
        // from the intent it started.
        home.findViewById(R.id.home_account).performClick();
        ActivityController<AccountDetailsActivity> controller = Robolectric.buildActivity(AccountDetailsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();

        type(controller.get(), "Jeanne", R.id.account_details_firstname);
        type(controller.get(), "Durand", R.id.account_details_lastname);
        controller.get().findViewById(R.id.account_details_gender).performClick();
        // The second item of the gender list is stored as Woman.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        controller.get().findViewById(R.id.account_details_birth_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the date picker show. The screen is then recreated before the date is
        // confirmed, so the save below runs on the new instance.
        AccountDetailsActivity profile = controller.recreate().get();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May. The stored birth date reads
        // 02/05/1990, with the day first.
        picker.updateDate(1990, 4, 2);
        confirm(picker);
        profile.findViewById(R.id.valider_compte_button).performClick();

        List<Account> accounts = Account.listAll();
        assertEquals(1, accounts.size());
        assertEquals("Woman", accounts.get(0).gender);
        assertEquals("02/05/1990", accounts.get(0).birthDate);
        // A new profile gets a first moment at 08:00 and has alarms switched off.
        assertEquals("08:00", accounts.get(0).moment1.time);
        assertFalse(accounts.get(0).alarmIsActivated);
        // The saved profile then starts a screen that carries its new id as account_id.
        assertEquals(accounts.get(0).getId(), (Long) shadowOf(profile).getNextStartedActivity().getLongExtra("account_id", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theProfileTakesAPhotoSendsTheContactAndIsDeleted() throws Exception {
        Backend backend = AppHost.backend();
        Account account = certified("U1002", "8642");
        ActivityController<AccountDetailsActivity> controller = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent().putExtra("account_id", account.getId())).setup();
        AccountDetailsActivity profile = controller.get();

        type(profile, "paul@example.org", R.id.account_details_email);
        profile.findViewById(R.id.account_details_avatar).performClick();
        // The first item of the avatar dialog starts CapturePictureActivity, which in turn asks a
        // camera app for a picture.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent captureIntent = shadowOf(profile).getNextStartedActivity();
        // The profile is stopped while the capture screen runs, as it would be when another screen
        // covers it.
        controller.pause().stop();
        CapturePictureActivity capture = Robolectric.buildActivity(CapturePictureActivity.class, captureIntent).setup().get();
        Intent camera = shadowOf(capture).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the picture a camera would save: a 600 by 400 JPEG at the path named by
        // EXTRA_OUTPUT.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Results are delivered by hand: first the camera's OK to the capture screen, then the
        // capture screen's result intent to the profile, before the profile resumes.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent());
        shadowOf(profile).receiveResult(captureIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        controller.restart().resume();

        profile.findViewById(R.id.valider_compte_button).performClick();
        // The save finishes the screen asynchronously. Afterwards, the stored picture is the
        // written file and the server holds the new e-mail.
        AppHost.waitFor(profile::isFinishing);
        assertEquals(profile.getString(R.string.save_account_ok), toast());
        assertEquals(output.getPath(), Account.load(Account.class, account.getId()).picture);
        JSONObject stored = backend.data.list("accounts").getJSONObject(1);
        assertEquals("paul@example.org", stored.getString("email"));

        // Reopens the profile from the intent the saved screen started.
        AccountDetailsActivity again = Robolectric.buildActivity(AccountDetailsActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        Menu menu = shadowOf(again).getOptionsMenu();
        // The first options-menu item deletes the profile once its dialog is confirmed. The local
        // account is then gone, and the backend's accounts list is back to one entry.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        confirm(ShadowDialog.getLatestDialog());
        AppHost.waitFor(again::isFinishing);
        assertTrue(Account.listAll().isEmpty());
        assertEquals(1, backend.data.list("accounts").length());
    }

    @Test
    public void aSaveThatCannotReachTheServerEndsItsProgressAndKeepsTheStoredProfile() throws Exception {
        AppHost.backend();
        Account account = certified("U1002", "8642");
        // Clearing the public key and saving it makes the save unable to reach the server.
        account.publicKey = null;
        account.save();
        AccountDetailsActivity profile = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent().putExtra("account_id", account.getId())).setup().get();
        type(profile, "Pierre", R.id.account_details_firstname);
        profile.findViewById(R.id.valider_compte_button).performClick();

        // The progress dialog must be closed, and the stored first name must be left as it was.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Paul", Account.load(Account.class, account.getId()).firstName);
    }

    @Test
    public void deletingAProfileKeptOnThisDeviceCancelsItsReminder() throws Exception {
        AppHost.backend();
        Account account = new Account();
        account.alarmIsActivated = true;
        account.createDefaultMoments(RuntimeEnvironment.getApplication());
        // Moment 6 at 23:59, together with an intake dated 2099/01/01, gives the scheduler an
        // alarm in the future, which must be pending before deletion.
        account.moment6.time = "23:59";
        account.moment6.save();
        AccountScreens.intakes(account, "[{'id':'9','date':'2099/01/01','moment_id':6,'taken':'0'}]");
        AlarmScheduler.scheduleAlarms(RuntimeEnvironment.getApplication(), account);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.peekNextScheduledAlarm());

        AccountDetailsActivity profile = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent().putExtra("account_id", account.getId())).setup().get();
        Menu menu = shadowOf(profile).getOptionsMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        confirm(ShadowDialog.getLatestDialog());
        assertTrue(Account.listAll().isEmpty());
        // Deleting the profile, kept only on this device, must leave no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
