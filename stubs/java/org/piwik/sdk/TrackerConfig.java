// Stand-in for the Piwik SDK's TrackerConfig, written for this project: where a tracker sends its hits, and for which site.
package org.piwik.sdk;

public class TrackerConfig {

    final String apiUrl;
    final int siteId;
    final String trackerName;

    /**
     * apiUrl is the tracking endpoint each hit is sent to, as in "http://127.0.0.1:8080/piwik.php".
     */
    public TrackerConfig(String apiUrl, int siteId, String trackerName) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.trackerName = trackerName;
    }
}
