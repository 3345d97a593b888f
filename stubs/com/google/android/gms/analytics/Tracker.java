/*
 * Stand-in for the analytics client (com.google.android.gms.analytics, not served; its service is
 * retired): the members this app calls. Hits are built from what the app set, queued, and handed
 * on to the log by dispatchLocalHits.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        // This stub uses a plain key here, unlike the library's &tid.
        fields.put("tracker", trackingId);
    }

    public void setAppName(String appName) {
        fields.put("app", appName);
    }

    /** The screen of the hits sent next; null for none. */
    public void setScreenName(String screenName) {
        if (screenName == null) {
            fields.remove("screen");
        } else {
            fields.put("screen", screenName);
        }
    }

    /** Sends a hit: the tracker's fields with the hit's own. */
    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        analytics.queue(all);
    }
}
