package com.obnorio.application.activity.pharmacy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.util.AppState;
import com.obnorio.application.util.LevelCodes;
import com.obnorio.application.util.LocationProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device the pharmacy tests run the screens on: its position, a clean search state, its menus
 * and toasts, and a Geocoder that knows three towns (Robolectric's own has no forward geocoding).
 */
@Implements(Geocoder.class)
public class TestDevice {
    static final double[] PARIS = {48.8566, 2.3522};
    static final double[] LYON = {45.7640, 4.8357};
    static final double[] BRUSSELS = {50.8503, 4.3517};
    private static final Object[][] TOWNS = {{"Paris", "FR", "France", PARIS}, {"Lyon", "FR", "France", LYON},
            {"Bruxelles", "BE", "Belgique", BRUSSELS}};

    /** The device is at this place, as the app's session knows it; the search filters are off. */
    static void deviceAt(double latitude, double longitude) {
        ObnorioApplication.getInstance().setLocation(new LocationProvider(latitude, longitude, 5));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LevelCodes.filterFavorite = LevelCodes.filterOpen = LevelCodes.filterPrescription = 0;
        AppState.searchActive = false;
        AppState.placeText = "";
        AppState.regionIndex = -1;
        AppState.openingHoursIndex = AppState.servicesIndex = AppState.specialitiesIndex = AppState.languagesIndex = 0;
    }

    /** A fix of the device's location service, as the phone would get it. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the views with this id under the parent, in order. */
    static List<String> texts(View parent, int id) {
        List<String> texts = new ArrayList<>();
        if (parent.getId() == id) {
            texts.add(((TextView) parent).getText().toString());
        } else if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) parent).getChildAt(i), id));
            }
        }
        return texts;
    }

    /** The screen's menu item with this title, as the action bar would show it. */
    static RoboMenuItem menuItem(Activity activity, int title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findMenuItem(activity.getString(title));
    }

    /** The message of the toast shown last. */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
        List<Address> found = new ArrayList<>();
        for (Object[] town : TOWNS) {
            double[] at = (double[]) town[3];
            if (Math.abs(at[0] - latitude) < 0.3 && Math.abs(at[1] - longitude) < 0.3) {
                found.add(address(town));
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> found = new ArrayList<>();
        for (Object[] town : TOWNS) {
            if (((String) town[0]).toLowerCase(Locale.ROOT).startsWith(name.trim().toLowerCase(Locale.ROOT))) {
                found.add(address(town));
            }
        }
        return found;
    }

    private static Address address(Object[] town) {
        Address address = new Address(Locale.FRANCE);
        address.setLocality((String) town[0]);
        address.setCountryCode((String) town[1]);
        address.setCountryName((String) town[2]);
        address.setLatitude(((double[]) town[3])[0]);
        address.setLongitude(((double[]) town[3])[1]);
        return address;
    }
}
