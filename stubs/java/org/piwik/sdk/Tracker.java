// Stand-in for the Piwik SDK's Tracker, written for this project: sends each hit as an HTTP GET to the configured URL.
package org.piwik.sdk;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hits go one at a time on a background thread; a hit that fails is logged and dropped.
 */
public class Tracker {

    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "piwik-sender");
        thread.setDaemon(true);
        return thread;
    });

    private final TrackerConfig config;

    Tracker(TrackerConfig config) {
        this.config = config;
    }

    /**
     * Sends one hit for the configured site, with the given query parameters (null values are
     * left out).
     */
    public void track(Map<String, String> parameters) {
        StringBuilder url = new StringBuilder(config.apiUrl)
                .append(config.apiUrl.contains("?") ? '&' : '?')
                .append("idsite=").append(config.siteId).append("&rec=1");
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (parameter.getValue() != null) {
                url.append('&').append(parameter.getKey()).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
            }
        }
        String hit = url.toString();
        SENDER.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(hit).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException | RuntimeException e) {
                Log.w(config.trackerName, "hit not sent: " + hit, e);
            }
        });
    }
}
