package com.obnorio.application.activity.account;

import static com.obnorio.application.activity.account.AccountScreens.certified;
import static com.obnorio.application.activity.account.AccountScreens.confirm;
import static com.obnorio.application.activity.account.AccountScreens.pickDate;
import static com.obnorio.application.activity.account.AccountScreens.toast;
import static com.obnorio.application.activity.account.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;

import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.activity.capture.CapturePictureActivity;
import com.obnorio.application.model.Account;
import com.obnorio.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        home.findViewById(R.id.home_account).performClick();
        AccountDetailsActivity profile = Robolectric.buildActivity(AccountDetailsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        type(profile, "Jeanne", R.id.account_details_firstname);
        type(profile, "Durand", R.id.account_details_lastname);
        profile.findViewById(R.id.account_details_gender).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        pickDate(profile, R.id.account_details_birth_date, 1990, 4, 2);
        profile.findViewById(R.id.valider_compte_button).performClick();

        List<Account> accounts = Account.listAll();
        assertEquals(1, accounts.size());
        assertEquals("Woman", accounts.get(0).gender);
        assertEquals("02/05/1990", accounts.get(0).birthDate);
        assertEquals("08:00", accounts.get(0).moment1.time);
        assertFalse(accounts.get(0).alarmIsActivated);
        assertEquals(accounts.get(0).getId(), (Long) shadowOf(profile).getNextStartedActivity().getLongExtra("account_id", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theProfileTakesAPhotoSendsTheContactAndIsDeleted() throws Exception {
        Backend backend = AppHost.backend();
        Account account = certified("U1002", "8642");
        AccountDetailsActivity profile = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent().putExtra("account_id", account.getId())).setup().get();

        profile.findViewById(R.id.account_details_avatar).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent captureIntent = shadowOf(profile).getNextStartedActivity();
        CapturePictureActivity capture = Robolectric.buildActivity(CapturePictureActivity.class, captureIntent).setup().get();
        Intent camera = shadowOf(capture).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent());
        shadowOf(profile).receiveResult(captureIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

        type(profile, "paul@example.org", R.id.account_details_email);
        profile.findViewById(R.id.valider_compte_button).performClick();
        AppHost.waitFor(profile::isFinishing);
        assertEquals(profile.getString(R.string.save_account_ok), toast());
        assertEquals(output.getPath(), Account.load(Account.class, account.getId()).picture);
        JSONObject stored = backend.data.list("accounts").getJSONObject(1);
        assertEquals("paul@example.org", stored.getString("email"));

        AccountDetailsActivity again = Robolectric.buildActivity(AccountDetailsActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        Menu menu = shadowOf(again).getOptionsMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        confirm(ShadowDialog.getLatestDialog());
        AppHost.waitFor(again::isFinishing);
        assertTrue(Account.listAll().isEmpty());
        assertEquals(1, backend.data.list("accounts").length());
    }
}
