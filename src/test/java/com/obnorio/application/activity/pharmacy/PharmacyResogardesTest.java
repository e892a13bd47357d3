/*
 * Exercises the resogardes flow: the search screen that picks a town and an hour offset, the list
 * it opens, the details screen and its location map. Screens are chained by building each activity
 * from the intent the previous one started. The backend's last recup.php request is read back to
 * check what the search sent. TestDevice supplies the device position and a geocoder that knows
 * Paris, Lyon and Brussels. One test changes the backend's data before the list loads to reach the
 * third-party call case.
 */
package com.obnorio.application.activity.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class, qualifiers = "h900dp")
public class PharmacyResogardesTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds the list from the intent and waits until its loader is hidden and the ListView has
     * exactly rows children; with rows 0 this means the answer came back empty.
     */
    private static PharmacyResogardesListActivity list(Intent intent, int rows) {
        PharmacyResogardesListActivity list = Robolectric.buildActivity(PharmacyResogardesListActivity.class, intent).setup().get();
        AppHost.waitFor(() -> list.findViewById(R.id.resogardes_list_loader).getVisibility() == View.GONE
                && ((ListView) list.findViewById(R.id.listview)).getChildCount() == rows);
        return list;
    }

    @Test
    public void onDutyPharmaciesOfATownInTwoHoursWithTheirMap() {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(TestDevice.PARIS[0], TestDevice.PARIS[1]);
        PharmacyListActivity pharmacies = PharmacyListActivityTest.open(new Intent(RuntimeEnvironment.getApplication(), PharmacyListActivity.class));
        pharmacies.findViewById(R.id.filter_bar_resogarde_button).performClick();
        PharmacyResogardesSearchActivity search = Robolectric.buildActivity(PharmacyResogardesSearchActivity.class,
                shadowOf(pharmacies).getNextStartedActivity()).setup().get();
        ((TextView) search.findViewById(R.id.resogardes_search_pharmacy)).setText("Lyon");
        // Typing Lyon goes through the TestDevice geocoder, whose name search matches town names
        // by prefix; the field is tapped only once it has become clickable, and the label is then
        // awaited as Lyon(69003).
        AppHost.waitFor(() -> search.findViewById(R.id.resogardes_search_communes).isClickable());
        search.findViewById(R.id.resogardes_search_communes).performClick();
        AppHost.waitFor(() -> text(search, R.id.resogardes_search_communes_text).equals("Lyon(69003)"));
        search.findViewById(R.id.resogardes_search_opening_hours).performClick();
        // Item 2 of the opening-hours dialog reads In 2 hours, and the same choice reaches the
        // request below as heureAjuster 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("In 2 hours", text(search, R.id.resogardes_search_opening_hours_text));
        search.findViewById(R.id.resogardes_search_button).performClick();

        PharmacyResogardesListActivity list = list(shadowOf(search).getNextStartedActivity(), 2);
        Backend.Request sent = PharmacyListActivityTest.last(backend, "offimobile/resogardes/recup.php");
        // The request carries the postcode shown in the label, the other code 69383 the search
        // kept for Lyon, and the hour offset.
        assertEquals(Arrays.asList("69003", "69383", "2"), Arrays.asList(sent.get("codePostal"), sent.get("codeInsee"), sent.get("heureAjuster")));
        View listView = list.findViewById(R.id.listview);
        assertEquals("Pharmacie Bellecour", TestDevice.texts(listView, R.id.list_item_resogardes_name).get(0));
        assertEquals("Lyon - 1.4 km", TestDevice.texts(listView, R.id.list_item_resogardes_distance).get(0));
        assertEquals("On duty all day\nSunday included", TestDevice.texts(listView, R.id.list_item_resogardes_status).get(0));
        assertEquals("00:00 - 00:00", TestDevice.texts(listView, R.id.list_item_resogardes_horaire).get(0));

        // For this first row the details screen shows the location action and hides the call
        // action.
        shadowOf((ListView) listView).performItemClick(0);
        ResogardesDetailsActivity details = Robolectric.buildActivity(ResogardesDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Pharmacie Bellecour", text(details, R.id.resogardes_pharmacie_name));
        assertEquals(View.VISIBLE, details.findViewById(R.id.resogardes_details_action_location).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.resogardes_details_action_call).getVisibility());
        details.findViewById(R.id.resogardes_details_action_location).performClick();

        ResogardesLocationMapActivity map = Robolectric.buildActivity(ResogardesLocationMapActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        // The location map is caught in a one-slot array as in PharmacyMapActivityTest.map; its
        // centre must match the pharmacy's latitude to 1e-9, and its info window already shows
        // without a marker tap, and tapping it closes the map screen.
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_location)).getMapAsync(m -> shown[0] = m);
        assertEquals(45.7578, shown[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals("Pharmacie Bellecour", text(map, R.id.info_window_content_name));
        assertEquals("Lyon - 1.4 km", text(map, R.id.info_window_content_address));
        shown[0].performInfoWindowClick(shown[0].getMarkers().get(0));
        assertTrue(map.isFinishing());
    }

    @Test
    public void aServiceToCallIsOfferedTheCall() throws Exception {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(TestDevice.LYON[0], TestDevice.LYON[1]);
        // Blanks modeAppel on the backend's fourth resogardes entry before the list loads, so the
        // app's answer differs from the stored data for that entry.
        backend.data.list("resogardes").getJSONObject(3).put("modeAppel", "");
        // Opens the list directly with the extras a search would pass, here with an hour offset of
        // 0 instead of the 2 of the first test.
        PharmacyResogardesListActivity list = list(new Intent(RuntimeEnvironment.getApplication(), PharmacyResogardesListActivity.class)
                .putExtra("resogardesText", "Lyon(69003)").putExtra("resogardeAjuster", 0).putExtra("resogardeInsee", "69383"), 2);
        // A pharmacy whose answer gives no call mode opens with neither a call nor a map.
        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(0);
        ResogardesDetailsActivity pharmacy = Robolectric.buildActivity(ResogardesDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Pharmacie Bellecour", text(pharmacy, R.id.resogardes_pharmacie_name));
        assertEquals(View.GONE, pharmacy.findViewById(R.id.resogardes_black_bar).getVisibility());
        // The second row is a third party, not a pharmacy: its pharmacy name is hidden, its type
        // and address show instead, with the call info note and no location action.
        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(1);
        ResogardesDetailsActivity details = Robolectric.buildActivity(ResogardesDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        assertEquals(View.GONE, details.findViewById(R.id.resogardes_pharmacie_name).getVisibility());
        assertEquals("Police station", text(details, R.id.resogardes_type_tiers));
        assertEquals("Commissariat, 47 rue de la Charité, 69002 Lyon", text(details, R.id.resogardes_adresse_tiers));
        assertEquals(View.VISIBLE, details.findViewById(R.id.call_3237_info).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.resogardes_details_action_location).getVisibility());
        // Without CALL_PHONE the call button only opens the dialer on the number; once the
        // permission is granted the same tap places the call directly, to the same tel: URI.
        details.findViewById(R.id.resogardes_details_action_call).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:3237", dial.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        details.findViewById(R.id.resogardes_details_action_call).performClick();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:3237", call.getDataString());
    }

    @Test
    public void myLocationOutsideFranceIsWarnedAndFindsNoPharmacyOnDuty() {
        Backend backend = AppHost.backend();
        // Brussels is outside France, so opening the search raises the only_in_france toast at
        // once; toasts are reset so later checks do not read it again.
        TestDevice.deviceAt(TestDevice.BRUSSELS[0], TestDevice.BRUSSELS[1]);
        PharmacyResogardesSearchActivity search = Robolectric.buildActivity(PharmacyResogardesSearchActivity.class).setup().get();
        assertEquals(search.getString(R.string.only_in_france), TestDevice.toast());
        ShadowToast.reset();

        // Choosing my location makes the search possible despite the warning, and the search
        // passes resogardeInsee "0" in place of a town's code.
        search.findViewById(R.id.resogardes_search_pharmacy_my_location).performClick();
        assertTrue(search.findViewById(R.id.resogardes_search_button).isClickable());
        search.findViewById(R.id.resogardes_search_button).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals("0", next.getStringExtra("resogardeInsee"));

        // The list still queries the backend, with the device's latitude, and when nothing is
        // found shows resogardes_aucune and hides the ListView.
        PharmacyResogardesListActivity list = list(next, 0);
        assertEquals(String.valueOf(TestDevice.BRUSSELS[0]), PharmacyListActivityTest.last(backend, "resogardes/recup.php").get("latitude"));
        assertEquals(search.getString(R.string.resogardes_aucune), text(list, R.id.resogardes_no_pharmacie));
        assertEquals(View.GONE, list.findViewById(R.id.listview).getVisibility());
    }

    @Test
    @Config(shadows = PharmacyAdvancedSearchActivityTest.NoRegion.class)
    public void aPositionWithNoCountryOpensTheSearchWithNoWarning() {
        AppHost.backend();
        // 999 lies beyond any valid latitude, and 10 and -10 are far from every town in
        // TestDevice's list; for each, under the NoRegion shadow, the search opens with
        // resogardes_choisir_commune in its town label and raises no toast.
        for (double latitude : new double[] {999, 10, -10}) {
            TestDevice.deviceAt(latitude, 0);
            PharmacyResogardesSearchActivity search = Robolectric.buildActivity(PharmacyResogardesSearchActivity.class).setup().get();
            assertEquals(search.getString(R.string.resogardes_choisir_commune), text(search, R.id.resogardes_search_communes_text));
            assertNull(ShadowToast.getLatestToast());
        }
    }
}
