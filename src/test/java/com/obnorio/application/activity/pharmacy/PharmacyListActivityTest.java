/*
 * Tests of the pharmacy list screen: the order it shows rows in, the choose-a-pharmacy mode, the
 * quick filters, and empty or failed loads. They also cover two overlapping loads and the timer
 * left behind after a pause and resume. Each test seeds the backend and the device position, then
 * opens the list. It waits with rows until a given number of names is shown and the loader is
 * gone. Request parameters are checked on the latest matching request that last finds. Other test
 * classes in this package reuse open, rows and last.
 */
package com.obnorio.application.activity.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class, qualifiers = "h900dp")
public class PharmacyListActivityTest {

    /**
     * setup runs the screen through create, start, resume and visible, so its first load has begun
     * when this returns.
     */
    static PharmacyListActivity open(Intent intent) {
        return Robolectric.buildActivity(PharmacyListActivity.class, intent).setup().get();
    }

    /** The names of the rows once a list has arrived (or the info message says there is none). */
    static List<String> rows(PharmacyListActivity list, int count) {
        // Both conditions are required: the count alone could match a stale list while a load is
        // still running. With count 0 the loader check is what tells an empty answer from one not
        // yet arrived.
        AppHost.waitFor(() -> TestDevice.texts(list.findViewById(R.id.pharmacy_list_recycler_view), R.id.list_item_pharmacy_list_name).size() == count
                && list.findViewById(R.id.pharmacies_list_loader).getVisibility() == View.GONE);
        return TestDevice.texts(list.findViewById(R.id.pharmacy_list_recycler_view), R.id.list_item_pharmacy_list_name);
    }

    static Backend.Request last(Backend backend, String path) {
        // The scan runs backwards so the newest matching request wins. If none is found it fails
        // with an AssertionError rather than returning null.
        for (int i = backend.received.size() - 1; i >= 0; i--) {
            if (backend.received.get(i).path.endsWith(path)) {
                return backend.received.get(i);
            }
        }
        throw new AssertionError("nothing sent to " + path);
    }

    @Test
    public void homeListsTheNearbyPharmaciesNearestFirst() {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(0, 0);
        // The device position is (0, 0) but the fix is in Lyon. The request's latitude of 45.76
        // shows that the fix is the one used.
        TestDevice.fix(45.7600, 4.8300);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_pharmacies).performClick();
        PharmacyListActivity list = open(shadowOf(home).getNextStartedActivity());

        assertEquals(Arrays.asList("Pharmacie Bellecour", "Pharmacie des Lilas", "Pharmacie du Centre", "Pharmacie de la Gare"), rows(list, 4));
        // Distances are measured from the Lyon fix: a few hundred metres to the Lyon rows, about
        // 392 km to the Paris ones. Rows are ordered nearest first.
        assertEquals(Arrays.asList("Lyon-290 m", "Lyon-950 m", "Paris-392 km", "Paris-394 km"),
                TestDevice.texts(list.findViewById(R.id.pharmacy_list_recycler_view), R.id.list_item_pharmacy_list_distance));
        assertEquals("45.76", last(backend, "pharmacy_list.php").get("lat"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.filter_bar_resogarde).getVisibility());
    }

    @Test
    public void choosingAPharmacyForAPrescriptionKeepsItAndCloses() {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(48.8560, 2.3560);
        // A stored open filter is set before opening. In choose mode the request leaves
        // filter_open out and sends filter_prescription as 1 instead.
        com.obnorio.application.util.LevelCodes.filterOpen = 1;
        PharmacyListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), PharmacyListActivity.class)
                .putExtra("choose_a_pharmacy", true));

        assertEquals(Arrays.asList("Pharmacie du Centre", "Pharmacie de la Gare", "Pharmacie Bellecour"), rows(list, 3));
        assertEquals(View.GONE, list.findViewById(R.id.pharmacies_list_filter_bar).getVisibility());
        Backend.Request sent = last(backend, "pharmacy_list.php");
        assertEquals("1", sent.get("filter_prescription"));
        assertEquals(null, sent.get("filter_open"));

        ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.pharmacy_list_recycler_view)).getChildAt(1).performClick();
        // Tapping the second row ends the screen and stores that pharmacy as a favourite.
        assertTrue(list.isFinishing());
        assertEquals("Pharmacie de la Gare", Pharmacy.findAll().get(0).name);
        assertTrue(Pharmacy.findAll().get(0).favorite);
    }

    @Test
    public void quickFiltersNarrowTheListAndShowTheirState() throws Exception {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(45.7600, 4.8300);
        // A stored pharmacy must exist before opening so the favourites filter has something to
        // send.
        Pharmacy.fromJson(backend.data.list("pharmacies").getJSONObject(3)).save();
        PharmacyListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), PharmacyListActivity.class));
        rows(list, 4);

        list.findViewById(R.id.filter_bar_opened_layout).performClick();
        // Each filter tap starts a new load. The asserted list belongs to the latest load, which
        // the rows wait makes sure of.
        assertEquals(Arrays.asList("Pharmacie Bellecour", "Pharmacie du Centre", "Pharmacie de la Gare"), rows(list, 3));
        list.findViewById(R.id.filter_bar_prescriptions_layout).performClick();
        rows(list, 3);
        list.findViewById(R.id.filter_bar_favorite_layout).performClick();

        assertEquals(Arrays.asList("Pharmacie Bellecour"), rows(list, 1));
        Backend.Request sent = last(backend, "pharmacy_list.php");
        // The last request carries all three filters at once, so they add up rather than replace
        // each other.
        assertEquals("104", sent.get("filter_favorite"));
        assertEquals("1", sent.get("filter_open"));
        assertEquals("1", sent.get("filter_prescription"));
        for (int id : new int[] {R.id.filter_bar_favorite_selected, R.id.filter_bar_opened_selected, R.id.filter_bar_prescriptions_selected}) {
            assertEquals(View.VISIBLE, list.findViewById(id).getVisibility());
        }
        // Turning the open filter off again hides its mark, while the favourites filter still
        // keeps the list to one row.
        list.findViewById(R.id.filter_bar_opened_layout).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.filter_bar_opened_selected).getVisibility());
        rows(list, 1);
    }

    @Test
    public void favouritesFilterWithNoFavouriteFindsNothing() {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(45.7600, 4.8300);
        // The favourites filter is on but nothing is stored, so the request sends 0 and the info
        // message reports no pharmacies.
        com.obnorio.application.util.LevelCodes.filterFavorite = 1;
        PharmacyListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), PharmacyListActivity.class));

        rows(list, 0);
        assertEquals("0", last(backend, "pharmacy_list.php").get("filter_favorite"));
        assertEquals(list.getString(R.string.no_pharmacies),
                ((android.widget.TextView) list.findViewById(R.id.pharmacies_list_info_message)).getText().toString());
    }

    @Test
    public void aServerFailureShowsAnErrorAndStopsLoading() throws Exception {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(45.7600, 4.8300);
        // The test expects this entry, which has only an id, to make the load fail. Then both the
        // loader and the info message must be hidden, and only a toast is shown.
        backend.data.list("pharmacies").put(new JSONObject().put("id", "999"));
        PharmacyListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), PharmacyListActivity.class));

        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.GONE, list.findViewById(R.id.pharmacies_list_loader).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.pharmacies_list_info_message).getVisibility());
    }

    @Test
    public void pharmaciesAtOneDistanceAreAllListedAndTwoQuickTapsListEachOnce() throws Exception {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(45.7600, 4.8300);
        // The copy keeps the original's position under a new id and name. Both lie at one
        // distance, and both must be listed.
        JSONObject twin = new JSONObject(backend.data.list("pharmacies").getJSONObject(3).toString());
        backend.data.list("pharmacies").put(twin.put("id", "105").put("name", "Pharmacie Bellecour Nord"));
        PharmacyListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), PharmacyListActivity.class));
        assertEquals(Arrays.asList("Pharmacie Bellecour", "Pharmacie Bellecour Nord", "Pharmacie des Lilas",
                "Pharmacie du Centre", "Pharmacie de la Gare"), rows(list, 5));

        // Two quick taps: both loads are answered, and the list shows the last one's alone.
        list.findViewById(R.id.filter_bar_opened_layout).performClick();
        list.findViewById(R.id.filter_bar_opened_layout).performClick();
        // Three requests are counted: the initial load and one per tap. After the two taps the
        // open filter is off again, so the last load lists all five rows.
        AppHost.waitFor(() -> backend.received.stream().filter(request -> request.path.endsWith("pharmacy_list.php")).count() == 3);
        RecyclerView.Adapter<?> shown = ((RecyclerView) list.findViewById(R.id.pharmacy_list_recycler_view)).getAdapter();
        AppHost.waitFor(() -> shown.getItemCount() == 5 && list.findViewById(R.id.pharmacies_list_loader).getVisibility() == View.GONE);
        // An overtaken load's answer, coming late, would show now.
        Thread.sleep(500);
        // Idling the main looper after the pause runs any answer still queued. A count other than
        // five would mean the first tap's load, with the open filter on, replaced the newer list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, shown.getItemCount());
    }

    @Test
    public void leavingTheListAndComingBackLeavesNoInactivityTimerRunning() {
        AppHost.backend();
        TestDevice.deviceAt(45.7600, 4.8300);
        ActivityController<PharmacyListActivity> list = Robolectric.buildActivity(PharmacyListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PharmacyListActivity.class)).setup();
        // The snapshot is taken after setup, so only threads started by the pause-to-resume cycle
        // are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        list.pause().stop().restart().start().resume();
        // Each running java.util.Timer has a thread of its own.
        AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)));
    }
}
