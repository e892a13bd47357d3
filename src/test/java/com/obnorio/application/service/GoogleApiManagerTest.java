/*
 * Robolectric tests of how HomeActivity handles location. They drive the activity's lifecycle and
 * permission callback, feed positions through TestDevice.fix, and read the result back from the
 * application's shared location via latitude(). The first test grants fine location and checks
 * that positions are followed while the activity lives and ignored once it is destroyed. The
 * second turns the GPS provider off and checks the activity's requests for results. Each test
 * calls AppHost.backend() first.
 */
package com.obnorio.application.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.obnorio.application.AppHost;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.activity.pharmacy.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleApiManagerTest {

    /**
     * Reads the application singleton's location, so the checks see what outlives the activity
     * rather than anything the activity holds itself.
     */
    private static double latitude() {
        return ObnorioApplication.getInstance().getLocation().getLatitude();
    }

    @Test
    public void homeAsksForTheLocationAndKeepsTheDevicesPositionWhileItLives() {
        AppHost.backend();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Location is followed without any service being started.
        assertNull(shadowOf(home.get()).getNextStartedService());
        ShadowActivity.PermissionsRequest request = shadowOf(home.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestDevice.fix(48.8566, 2.3522);
        // A grant result of 0 equals PackageManager.PERMISSION_GRANTED; the shadow application was
        // granted the permission just before, so permission checks made from this callback also
        // pass.
        home.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        // A delta of 0 demands exactly the coordinate given to fix.
        assertEquals(48.8566, latitude(), 0);

        TestDevice.fix(45.7640, 4.8357);
        assertEquals(45.7640, latitude(), 0);
        // Activities started for result are read in order and each read removes one, so the next
        // line proves that only this one was started.
        assertEquals(GoogleApiManager.REQUEST_LOCATION_PERMISSION, shadowOf(home.get()).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(home.get()).getNextStartedActivityForResult());
        // After destroy, the later fix at 50.8503 must leave the stored latitude at 45.7640, so
        // updates stop with the activity.
        home.pause().stop().destroy();
        TestDevice.fix(50.8503, 4.3517);
        assertEquals(45.7640, latitude(), 0);
    }

    @Test
    public void homeAsksForLocationWhenGpsIsOffAndKnowsNoPositionWithoutLeave() {
        AppHost.backend();
        // GPS is switched off before the activity is built, so its start-up already sees the
        // provider disabled.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestDevice.fix(48.8566, 2.3522);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals(GoogleApiManager.REQUEST_LOCATION_PERMISSION, shadowOf(home).getNextStartedActivityForResult().requestCode);
        // The second request for result opens the system location settings screen.
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(GoogleApiManager.REQUEST_CHECK_SETTINGS, settings.requestCode);
        // Real latitudes lie between -90 and 90, so a value above 181 shows that no device
        // position was stored, even though a fix was set before the activity started.
        assertTrue(latitude() > 181);
    }
}
