/*
 * Lazily builds one Piwik Tracker from the stored context, base URL and site id. The first
 * getTracker call creates it, and later calls return that same instance.
 */
package com.obnorio.application.service;

import android.content.Context;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;

public class AnalyticsTracker {
    private static final String TRACKER_NAME = "b";

    /**
     * Null until the first getTracker call, and from then on holds the single tracker this object
     * hands out.
     */
    private Tracker tracker;
    private Context context;
    private String baseUrl;
    private Integer siteId;

    public AnalyticsTracker(Context context, String baseUrl, Integer siteId) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.siteId = siteId;
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = Piwik.getInstance(context).newTracker(new TrackerConfig(baseUrl, siteId, TRACKER_NAME));
        }

        return tracker;
    }
}
