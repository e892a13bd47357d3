/*
 * Sets up process-wide services when the app starts: onCreate initializes ActiveAndroid, publishes
 * the static instance, builds the API client, the analytics tracker and the location provider,
 * then fetches the Firebase instance token into FcmToken in the background. Other code reaches
 * these services through getInstance and the getters. A separate inactivity timer sets a timedOut
 * flag after five minutes; startInactivityTimer arms it and stopInactivityTimer disarms it.
 * Setting syncing to true also starts BackgroundService.
 */
package com.obnorio.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obnorio.application.service.AnalyticsTracker;
import com.obnorio.application.service.BackgroundService;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.FcmToken;
import com.obnorio.application.util.LocationProvider;

import java.util.Timer;
import java.util.TimerTask;

import org.piwik.sdk.Tracker;

/**
 * Holds app-wide state (API client, analytics, last known location, sync flags) and a static instance
 * set in onCreate.
 */
public class ObnorioApplication extends MultiDexApplication
{
    private static final String TAG = ObnorioApplication.class.getSimpleName();
    /**
     * Five minutes: 1000 ms × 60 × 5 = 300000 ms, the delay before the inactivity task marks the
     * app as timed out.
     */
    private static final long INACTIVITY_TIMEOUT_MS = 1000 * 60 * 5;
    private ApiClient apiClient;
    /**
     * Stays -1 until setLastActivity is called, so getLastActivity returns -1 before any activity
     * is recorded.
     */
    private Long lastActivity = -1l;
    private Boolean syncing = false;
    private Integer counter = 0;
    private TimerTask inactivityTask;
    private Timer inactivityTimer;
    /**
     * Set by the Timer's own thread and read through isTimedOut from other threads; only
     * stopInactivityTimer resets it to false.
     */
    private boolean timedOut;
    private AnalyticsTracker tracker;
    private LocationProvider location;
    /**
     * Static so that getInstance works anywhere; it stays null until onCreate has run, so code
     * that runs earlier gets null.
     */
    private static ObnorioApplication instance;

    public ObnorioApplication()
    {
        super();
    }

    public static ObnorioApplication getInstance() {
        return instance;
    }

    public void setLocation(LocationProvider location) {
        this.location = location;
    }

    /**
     * Marking an account unlocked starts its sync loop.
     */
    public void setSyncing(Boolean syncing) {
        this.syncing = syncing;
        // The Boolean is unboxed here, so passing null throws a NullPointerException. Each call
        // with true issues startService again; a call with false only updates the field and does
        // not stop the service.
        if (syncing) {
            startService(new Intent(this, BackgroundService.class));
        }
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }

    public void setLastActivity(Long lastActivity) {
        this.lastActivity = lastActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public boolean isTimedOut()
    {
        return timedOut;
    }

    public Long getLastActivity()
    {
        return lastActivity;
    }

    public Boolean getSyncing()
    {
        return syncing;
    }

    public Integer getCounter()
    {
        return counter;
    }

    /**
     * Each call creates a new Timer and TimerTask and overwrites both fields, so
     * stopInactivityTimer can cancel only the most recent pair. After INACTIVITY_TIMEOUT_MS the
     * task runs once on the Timer's own thread and sets timedOut; only stopInactivityTimer sets it
     * back.
     */
    public void startInactivityTimer()
    {
        inactivityTimer = new Timer();
        inactivityTask = new TimerTask()
        {
            public void run()
            {
                timedOut = true;
            }
        };

        inactivityTimer.schedule(inactivityTask, INACTIVITY_TIMEOUT_MS);
    }

    /**
     * Can run before any start, because the null checks skip anything that was never created.
     * Cancelling the task and its Timer keeps a pending run from setting timedOut again after the
     * reset below.
     */
    public void stopInactivityTimer()
    {
        if (inactivityTask != null) {
            inactivityTask.cancel();
        }
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
        }

        timedOut = false;
    }

    public ApiClient getApiClient() {
        return this.apiClient;
    }

    public Tracker getTracker() {
        // Delegates to the AnalyticsTracker built in onCreate; a call before onCreate throws a
        // NullPointerException because tracker is still null.
        return tracker.getTracker();
    }

    public LocationProvider getLocation()
    {
        return this.location;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // ActiveAndroid is initialized first, so the database layer is ready before the instance
        // is published and the other objects are built.
        ActiveAndroid.initialize(this);
        this.instance = this;
        this.apiClient = new ApiClient(this.getApplicationContext());
        // The site URL and the numeric site id come from string and integer resources, so pointing
        // analytics elsewhere needs only resource edits.
        this.tracker = new AnalyticsTracker(this.getApplicationContext(), this.getApplicationContext().getString(R.string.matomoSiteUrl), this.getApplicationContext().getResources().getInteger(R.integer.matomoSiteId));
        this.location = new LocationProvider();

        FirebaseApp.initializeApp(this.getApplicationContext());
        // The token request is asynchronous: onCreate returns before the listener runs, so
        // FcmToken may not hold a fresh token right after startup.
        // MPMFirebaseMessagingService.onNewToken also writes FcmToken whenever the token is
        // refreshed.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    // On failure, or when the result below is null, the callback only logs and
                    // leaves FcmToken unchanged.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    InstanceIdResult result = task.getResult();

                    if (result == null) {
                        Log.w(TAG, "Result is null");
                        return;
                    }
                    FcmToken.setToken(result.getToken());
                }
            });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases ActiveAndroid after the superclass call, undoing the initialize done in
        // onCreate.
        ActiveAndroid.dispose();
    }
}
