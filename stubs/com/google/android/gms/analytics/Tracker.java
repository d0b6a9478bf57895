// Stand-in for Google Analytics' Tracker: hits go to the log (no network). b(boolean), a switch that the app turns on when it makes a tracker, changes nothing here.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** A tracker switch (enableAutoActivityTracking); the stand-in has nothing to switch. */
    public void b(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        if (screenName != null) {
            sent.put("&cd", screenName);
        }
        Log.d(GoogleAnalytics.TAG, trackingId + " hit " + sent);
    }
}
