/*
 * Drives the pharmacy map screen against the test backend and the TestDevice shadows on a
 * 900dp-tall screen. Each test places the device and opens the map, either from the pharmacy list
 * or on its own. It then waits for the markers the backend's answer produces and checks the last
 * request the backend recorded. Camera moves and filter taps each start a new search, so tests
 * sleep through pause() before them. The markers helper then polls until the marker set has the
 * expected shape instead of reading it at once.
 */
package com.obnorio.application.activity.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.util.AppState;
import com.obnorio.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class, qualifiers = "h900dp")
public class PharmacyMapActivityTest {

    /**
     * A lambda cannot assign a local variable, so the map handed to the callback is caught in a
     * one-slot array; the result is null if the fragment has not called back by the time
     * getMapAsync returns.
     */
    static GoogleMap map(PharmacyMapActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** The map's markers once they are as awaited. */
    static List<Marker> markers(GoogleMap map, Predicate<List<Marker>> awaited) {
        AppHost.waitFor(() -> awaited.test(map.getMarkers()));
        return map.getMarkers();
    }

    /** Lets the map's one-second pause between two searches pass before the camera moves again. */
    static void pause() throws InterruptedException {
        Thread.sleep(1100);
    }

    @Test
    public void theListsMapShowsPinsThenClustersAndGoesBackToTheList() throws Exception {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(48.8660, 2.3580);
        PharmacyListActivity list = PharmacyListActivityTest.open(new Intent(RuntimeEnvironment.getApplication(), PharmacyListActivity.class));
        PharmacyListActivityTest.rows(list, 4);
        TestDevice.menuItem(list, R.string.map).click();
        // Switching to the map closes the list, and the map screen is built from the intent the
        // list started, so it gets whatever the list passes on.
        assertTrue(list.isFinishing());
        PharmacyMapActivity activity = Robolectric.buildActivity(PharmacyMapActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        GoogleMap map = map(activity);

        // Two pins show around the device, and the search behind them asked for zoom 12, read from
        // the request the backend kept last for pharmacy_map.php.
        List<Marker> pins = markers(map, markers -> markers.size() == 2);
        assertEquals("12", PharmacyListActivityTest.last(backend, "pharmacy_map.php").get("zoom"));
        Marker centre = pins.stream().filter(pin -> "Pharmacie du Centre".equals(pin.getTitle())).findFirst().get();
        assertEquals("Pharmacie du Centre", centre.getTitle());
        assertEquals("1.2 km", centre.getSnippet());
        // A marker tap fills the custom info window with the name and an indicator drawable; a tap
        // on that window then starts the pharmacy's screen with the Pharmacy as a serializable
        // extra.
        map.performMarkerClick(centre);
        assertEquals("Pharmacie du Centre", ((TextView) activity.findViewById(R.id.info_window_content_name)).getText().toString());
        assertEquals(R.drawable.indicator_green, shadowOf(((ImageView) activity.findViewById(R.id.info_window_state_image))
                .getDrawable()).getCreatedFromResId());
        map.performInfoWindowClick(centre);
        assertEquals("2001001", ((Pharmacy) shadowOf(activity).getNextStartedActivity().getSerializableExtra("pharmacy")).cip);

        pause();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.0, 3.5), 5));
        // Size two alone would already hold for the old pins, so the wait also needs the first
        // marker to have no title, which is how a cluster shows once the zoom-5 search has
        // replaced the pins.
        List<Marker> clusters = markers(map, markers -> markers.size() == 2 && markers.get(0).getTitle() == null);
        Marker lyon = clusters.stream().filter(cluster -> cluster.getPosition().latitude < 46).findFirst().get();
        assertNull(lyon.getTitle());
        assertEquals(45.7588, lyon.getPosition().latitude, 1e-4);
        // Tapping the cluster south of latitude 46 zooms the camera in to 7 and centres it on that
        // cluster, to within 1e-4 degrees.
        map.performMarkerClick(lyon);
        assertEquals(7f, map.getCameraPosition().zoom, 0);
        assertEquals(45.7588, map.getCameraPosition().target.latitude, 1e-4);

        TestDevice.menuItem(activity, R.string.list).click();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        // The list menu item closes the map and hands its zoom to the list as zoomMap; the
        // reopened list then searches around the map's centre, so its request carries the camera's
        // longitude as text.
        assertEquals(7f, back.getFloatExtra("zoomMap", 0), 0);
        PharmacyListActivity nearLyon = PharmacyListActivityTest.open(back);
        PharmacyListActivityTest.rows(nearLyon, 4);
        assertEquals(String.valueOf(map.getCameraPosition().target.longitude),
                PharmacyListActivityTest.last(backend, "pharmacy_list.php").get("long"));
    }

    @Test
    public void favouritePinsShowTheirAddressAndAnEmptyPlaceSaysSo() throws Exception {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(48.8660, 2.3580);
        // Stores the backend's first pharmacy on the phone, so the favourite filter has one
        // pharmacy to keep.
        Pharmacy.fromJson(backend.data.list("pharmacies").getJSONObject(0)).save();
        PharmacyMapActivity activity = Robolectric.buildActivity(PharmacyMapActivity.class).setup().get();
        GoogleMap map = map(activity);
        markers(map, markers -> markers.size() == 2);

        pause();
        activity.findViewById(R.id.filter_bar_favorite_layout).performClick();
        List<Marker> favourites = markers(map, markers -> markers.size() == 1);
        assertEquals("12 rue de Rivoli, Paris", favourites.get(0).getSnippet());
        assertEquals("101", PharmacyListActivityTest.last(backend, "pharmacy_map.php").get("filter_favorite"));

        pause();
        // A camera move to a place where the backend has no pharmacy empties the map and raises
        // the no_pharmacies toast; the toast is awaited on its own because an empty marker set
        // does not show that it has been raised.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.0, -20.0), 8));
        markers(map, List::isEmpty);
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.no_pharmacies), TestDevice.toast());
    }

    @Test
    public void aMapRecreatedBeforeAnAdvancedSearchReturnsTakesItOnceReady() {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(48.8660, 2.3580);
        // The advanced search as it stores a search with no filter around the device.
        AppState.searchActive = true;
        AppState.openingHoursId = AppState.serviceId = AppState.specialityId = AppState.languageId = "0";

        ActivityController<PharmacyMapActivity> recreated = Robolectric.buildActivity(PharmacyMapActivity.class).create().start();
        // The advanced search's result reaches the screen after start but before resume, before
        // the map is asked for; the search must still run once the screen resumes, and in map
        // mode.
        recreated.get().onActivityResult(501, 502, null);
        markers(map(recreated.resume().visible().get()), markers -> markers.size() == 2);
        assertEquals("map", PharmacyListActivityTest.last(backend, "pharmacy_advanced_search.php").get("mode"));
    }
}
