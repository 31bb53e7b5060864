// Stand-in for Google Play Services Analytics (com.google.android.gms.analytics.Tracker):
// keeps the screen name and writes each hit to the log only; nothing leaves the app.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public synchronized void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /** The hit's own values win over the tracker's values. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        Log.v("Analytics", "hit " + hit);
    }
}
