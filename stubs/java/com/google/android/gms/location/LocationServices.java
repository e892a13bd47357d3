// Stand-in for Google Play services' LocationServices, written for this project: the fused location and settings APIs, handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Fixes come from every enabled provider but the passive one; updates arrive on the main
     * looper.
     */
    public static class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        /**
         * The newest last known fix of any provider, or null when none has one.
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = listener::onLocationChanged;
            LocationManager manager = locationManager(client);
            for (String provider : manager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    manager.requestLocationUpdates(provider, request.interval, 0f, forward, Looper.getMainLooper());
                }
            }
            listeners.put(listener, forward);
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                locationManager(client).removeUpdates(forward);
            }
        }
    }

    /**
     * Settings are met when the provider the requests need is enabled: GPS for high accuracy,
     * else GPS or network. A device without that provider cannot change its settings to meet them.
     */
    public static class SettingsApi {

        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            boolean precise = false;
            for (LocationRequest locationRequest : request.requests) {
                precise |= locationRequest.priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
            }
            LocationManager manager = locationManager(client);
            boolean hasGps = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
            boolean hasNetwork = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
            boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || (!precise && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            int code;
            if (enabled) {
                code = LocationSettingsStatusCodes.SUCCESS;
            } else if (hasGps || (!precise && hasNetwork)) {
                code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            } else {
                code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
            }
            return new PendingResult<>(new LocationSettingsResult(new Status(code)));
        }
    }
}
