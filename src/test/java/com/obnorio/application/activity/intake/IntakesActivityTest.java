/*
 * Robolectric tests of the intake calendar screen. Each test builds account data through
 * TreatmentFixture and opens IntakesActivity with the account id, as the treatments screen does.
 * It then reads the first list row of a ViewPager page, found by its date. The first test checks
 * which page is shown and that an intake still to come cannot be ticked. The other two tick a row
 * and check the stored Intake and the requests the fake Backend received, once online and once
 * offline with a later sync carrying the unsent intake.
 */
package com.obnorio.application.activity.intake;

import static com.obnorio.application.activity.treatment.TreatmentFixture.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnorio.application.AppHost;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.treatment.TreatmentFixture;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Intake;
import com.obnorio.application.util.AppUtils;
import com.obnorio.backend.Backend;
import com.obnorio.backend.Data;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntakesActivityTest {

    /** The calendar as Treatments' "check intakes" opens it. */
    private static IntakesActivity open(Account account) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntakesActivity.class);
        intent.putExtra("account_id", account.getId());
        // setup() drives the activity through create, start and resume, so the pager and its page
        // fragments exist before the test reads them.
        return Robolectric.buildActivity(IntakesActivity.class, intent).setup().get();
    }

    /** The first row of the page of that date. */
    private static View firstRow(IntakesActivity activity, String date) {
        // Pages are matched by the "date" argument each fragment carries, not by pager position,
        // so the lookup does not depend on page order; a date with no page fails the test instead
        // of returning null.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (date.equals(page.getArguments().getString("date"))) {
                // The page's root view is cast to a ListView, and child 0 is the first row shown
                // for that date.
                return ((ListView) page.getView()).getChildAt(0);
            }
        }
        throw new AssertionError("No page for " + date);
    }

    private static int imageOf(View row) {
        // Robolectric's shadow reports which drawable resource the tick image was created from, so
        // the assertions compare resource ids rather than bitmaps.
        return shadowOf(((ImageView) row.findViewById(R.id.list_item_intake_check)).getDrawable()).getCreatedFromResId();
    }

    private static Intake intake(String id) {
        // Queries the ActiveAndroid table on each call, so the result reflects what was last saved
        // rather than an object held by the test.
        return new com.activeandroid.query.Select().from(Intake.class).where("IntakeId = ?", id).executeSingle();
    }

    @Test
    public void theCalendarOpensOnTheNextDateAndListsThatDaysIntakes() throws Exception {
        // With day offsets -1 and 1, the pager below holds two pages and opens at index 1, the
        // page for day(1).
        Account ada = TreatmentFixture.ada(-1, 1);

        IntakesActivity activity = open(ada);

        assertEquals("Intakes of Ada", activity.getTitle().toString());
        ViewPager pager = activity.findViewById(R.id.treatment_calendar);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.intakes_no_intake).getVisibility());
        // day(1) yields the same date string that the page fragment stores under its "date"
        // argument.
        View row = firstRow(activity, day(1));
        // The header only has to end with the date, so text may come before it; the locale's long
        // date format is used so the check holds under any test locale.
        assertTrue(((TextView) row.findViewById(R.id.list_item_intake_header_date)).getText().toString().endsWith(
                DateFormat.getLongDateFormat(activity).format(AppUtils.parseDay(day(1)))));
        assertEquals("Night 22:00", ((TextView) row.findViewById(R.id.list_item_intake_header_title)).getText().toString());
        assertEquals("Doliprane 1000", ((TextView) row.findViewById(R.id.list_item_intake_name)).getText().toString());
        assertEquals("1 tablet", ((TextView) row.findViewById(R.id.list_item_intake_quantity)).getText().toString());
        assertEquals(R.drawable.checkbox_emtpy, imageOf(row));

        // An intake still to come is greyed and cannot be ticked.
        assertEquals(activity.getColor(R.color.text_color_grey), ((TextView) row.findViewById(R.id.list_item_intake_name)).getCurrentTextColor());
        // For an intake still to come the click changes nothing: the image stays empty and stored
        // intake 9002 stays untaken.
        row.findViewById(R.id.list_item_intake_check).performClick();
        assertEquals(R.drawable.checkbox_emtpy, imageOf(row));
        assertFalse(intake("9002").taken);
    }

    @Test
    public void tickingAnIntakeSavesItAndSendsItToTheServer() throws Exception {
        Backend backend = AppHost.backend();
        // The server side is seeded with the same day offsets, 0 and 1, that the local ada(0, 1)
        // uses, so the posted tick has a matching intake there to update.
        TreatmentFixture.onServer(backend, 0, 1);
        Account ada = TreatmentFixture.ada(0, 1);
        ObnorioApplication.getInstance().setLastActivity(ada.getId());
        IntakesActivity activity = open(ada);
        View row = firstRow(activity, day(0));
        // Today's intake 9001 starts ticked, so the click below unticks it and the request carries
        // taken "0".
        assertEquals(R.drawable.checkbox_tick, imageOf(row));

        row.findViewById(R.id.list_item_intake_check).performClick();

        assertEquals(R.drawable.checkbox_emtpy, imageOf(row));
        // The post completes in the background; waiting for sentToServer keeps the checks below
        // from racing it.
        AppHost.waitFor(() -> intake("9001").sentToServer);
        assertFalse(intake("9001").taken);
        Backend.Request sent = backend.received.get(0);
        assertEquals("/api/mpm/v3/intake", sent.path);
        assertEquals("9001", sent.get("intake_id"));
        assertEquals("0", sent.get("taken"));
        // The server's own stored copy, nested as invoice, product, then intake, is updated as
        // well, not only the recorded request.
        JSONObject stored = backend.data.list("invoices").getJSONObject(0).getJSONArray("products").getJSONObject(0)
                .getJSONArray("intakes").getJSONObject(0);
        assertEquals("0", stored.getString("taken"));
    }

    @Test
    public void anIntakeTickedOfflineIsKeptUnsentAndTheNextSyncSendsIt() throws Exception {
        Backend backend = AppHost.backend();
        Account ada = TreatmentFixture.ada(0, 1);
        ObnorioApplication.getInstance().setLastActivity(ada.getId());
        IntakesActivity activity = open(ada);
        // With a null active network the app sees itself offline from here on.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Data.find(backend.data.list("accounts"), "uid", "U42").put("association_id", "A42");
        AppHost.sync();

        View row = firstRow(activity, day(0));
        // Two clicks: the first unticks and the second ticks again, so the row ends taken but,
        // being offline, unsent.
        row.findViewById(R.id.list_item_intake_check).performClick();
        row.findViewById(R.id.list_item_intake_check).performClick();

        assertEquals(R.drawable.checkbox_tick, imageOf(row));
        assertTrue(intake("9001").taken);
        assertFalse(intake("9001").sentToServer);
        // Only one pending intake is recorded for the two clicks.
        assertEquals(1, Intake.findUnsent().size());
        // Index 1 because another request came first; the whatsup request carries the pending
        // intake as "9001-1", its id followed by 1.
        AppHost.waitFor(() -> backend.received.size() > 1);
        assertEquals("/api/mpm/v3/whatsup", backend.received.get(1).path);
        assertEquals("9001-1", backend.received.get(1).get("unpostedIntakes"));
    }
}
