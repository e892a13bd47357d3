/*
 * Wraps a GoogleApiClient that the caller supplies, so setApiClient has to come first;
 * startLocationUpdates, stopLocationUpdates and disconnect do nothing while it is null.
 * requestLocationSettings checks the device settings against a high-accuracy request and, if they
 * fall short, asks the activity to show a resolution dialog. When onConnected is called, it seeds
 * the location from the last cached fix and starts periodic updates, which then arrive in
 * onLocationChanged. disconnect removes those updates before it drops the connection.
 */
package com.obnorio.application.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.util.LocationProvider;

/**
 * Connects a GoogleApiClient to the fused location provider. Every fix it receives, whether the
 * last known one or a later update, replaces the application's location with a LocationProvider built
 * from latitude, longitude and accuracy.
 */
public class GoogleApiManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = GoogleApiManager.class.getSimpleName();

    public static final int REQUEST_LOCATION_PERMISSION = 200;

    /**
     * The activity's onActivityResult receives the outcome of the settings dialog under this
     * request code.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * The preferred gap between updates is 60000 ms, which is one minute.
     */
    private static final int UPDATE_INTERVAL_MS = 60000;

    /**
     * Updates triggered by other requests may arrive as often as every 1000 ms, so up to sixty can
     * come within one UPDATE_INTERVAL_MS.
     */
    private static final long FASTEST_INTERVAL_MS = 1000;

    private Context context;

    private Activity activity;

    private GoogleApiClient apiClient;

    /**
     * Set by createLocationRequest, and each call replaces it with a new object;
     * requestLocationSettings reads it right after making that call.
     */
    private LocationRequest locationRequest;

    public GoogleApiManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Builds a fresh high-accuracy request with both intervals, stores it and returns it.
     * startLocationUpdates calls this again, so each start gets a new request.
     */
    public LocationRequest createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_MS);
        locationRequest.setFastestInterval(FASTEST_INTERVAL_MS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    public void setApiClient(GoogleApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void requestLocationSettings() {
        createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        // The check is asynchronous and its result arrives in the callback below. apiClient has to
        // be set already, because this call does not check it for null.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final int statusCode = status.getStatusCode();
                // SUCCESS needs no action. Only RESOLUTION_REQUIRED leads to a dialog, and every
                // other code is ignored.
                if (statusCode != LocationSettingsStatusCodes.SUCCESS) {
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Ask the user to enable the required location settings
                                status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // If the dialog cannot be launched, the error is only logged and
                                // the settings stay as they were.
                                Log.e(TAG, e.getMessage(), e);
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // do nothing
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    public void startLocationUpdates() {
        // If the fine location permission is missing or the client is not yet connected, no
        // request is made and the caller is not told.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (apiClient != null && apiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, createLocationRequest(), this);
            }
        }
    }

    /**
     * Unlike disconnect, this does not check isConnected before removing the updates.
     */
    public void stopLocationUpdates() {
        if (apiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    /**
     * Updates are removed only while the client is still connected, and the client disconnects
     * after that.
     */
    public void disconnect() {
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                stopLocationUpdates();
            }
            apiClient.disconnect();
        }
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    // ConnectionCallback
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The same permission that startLocationUpdates requires.
        final int canAccessFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (canAccessFineLocation == PackageManager.PERMISSION_GRANTED) {
            // The cached fix sets the location right away, before the first periodic update
            // arrives.
            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // getLastLocation returns null when no fix is cached. In that case the application's location keeps
            // its earlier value until the first update arrives.
            if (location != null) {
                ObnorioApplication.getInstance().setLocation(new LocationProvider(location.getLatitude(), location.getLongitude(), location.getAccuracy()));
            }
            // startLocationUpdates checks the permission again, and it also requires isConnected,
            // which is the case when this callback runs.
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The suspension is only logged, and nothing here restarts the updates.
        Log.e(TAG, "Connection suspended");
    }

    // OnConnectionFailedListenerStuff
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The failure is only logged and no resolution is attempted, so the application's location
        // keeps its previous value.
        Log.e(TAG, "Connection failed: " + connectionResult.getErrorMessage());
    }

    // LocationListener
    @Override
    public void onLocationChanged(Location location) {
        // Every update replaces the whole location object; nothing from earlier fixes is merged in.
        ObnorioApplication.getInstance().setLocation(new LocationProvider(location.getLatitude(), location.getLongitude(), location.getAccuracy()));
    }
}
