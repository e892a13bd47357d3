// Stand-in for the Piwik SDK's Piwik, written for this project: makes trackers.
package org.piwik.sdk;

import android.content.Context;

public class Piwik {

    private static final Piwik INSTANCE = new Piwik();

    private Piwik() {
    }

    /**
     * Trackers here keep nothing on the device, so the context is not needed.
     */
    public static Piwik getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(config);
    }
}
