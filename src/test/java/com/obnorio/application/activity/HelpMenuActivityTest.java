/*
 * Robolectric tests of the help screens. The first test checks the About entry: online it opens
 * the About page in a browser, offline it shows the terms text in a dialog. The second test
 * follows the Tutorial entry into a two-page ViewFlipper that swipes turn and that closes after
 * its last page or from its close button. The third test checks that WebViewActivity takes its
 * title and URL from the intent extras and that Up returns to HomeActivity.
 */
package com.obnorio.application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;

import com.obnorio.application.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpMenuActivityTest {

    /**
     * Sends a down event at fromX and an up event at toX, 100 ms apart on the same row (y 500),
     * straight to the activity's onTouchEvent. A fromX larger than toX, such as 900 to 100, turns
     * forward, and the reverse turns back.
     */
    private static void swipe(ViewFlipperMainActivity tutorial, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        tutorial.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        tutorial.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 500, 0));
    }

    @Test
    public void aboutOpensTheAboutPageOnlineAndTheTermsOffline() {
        HelpMenuActivity help = Robolectric.buildActivity(HelpMenuActivity.class).setup().get();
        // HelpMenuActivity must show the Up arrow in its action bar.
        assertTrue((help.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        help.findViewById(R.id.layoutApropos).performClick();
        Intent page = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://127.0.0.1:8089/api/about.php?language=en", page.getDataString());

        // A null active network makes the app count itself as offline. The same click then opens a
        // dialog with R.string.cgu and starts no activity, so the next started activity is null.
        shadowOf((ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        help.findViewById(R.id.layoutApropos).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(help.getString(R.string.cgu), ((TextView) terms.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void theTutorialHasTwoPagesThatASwipeTurnsAndCloses() {
        HelpMenuActivity help = Robolectric.buildActivity(HelpMenuActivity.class).setup().get();
        help.findViewById(R.id.layoutTutorial).performClick();
        Intent opened = shadowOf(help).getNextStartedActivity();
        assertEquals(ViewFlipperMainActivity.class.getName(), opened.getComponent().getClassName());

        ViewFlipperMainActivity tutorial = Robolectric.buildActivity(ViewFlipperMainActivity.class, opened).setup().get();
        ViewFlipper pages = tutorial.findViewById(R.id.view_flipper);
        // The flipper has exactly two pages, and the tutorial hides its action bar.
        assertEquals(2, pages.getChildCount());
        assertFalse(tutorial.getSupportActionBar().isShowing());
        swipe(tutorial, 900, 100);
        assertEquals(1, pages.getDisplayedChild());
        swipe(tutorial, 100, 900);
        assertEquals(0, pages.getDisplayedChild());
        // Starting from page 0, the first forward swipe turns to page 1. A second forward swipe on
        // that last page finishes the activity instead of wrapping around.
        swipe(tutorial, 900, 100);
        swipe(tutorial, 900, 100);
        assertTrue(tutorial.isFinishing());

        // This one is built without the intent from the help screen, which shows that the close
        // button finishes the tutorial on its own.
        ViewFlipperMainActivity again = Robolectric.buildActivity(ViewFlipperMainActivity.class).setup().get();
        again.findViewById(R.id.bClose).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void theWebScreenLoadsItsPageUnderItsTitleAndUpLeadsHome() {
        // The title extra is a string resource id, not text, and the activity resolves it into its
        // title. The url extra is loaded as is into the WebView.
        Intent intent = new Intent().putExtra("title", R.string.product_title)
                .putExtra("url", "http://127.0.0.1:8089/api/prescription_advice.php?product_id=11");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        assertEquals(web.getString(R.string.product_title), web.getTitle().toString());
        assertEquals("http://127.0.0.1:8089/api/prescription_advice.php?product_id=11",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webview_webview)).getLastLoadedUrl());

        assertTrue((web.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up starts HomeActivity with FLAG_ACTIVITY_CLEAR_TOP. That flag returns to an existing
        // Home instance and drops the activities above it.
        shadowOf(web).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(web).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
