/*
 * Tests of the pharmacy details screen, reached either from a row of the pharmacy list or from a
 * favourite on the home screen. The first test follows one pharmacy through its details, favourite
 * toggling, route, call and location map. The second test uses a stored favourite that an
 * Association names, with an empty phone number and a status code set on it. It checks how the
 * screen reports the missing hours and phone, and that this favourite cannot be removed. Favourite
 * state is checked through Pharmacy.findAll, and messages through TestDevice.toast.
 */
package com.obnorio.application.activity.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class, qualifiers = "h900dp")
public class PharmacyDetailsActivityTest {

    /**
     * The order starts on Sunday, so Calendar.DAY_OF_WEEK minus one indexes it. For example,
     * Monday is 2 and gives index 1, the Monday hours view.
     */
    private static final int[] DAYS = {R.id.pharmacy_details_sunday_hours, R.id.pharmacy_details_monday_hours,
            R.id.pharmacy_details_tuesday_hours, R.id.pharmacy_details_wednesday_hours,
            R.id.pharmacy_details_thursday_hours, R.id.pharmacy_details_friday_hours, R.id.pharmacy_details_saturday_hours};

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsFromTheListShowTodayServicesAndTheWayThere() {
        AppHost.backend();
        // The device stands 0.0004 degrees of latitude from the first pharmacy, at the same
        // longitude. At about 111 km per degree that is the 44 m shown later on the location map.
        TestDevice.deviceAt(48.8560, 2.3560);
        PharmacyListActivity list = PharmacyListActivityTest.open(new Intent(RuntimeEnvironment.getApplication(), PharmacyListActivity.class));
        PharmacyListActivityTest.rows(list, 4);
        ((RecyclerView) list.findViewById(R.id.pharmacy_list_recycler_view)).getChildAt(0).performClick();
        PharmacyDetailsActivity details = Robolectric.buildActivity(PharmacyDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        assertEquals("Pharmacie du Centre", text(details, R.id.pharmacy_details_name));
        assertEquals("12 rue de Rivoli\n75004 Paris", text(details, R.id.pharmacy_details_address));
        assertEquals("Opening hours - Open", text(details, R.id.pharmacy_details_status));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        int pink = ContextCompat.getColor(details, R.color.text_color_pink);
        assertEquals(pink, ((TextView) details.findViewById(DAYS[today])).getCurrentTextColor());
        // The index wraps round, so on Saturday (index 6) the next day checked is Sunday (index
        // 0). That day must not be pink.
        assertTrue(pink != ((TextView) details.findViewById(DAYS[(today + 1) % 7])).getCurrentTextColor());
        assertEquals("09:00-13:00", text(details, R.id.pharmacy_details_saturday_hours));
        assertEquals("Blood pressure check, Vaccination", text(details, R.id.pharmacy_details_services));
        assertEquals("French, English", text(details, R.id.pharmacy_details_languages));

        RoboMenuItem favourite = TestDevice.menuItem(details, R.string.add_to_favorites);
        // The first click stores the pharmacy and the second deletes it again. The stored cip is
        // what ties the row to this pharmacy.
        favourite.click();
        assertEquals(details.getString(R.string.pharmacy_added), TestDevice.toast());
        assertEquals("2001001", Pharmacy.findAll().get(0).cip);
        favourite.click();
        assertEquals(details.getString(R.string.pharmacy_removed), TestDevice.toast());
        assertTrue(Pharmacy.findAll().isEmpty());

        details.findViewById(R.id.pharmacy_details_action_route).performClick();
        // The route link is built from the device position as its start and the pharmacy position
        // as its destination.
        assertEquals("http://maps.google.com/maps?saddr=48.856,2.356&daddr=48.8556,2.356",
                shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.pharmacy_details_action_call).performClick();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0140000101", call.getDataString());

        details.findViewById(R.id.pharmacy_details_action_location).performClick();
        PharmacyLocationMapActivity map = Robolectric.buildActivity(PharmacyLocationMapActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_location)).getMapAsync(m -> shown[0] = m);
        assertEquals(15f, shown[0].getCameraPosition().zoom, 0);
        assertEquals(48.8556, shown[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals("Pharmacie du Centre", text(map, R.id.info_window_content_name));
        // The info window puts the distance in its address line.
        assertEquals("44 m", text(map, R.id.info_window_content_address));
        assertEquals(View.GONE, map.findViewById(R.id.badge).getVisibility());
        // Tapping the info window closes the location map.
        shown[0].performInfoWindowClick(shown[0].getMarkers().get(0));
        assertTrue(map.isFinishing());
    }

    @Test
    public void anAssociatedFavouriteStaysAndMissingHoursAndPhoneAreSaid() throws Exception {
        Backend backend = AppHost.backend();
        TestDevice.deviceAt(45.7600, 4.8300);
        // The third entry of the backend data is stored locally as a favourite before any screen
        // opens. The home screen's favourite list then shows it.
        Pharmacy lilas = Pharmacy.fromJson(backend.data.list("pharmacies").getJSONObject(2));
        lilas.favorite = true;
        lilas.statusCode = 4;
        lilas.phoneNumber = "";
        lilas.save();
        Association association = new Association();
        association.pharmacyName = "Pharmacie des Lilas";
        // The association names this pharmacy, and that is what makes it the associated one in
        // this test.
        association.save();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.home_favorite_pharmacies)).performItemClick(0);
        PharmacyDetailsActivity details = Robolectric.buildActivity(PharmacyDetailsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        assertEquals(View.GONE, details.findViewById(R.id.pharmacy_details_schedule).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.pharmacy_details_no_schedule).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.pharmacy_details_services_layout).getVisibility());
        details.findViewById(R.id.pharmacy_details_action_call).performClick();
        assertEquals(details.getString(R.string.no_phone_number), TestDevice.toast());
        // With no phone number the call button only shows a message and starts no dialler.
        assertEquals(null, shadowOf(details).getNextStartedActivity());

        RoboMenuItem favourite = TestDevice.menuItem(details, R.string.add_to_favorites);
        assertTrue(favourite.isChecked());
        // For the associated pharmacy, clicking the favourite item only shows a message. The item
        // stays checked and the stored pharmacy is kept.
        favourite.click();
        assertEquals(details.getString(R.string.pharmacy_associated), TestDevice.toast());
        assertTrue(favourite.isChecked());
        assertEquals(1, Pharmacy.findAll().size());
    }
}
