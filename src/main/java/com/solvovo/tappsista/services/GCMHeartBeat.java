/*
 * Keeps the GCM connection alive by sending two heartbeat broadcasts on each run and then arming
 * an alarm that starts this service again. Each run therefore schedules the next one, a
 * self-repeating loop that begins when another component first starts the service, as
 * GCMRegistration does on every registration request.
 */
package com.solvovo.tappsista.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * This is a quick implementation just to keep alive the Google Cloud Messaging connection
 * by periodically sending heartbeat broadcasts.
 */
public class GCMHeartBeat extends IntentService {
    private static final String TAG = GCMHeartBeat.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * 300000 ms is five minutes on the elapsed-realtime clock.
     */
    private static final int INTERVAL_MS = 300000;

    protected  android.content.Context context;
    protected  android.content.Intent gtalkHeartbeatIntent;
    protected  android.content.Intent mcsHeartbeatIntent;

    public GCMHeartBeat() {
        super(TAG);
        // The context fields point at the service itself, so the broadcasts and system-service
        // lookups go through this instance.
        this.context = this;
        gtalkHeartbeatIntent = new android.content.Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        mcsHeartbeatIntent = new android.content.Intent("com.google.android.intent.action.MCS_HEARTBEAT");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "SENDING HEART BEAT TO KEEP GCM ALIVE");
        context.sendBroadcast(gtalkHeartbeatIntent);
        context.sendBroadcast(mcsHeartbeatIntent);
        Log.d(TAG, "SCHEDULE HEART BEAT IN: " +  INTERVAL_MS);
        // elapsedRealtime keeps counting during deep sleep, and ELAPSED_REALTIME_WAKEUP wakes the
        // device when the alarm fires.
        long timeToRefresh = SystemClock.elapsedRealtime() + INTERVAL_MS;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
        Context theContext = context.getApplicationContext();
        PendingIntent alarmIntent =
                PendingIntent.getService(theContext,0,new android.content.Intent(theContext,GCMHeartBeat.class),0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToRefresh, alarmIntent);
    }
}
