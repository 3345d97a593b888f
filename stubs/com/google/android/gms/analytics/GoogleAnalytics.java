/*
 * Stand-in for the analytics client (com.google.android.gms.analytics, not served; its service is
 * retired): the members this app calls. Hits are built from what the app set, queued, and handed
 * on to the log by dispatchLocalHits.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;
    private final Context context;
    private final List<Map<String, String>> pending = new ArrayList<Map<String, String>>();

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    /** A tracker configured by an XML resource: its string ga_trackingId. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "unreadable tracker configuration", e);
        }
        return newTracker(trackingId);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    synchronized void queue(Map<String, String> hit) {
        pending.add(hit);
        Log.i(TAG, "hit queued " + hit);
    }

    /** Hands the queued hits on, here to the log. */
    public synchronized void dispatchLocalHits() {
        // Hits only go to the log here; the library sends them to the Analytics service.
        for (Map<String, String> hit : pending) {
            Log.i(TAG, "hit dispatched " + hit);
        }
        pending.clear();
    }
}
