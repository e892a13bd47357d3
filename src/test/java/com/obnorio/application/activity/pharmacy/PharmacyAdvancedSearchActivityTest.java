/*
 * Tests of the pharmacy advanced search form, both opened on its own and opened for a result from
 * the pharmacy list or map screens. The helper search drives the whole round trip: it opens the
 * form from the calling screen's search button, picks one option, types a town, submits, and
 * returns the request intent. Each test then hands that intent back to the calling screen as a
 * result. The tests check what the form stores in AppState, what it sends to the backend, and what
 * the calling screen shows afterwards. Geocoding answers come from the TestDevice shadow, or from
 * NoRegion in the last test.
 */
package com.obnorio.application.activity.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.util.AppState;
import com.obnorio.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class, qualifiers = "h900dp")
public class PharmacyAdvancedSearchActivityTest {

    /** Opens a picker of the form, once its choices have come, and picks the one with this label. */
    static void pick(Activity form, int picker, String label) {
        // The picker is clicked again on every retry because each click opens a new dialog. Only
        // the latest dialog is inspected, and it must list more than one item before the pick goes
        // on.
        AppHost.waitFor(() -> {
            form.findViewById(picker).performClick();
            // Until they come, the picker has no choices, and its dialog no list.
            ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
            return choices != null && choices.getCount() > 1;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // Every item whose label matches is clicked, not only the first. If no label matches,
        // nothing is picked and nothing fails here, so a wrong label shows up only in later
        // assertions.
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
    }

    /** The form its screen opens for a result, searching for the town typed in it. */
    static Intent search(Activity from, String town, int picker, String label) {
        // The tap must start the form with startActivityForResult. The form is then built from
        // that same intent, so it sees the caller's extras.
        from.findViewById(R.id.filter_bar_search_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(501, request.requestCode);
        PharmacyAdvancedSearchActivity form = Robolectric.buildActivity(PharmacyAdvancedSearchActivity.class, request.intent).setup().get();
        pick(form, picker, label);
        ((TextView) form.findViewById(R.id.advanced_search_pharmacy)).setText(town);
        form.findViewById(R.id.advanced_search_button).performClick();
        // Submitting finishes the form asynchronously, so the result code can only be read once it
        // is finishing.
        AppHost.waitFor(form::isFinishing);
        assertEquals(502, shadowOf(form).getResultCode());
        // The request intent is returned, not any result data. Callers pass it to receiveResult
        // with result code 502 and null data, as if the form had returned.
        return request.intent;
    }

    @Test
    public void aTownAndALanguageNarrowTheList() {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(TestDevice.PARIS[0], TestDevice.PARIS[1]);
        PharmacyListActivity list = PharmacyListActivityTest.open(new Intent(RuntimeEnvironment.getApplication(), PharmacyListActivity.class));
        PharmacyListActivityTest.rows(list, 4);

        // The device is in Paris, but the search asks for Lyon with Italian as its language. The
        // list must narrow to that search's single row.
        shadowOf(list).receiveResult(search(list, "Lyon", R.id.advanced_search_languages, "Italian"), 502, null);

        assertEquals("Lyon, France", AppState.placeText);
        assertEquals(Arrays.asList("Pharmacie Bellecour"), PharmacyListActivityTest.rows(list, 1));
        Backend.Request sent = PharmacyListActivityTest.last(backend, "pharmacy_advanced_search.php");
        assertEquals("list", sent.get("mode"));
        // The latitude sent is the typed town's, not the device's Paris position.
        assertEquals("45.764", sent.get("lat"));
        assertEquals("Italian", sent.get("speaklanguage"));
        assertEquals("0", sent.get("service"));
        // The search button's image switches to its selected state while an advanced search is
        // active.
        assertEquals(R.drawable.button_search_selected_states, shadowOf(((ImageView) list.findViewById(R.id.filter_bar_search_button))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSearchFromTheMapFitsItsCameraToThePharmaciesFound() throws Exception {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(TestDevice.PARIS[0], TestDevice.PARIS[1]);
        PharmacyMapActivity activity = Robolectric.buildActivity(PharmacyMapActivity.class).setup().get();
        GoogleMap map = PharmacyMapActivityTest.map(activity);
        // Waiting for the first markers makes sure the later wait sees the search's markers, not
        // the initial load's.
        PharmacyMapActivityTest.markers(map, markers -> !markers.isEmpty());

        shadowOf(activity).receiveResult(search(activity, "Lyon", R.id.advanced_search_specialities, "Orthopaedics"), 502, null);

        PharmacyMapActivityTest.markers(map, markers -> markers.size() == 2
                && markers.stream().anyMatch(marker -> "Pharmacie des Lilas".equals(marker.getTitle())));
        Backend.Request sent = PharmacyListActivityTest.last(backend, "pharmacy_advanced_search.php");
        assertEquals("map", sent.get("mode"));
        // In map mode no zoom is sent. The screen instead fits its camera around the markers, so
        // the target is checked to within 1e-3 and the zoom only against a lower bound.
        assertNull(sent.get("zoom"));
        assertEquals("Orthopaedics", sent.get("speciality"));
        assertEquals(45.7588, map.getCameraPosition().target.latitude, 1e-3);
        assertTrue(map.getCameraPosition().zoom > 12);
    }

    @Test
    public void theChosenTownAndRegionAreKeptForTheNextSearchAndResetClearsTheForm() {
        AppHost.backend();
        TestDevice.deviceAt(TestDevice.PARIS[0], TestDevice.PARIS[1]);
        // Opened directly rather than for a result, the form still finishes when submitted.
        PharmacyAdvancedSearchActivity form = Robolectric.buildActivity(PharmacyAdvancedSearchActivity.class).setup().get();
        AutoCompleteTextView place = form.findViewById(R.id.advanced_search_pharmacy);
        // The place suggestions are empty until something is typed.
        assertEquals(0, place.getAdapter().getCount());
        place.requestFocus();
        place.setText("Lyo");
        // Typing three letters makes the form fetch suggestions. The test waits for exactly one,
        // then shows the drop-down and completes with row 0 as if tapped.
        AppHost.waitFor(() -> place.getAdapter().getCount() == 1);
        place.showDropDown();
        AppHost.waitFor(place::isPopupShowing);
        place.setListSelection(0);
        place.performCompletion();

        assertEquals("Lyon, France", place.getText().toString());
        // Completing a suggestion stores its position in AppState straight away, not only on
        // submit.
        assertEquals(45.764, AppState.latitude, 1e-9);
        pick(form, R.id.advanced_search_opening_hours, "Open on Sunday");
        pick(form, R.id.advanced_search_regions, "Belgium");
        form.findViewById(R.id.advanced_search_button).performClick();
        AppHost.waitFor(form::isFinishing);

        // Reopened, the form shows them again, its options coming before its menu.
        ActivityController<PharmacyAdvancedSearchActivity> reopened = Robolectric.buildActivity(PharmacyAdvancedSearchActivity.class).create();
        TextView openingHours = reopened.get().findViewById(R.id.advanced_search_opening_hours_text);
        AppHost.waitFor(() -> "Open on Sunday".equals(openingHours.getText().toString()));
        assertEquals("Belgium", ((TextView) reopened.get().findViewById(R.id.advanced_search_regions_text)).getText().toString());
        assertEquals("Lyon, France", ((TextView) reopened.get().findViewById(R.id.advanced_search_pharmacy)).getText().toString());
        form = reopened.start().resume().visible().get();
        RoboMenuItem reset = TestDevice.menuItem(form, R.string.reset);
        // Reset is enabled because a search is stored from the first pass.
        assertTrue(reset.isEnabled());
        // Searched again as it shows, it keeps the region shown, not the device position's (France).
        form.findViewById(R.id.advanced_search_button).performClick();
        assertEquals(0, AppState.regionIndex);

        // Reset clears the place text, returns the opening-hours picker to its default label, and
        // clears both AppState.searchActive and AppState.placeText.
        reset.click();
        assertEquals("", ((TextView) form.findViewById(R.id.advanced_search_pharmacy)).getText().toString());
        assertEquals(form.getString(R.string.opening_hours), openingHours.getText().toString());
        assertFalse(AppState.searchActive);
        assertEquals("", AppState.placeText);
    }

    /** A geocoder that names no region: no answer north of the equator, an address with no country
     * south of it, and, as Android's own, no lookup of a position not known yet. */
    @Implements(Geocoder.class)
    public static class NoRegion {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // A latitude above 90 is rejected, as Android's own geocoder does for a position not
            // known yet.
            if (latitude > 90) {
                throw new IllegalArgumentException("latitude == " + latitude);
            }
            // Null stands for no answer. The address built with only a locale carries no country,
            // so no region can be read from it.
            return latitude > 0 ? null : Collections.singletonList(new Address(Locale.FRANCE));
        }
    }

    @Test
    @Config(shadows = NoRegion.class)
    public void aPositionWithNoRegionOpensTheFormAtTheRegionPrompt() {
        AppHost.backend();
        // The three latitudes hit the exception, the null answer and the countryless address in
        // turn. Each must leave the region text at its prompt.
        for (double latitude : new double[] {999, 10, -10}) {
            TestDevice.deviceAt(latitude, 0);
            PharmacyAdvancedSearchActivity form = Robolectric.buildActivity(PharmacyAdvancedSearchActivity.class).setup().get();
            assertEquals(form.getString(R.string.choose_region), ((TextView) form.findViewById(R.id.advanced_search_regions_text)).getText().toString());
        }
    }
}
