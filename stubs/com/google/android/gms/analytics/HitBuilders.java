/*
 * Stand-in for the analytics client (com.google.android.gms.analytics, not served; its service is
 * retired): the members this app calls. Hits are built from what the app set, queued, and handed
 * on to the log by dispatchLocalHits.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    static class Builder {
        /**
         * Keys are plain names like type and category here, unlike the library's Measurement
         * Protocol keys such as &t and &ec.
         */
        final Map<String, String> hit = new HashMap<String, String>();

        Builder(String type) {
            hit.put("type", type);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    /** A screen view. */
    public static class AppViewBuilder extends Builder {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends Builder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("value", String.valueOf(value));
            return this;
        }
    }
}
