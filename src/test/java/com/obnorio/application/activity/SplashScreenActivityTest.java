/*
 * Checks the splash screen against the test backend. The screen must ask the server for its
 * information, show the returned image for a while before opening HomeActivity, open a page when
 * the image is tapped, and send a stored account to account selection on close. Both tests call
 * AppHost.backend() first, so the requests have a server to reach.
 */
package com.obnorio.application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.obnorio.application.AppHost;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.account.AccountSelectionMWS;
import com.obnorio.application.model.Account;
import com.obnorio.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The logo's visibility is polled rather than read once, because it changes only after setup
     * returns. By then the information request has been received, as the first test checks.
     */
    private static SplashScreenActivity showSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ImageView logo = splash.findViewById(R.id.splash_screen_logo);
        AppHost.waitFor(() -> logo.getVisibility() == View.VISIBLE);
        return splash;
    }

    @Test
    public void theServersImageShowsForItsLengthThenHomeOpens() {
        Backend backend = AppHost.backend();
        SplashScreenActivity splash = showSplash();

        // The first request the backend received must be the information call, with its os field
        // set to android.
        assertEquals("/api/infomobile.php", backend.received.get(0).path);
        assertEquals("android", backend.received.get(0).get("os"));
        // The logo's drawable must be a BitmapDrawable 240 pixels wide.
        assertEquals(240, ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.splash_screen_logo)).getDrawable()).getBitmap().getWidth());
        // One second of main-looper time passes with no activity started, so the image is still on
        // screen. peek leaves the intent queue untouched for the later check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Polls until the splash starts its next screen, which must be HomeActivity.
        AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOnTheImageOpensItsPageAndAStoredAccountLeadsToAccountSelection() {
        AppHost.backend();
        new Account().save();
        // With a stored account and a last-activity value of 5, closing the splash leads to
        // account selection and resets that value to -1.
        ObnorioApplication.getInstance().setLastActivity(5L);
        SplashScreenActivity splash = showSplash();

        // Tapping the image starts a VIEW intent for the backend's about page with language set to
        // en.
        splash.findViewById(R.id.splash_screen_logo).performClick();
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://127.0.0.1:8089/api/about.php?language=en", page.getDataString());

        splash.findViewById(R.id.bClose).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AccountSelectionMWS.class.getName(), next.getComponent().getClassName());
        assertEquals(-1L, (long) ObnorioApplication.getInstance().getLastActivity());
    }
}
