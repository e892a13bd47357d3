// Stand-in for the Piwik SDK's TrackHelper, written for this project: builds an event hit and hands it to a Tracker.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackHelper {

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    /**
     * A hit's query parameters, sent by with().
     */
    public abstract static class BaseEvent {

        final Map<String, String> parameters = new LinkedHashMap<>();

        public void with(Tracker tracker) {
            tracker.track(parameters);
        }
    }

    public static class EventBuilder extends BaseEvent {

        EventBuilder(String category, String action) {
            parameters.put("e_c", category);
            parameters.put("e_a", action);
        }

        public EventBuilder name(String name) {
            parameters.put("e_n", name);
            return this;
        }
    }
}
