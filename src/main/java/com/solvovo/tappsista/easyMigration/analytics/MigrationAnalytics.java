/*
 * Keeps a small rolling log of migration events. The public track methods build an event line, and
 * track stamps it with the current milliseconds, appends it, keeps the newest MAX_EVENTS lines and
 * writes them back. initialize must run once before any event is stored; until then events reach
 * only the system log.
 */
package com.solvovo.tappsista.easyMigration.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Records the migration events on the device: each one is logged and the last MAX_EVENTS are kept,
 * one per line, under "events" in the "migration_analytics" preferences file.
 */
public class MigrationAnalytics {
    private static final String TAG = "MigrationAnalytics";
    public static final String PREFERENCES_NAME = "migration_analytics";
    public static final String KEY_EVENTS = "events";
    private static final int MAX_EVENTS = 50;

    /**
     * Null until initialize runs; events are then only logged.
     */
    private static SharedPreferences preferences;

    public static void initialize(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void trackAppOpen(String deviceId, String previousBrandId, Boolean overlap) {
        track("app_open device_id=" + deviceId + " previous_brand_id=" + previousBrandId + " overlap=" + overlap);
    }

    public static void trackLogin(String deviceId, String previousBrandId, Boolean overlap) {
        track("login device_id=" + deviceId + " previous_brand_id=" + previousBrandId + " overlap=" + overlap);
    }

    public static void trackRecoverPasswordSelected() {
        track("recover_password_selected");
    }

    public static void trackHelpSelected() {
        track("help_selected");
    }

    /**
     * Synchronized so two events cannot read the same stored text and each write back without the
     * other's line.
     */
    private static synchronized void track(String event) {
        String line = System.currentTimeMillis() + " " + event;
        Log.i(TAG, line);
        if (preferences == null) {
            return;
        }
        String events = preferences.getString(KEY_EVENTS, "");
        // For example 50 stored lines plus the new one make 51, so the loop starts at index 1 and
        // keeps the newest 50.
        String[] lines = (events.isEmpty() ? line : events + "\n" + line).split("\n");
        StringBuilder kept = new StringBuilder();
        for (int i = Math.max(0, lines.length - MAX_EVENTS); i < lines.length; i++) {
            kept.append(kept.length() == 0 ? "" : "\n").append(lines[i]);
        }
        // apply writes the file in the background, but the next getString already sees the new
        // value.
        preferences.edit().putString(KEY_EVENTS, kept.toString()).apply();
    }
}
