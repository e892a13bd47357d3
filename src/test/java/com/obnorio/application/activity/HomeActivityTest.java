/*
 * Drives HomeActivity under Robolectric and checks where each of its buttons leads, what its two
 * lists show, and how it reacts when the application's timedOut flag is set. The first test takes
 * one home screen through three stages: no stored account, a saved but inactive account, then an
 * account made active with setLastActivity. The second test seeds pharmacies and intakes before
 * building the screen, so they are in place when it is set up. Database rows and the application
 * singleton persist across the steps of a test, so the order of those steps matters.
 */
package com.obnorio.application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.account.AccountAssociateMWS;
import com.obnorio.application.activity.account.AccountSelectionMWS;
import com.obnorio.application.activity.pharmacy.PharmacyDetailsActivity;
import com.obnorio.application.activity.pharmacy.PharmacyListActivity;
import com.obnorio.application.activity.prescription.PrescriptionsActivity;
import com.obnorio.application.activity.treatment.TreatmentsActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Intake;
import com.obnorio.application.model.Pharmacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Clicks the view, takes the intent that the click started and returns its class name.
     * getNextStartedActivity removes that intent from the queue, so each call sees only the screen
     * opened by its own click.
     */
    private static String opened(HomeActivity home, int button) {
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachSectionOpensOnTheActiveAccountOrFirstLeadsToAnAccount() {
        ObnorioApplication application = ObnorioApplication.getInstance();
        // setup() carries the activity through create, start and resume, so its buttons can be
        // clicked straight away.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.home_treatments).performClick();
        Intent association = shadowOf(home).getNextStartedActivity();
        assertEquals(AccountAssociateMWS.class.getName(), association.getComponent().getClassName());
        // The default passed here is true, so the assertion holds only when the intent carries a
        // pasdecode extra set to false.
        assertFalse(association.getBooleanExtra("pasdecode", true));
        // The counter read after each of the first three clicks drops by one each time: 3, then 2,
        // then 1. The later clicks are not followed by a counter check.
        assertEquals(3, (int) application.getCounter());
        Account account = new Account();
        account.save();
        // A saved account that is not yet active sends the advices section to account selection
        // rather than to association.
        assertEquals(AccountSelectionMWS.class.getName(), opened(home, R.id.home_advices));
        assertEquals(2, (int) application.getCounter());
        // Once setLastActivity holds the saved account's id, each section opens its own screen.
        application.setLastActivity(account.getId());
        assertEquals(PrescriptionsActivity.class.getName(), opened(home, R.id.home_prescriptions));
        assertEquals(1, (int) application.getCounter());
        assertEquals(TreatmentsActivity.class.getName(), opened(home, R.id.home_treatments));
        assertEquals(PharmacyListActivity.class.getName(), opened(home, R.id.home_pharmacies));
        assertEquals(HelpMenuActivity.class.getName(), opened(home, R.id.home_help));
    }

    @Test
    public void homeListsTheFavouritePharmaciesAndTodaysComingIntakes() {
        for (String name : new String[]{"Pharmacie du Centre", "Pharmacie de la Gare"}) {
            Pharmacy pharmacy = new Pharmacy();
            pharmacy.name = name;
            // Only the second name ends with "Gare", so only one of the two pharmacies is a
            // favourite and the list below must show exactly that one.
            pharmacy.favorite = name.endsWith("Gare");
            pharmacy.save();
        }
        Account account = new Account();
        account.firstName = "Ada";
        account.createDefaultMoments(RuntimeEnvironment.getApplication());
        Date now = new Date();
        // The two intakes are dated today and timed in epoch seconds, one hour before and one hour
        // after now. Only the later one must be listed.
        for (long offset : new long[]{-3600, 3600}) {
            Intake intake = new Intake();
            intake.account = account;
            intake.moment = account.moment6;
            intake.date = new SimpleDateFormat("yyyy/MM/dd").format(now);
            intake.time = now.getTime() / 1000 + offset;
            intake.save();
        }

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ListView pharmacies = home.findViewById(R.id.home_favorite_pharmacies);
        assertEquals(1, pharmacies.getAdapter().getCount());
        assertEquals("Pharmacie de la Gare", ((Pharmacy) pharmacies.getAdapter().getItem(0)).name);
        assertEquals(1, ((ListView) home.findViewById(R.id.home_intakes)).getAdapter().getCount());

        // Clicking the first favourite row must open that pharmacy's details.
        shadowOf(pharmacies).performItemClick(0);
        assertEquals(PharmacyDetailsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterFiveIdleMinutesTheActiveAccountAsksForItsPinAgain() throws Exception {
        ObnorioApplication application = ObnorioApplication.getInstance();
        application.setLastActivity(4L);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Sends the screen to the background before the timeout is set, so that the return path
        // below runs as it would after a real absence.
        controller.pause().stop();
        // Sets the private timedOut flag directly by reflection instead of waiting for the idle
        // time to pass.
        Field timedOut = ObnorioApplication.class.getDeclaredField("timedOut");
        timedOut.setAccessible(true);
        timedOut.setBoolean(application, true);

        // When the screen comes back to the foreground, it must open account selection, reset the
        // last-activity value to -1 and clear the timedOut flag.
        controller.restart().start().resume();

        assertEquals(AccountSelectionMWS.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(-1L, (long) application.getLastActivity());
        assertTrue(!application.isTimedOut());
    }
}
