/*
 * Runs a foreground taximeter for one trip. start() passes the tariff by intent, and the service
 * then counts units up from INITIAL_UNITS: one per distanceIncrement meters covered between
 * accurate location fixes, and one per timeIncrement milliseconds that pass without a distance
 * unit. Metering happens only when the city is exactly CITY_BOGOTA. stop() sends a local
 * broadcast; the live service answers it by freezing location and timer, building a TripCostReport
 * with costs and fix-accuracy statistics, uploading it in the background and stopping itself. The
 * timer and location callbacks both change units and pendingDistance.
 */
package com.solvovo.tappsista.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.models.booking.TripCostReport;
import com.solvovo.tappsista.utils.OkHttpHelper;
import com.solvovo.tappsista.utils.Statistics;

import java.io.IOException;
import java.util.ArrayList;

public class TaximeterService extends Service {

    /**
     * Local-broadcast action; it reaches the receiver only while the service is alive, between
     * onCreate and onDestroy.
     */
    private static final String ACTION_STOP = "TaximeterService.STOP_ACTION";
    private static final String EXTRA_DISTANCE_INCREMENT = "distanceIncrement";
    private static final String EXTRA_TIME_INCREMENT = "timeIncrement";
    private static final String EXTRA_UNIT_COST = "unitCost";
    private static final String EXTRA_DRIVER_KEY = "driverKey";
    private static final String EXTRA_BOOKING_KEY = "bookingKey";
    private static final String EXTRA_CHARGED_UNITS = "chargedUnits";
    private static final String EXTRA_BASE_COST = "baseCost";
    private static final String EXTRA_RECHARGES = "recharges";
    private static final String EXTRA_CITY = "city";
    public static final String CITY_BOGOTA = "Bogotá";
    //Constants
    private static final int NOTIFICATION_ID = 1;
    /**
     * Trip units start at this value.
     */
    private static final int INITIAL_UNITS = 25;
    /**
     * Meters a fix must lie from the anchor location before its distance counts.
     */
    private static final int MIN_DISTANCE = 30;
    /**
     * Requested milliseconds between location updates.
     */
    private static final int LOCATION_INTERVAL = 1000;
    /**
     * Largest accepted fix accuracy radius in meters; worse fixes only feed the accuracy
     * statistics.
     */
    private static final int MAX_ACCURACY = 25;
    private int distanceIncrement;
    private int timeIncrement;
    private int unitCost;
    private boolean taximeterEnabled;
    /**
     * Meters covered since the last unit; a time unit clears it.
     */
    private int pendingDistance;
    private long startTime;
    private int totalDistance;
    /**
     * Trip units so far, the basis of the estimated cost.
     */
    private int units;
    /**
     * Guards startTimer so that only one time tick is pending at a time.
     */
    private boolean timerRunning;
    /**
     * Accuracy of every fix received, accepted or not, for the report's error statistics.
     */
    private ArrayList<Double> accuracies;
    private Handler handler;
    private GoogleApiClient googleApiClient;
    /**
     * Anchor that distances are measured from; it moves only when a fix counts.
     */
    private Location lastLocation;
    private Runnable timeIncrementRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before onTimeIncrement so that its call to startTimer can post the next
            // tick.
            timerRunning = false;
            onTimeIncrement();
        }
    };
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            // The last known location, which may be null or old, becomes the first anchor; if it
            // is null, the first accurate fix does.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(LOCATION_INTERVAL);
            mLocationRequest.setFastestInterval(0L);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, locationListener);
        }

        @Override
        public void onConnectionSuspended(int i) {
        }
    };
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }
    };
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            accuracies.add((double) location.getAccuracy());
            // Fixes without an accuracy, or with a radius over 25 m, are not used for distance.
            if (location.hasAccuracy() && location.getAccuracy() <= MAX_ACCURACY) {
                if (lastLocation == null) {
                    lastLocation = location;
                } else {
                    updateDistance(location);
                }
            }
        }
    };
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_STOP)) {
                String driverKey = intent.getStringExtra(EXTRA_DRIVER_KEY);
                String bookingKey = intent.getStringExtra(EXTRA_BOOKING_KEY);
                int chargedUnits = intent.getIntExtra(EXTRA_CHARGED_UNITS, 0);
                float baseCost = intent.getFloatExtra(EXTRA_BASE_COST, 0.0f);
                float recharges = intent.getFloatExtra(EXTRA_RECHARGES, 0.0f);
                // Location and timer stop before the report is built, so units and distance are
                // final.
                disconnectLocationClient();
                stopTimer();
                TripCostReport taximeterBooking = buildReport(driverKey, bookingKey, chargedUnits, baseCost, recharges);
                // On its own executor, so that waits between attempts hold up no other task.
                new BookingUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taximeterBooking);
                // stopSelf leads to onDestroy, which unregisters this receiver, so later stop
                // broadcasts are not received.
                stopSelf();
            }
        }
    };

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start() and stop().
        return null;
    }

    @Override
    public void onCreate() {
        // Trip duration is measured from here on the elapsed-realtime clock, which keeps counting
        // through deep sleep.
        startTime = SystemClock.elapsedRealtime();
        totalDistance = 0;
        pendingDistance = 0;
        units = INITIAL_UNITS;
        accuracies = new ArrayList<>();
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        distanceIncrement = intent.getIntExtra(EXTRA_DISTANCE_INCREMENT, 0);
        timeIncrement = intent.getIntExtra(EXTRA_TIME_INCREMENT, 0);
        unitCost = intent.getIntExtra(EXTRA_UNIT_COST, 0);
        // Any other city, or a null one, leaves the meter off: no location, no timer, and the
        // report shows zero estimated units and cost.
        taximeterEnabled = CITY_BOGOTA.equals(intent.getStringExtra(EXTRA_CITY));
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_message))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .build();
        // Foreground state with an ongoing notification keeps the meter running while the app is
        // in the background; tapping the notification reopens MainActivity.
        startForeground(NOTIFICATION_ID, notification);
        // A zero increment turns off that half of the meter.
        if (taximeterEnabled && distanceIncrement != 0) {
            connectLocationClient();
        }
        if (taximeterEnabled && timeIncrement != 0) {
            startTimer();
        }
        // If the process is killed, the system restarts the service with the same intent; onCreate
        // then resets units, distance and start time.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        stopForeground(true);
        super.onDestroy();
    }

    private void startTimer() {
        if (handler == null) {
            handler = new Handler();
        }
        // A zero time increment runs no timer, also when a distance increment restarts it.
        if (!timerRunning && timeIncrement != 0) {
            timerRunning = true;
            handler.postDelayed(timeIncrementRunnable, timeIncrement);
        }
    }

    /**
     * Each time tick adds one unit, drops the pending meters and schedules the next tick. Example:
     * with timeIncrement 45000 and the car standing still, a unit is added every 45 s.
     */
    private void onTimeIncrement() {
        Log.d("TAXIMETER", "TIME INCREMENT");
        pendingDistance = 0;
        units++;
        startTimer();
    }

    private void stopTimer() {
        timerRunning = false;
        // removeMessages(0) also matches runnables posted with postDelayed, since their messages
        // carry what 0, so the pending tick is dropped.
        if (handler != null) {
            handler.removeMessages(0);
        }
    }

    private void connectLocationClient() {
        // Built and connected once per service; onConnected then requests the updates.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener).addApi(LocationServices.API).build();
            googleApiClient.connect();
        }
    }

    private void onDistanceIncrement() {
        Log.d("TAXIMETER", "DISTANCE INCREMENT");
        if (distanceIncrement != 0) {
            // pendingDistance / distanceIncrement is integer division, so the count is already
            // rounded down and the remainder carries over. Example: 250 m pending with a 100 m
            // increment adds 2 units and leaves 50 m.
            int increments = Math.round(pendingDistance / distanceIncrement);
            units += increments;
            pendingDistance -= increments * distanceIncrement;
            // Because the timer restarts after each distance unit, a time unit comes only after a
            // full timeIncrement with no distance unit.
            stopTimer();
            startTimer();
        }
    }

    private void disconnectLocationClient() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    /**
     * newLocation is the newly received fix. lastLocation is the anchor it is measured from.
     */
    private void updateDistance(Location newLocation) {
        // The logged values are the totals before this fix is counted.
        Log.d("TAXIMETER", "DISTANCE: " + totalDistance + " UNITS: " + units);
        float[] results = new float[3];
        Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
                newLocation.getLatitude(), newLocation.getLongitude(), results);
        // A fix 30 m or less from the anchor is ignored and the anchor stays put, so slow drift
        // counts only once it reaches more than 30 m from the anchor. Example: fixes 20 m and then
        // 45 m from the anchor add nothing, then 45 m.
        if (results.length > 0 && results[0] > MIN_DISTANCE) {
            int distance = Math.round(results[0]);
            pendingDistance += distance;
            // The check includes this fix. With a 100 m increment, 80 m pending plus a 45 m fix
            // gives 125 m, which is one unit and leaves 25 m.
            if (pendingDistance >= distanceIncrement) {
                onDistanceIncrement();
            }
            // totalDistance counts every accepted meter, whether or not it has made a unit yet.
            totalDistance += distance;
            lastLocation = newLocation;
        }
    }

    /**
     * The estimated cost uses the meter's units and the charged cost uses the driver's
     * chargedUnits when nonzero. Each is the base cost or the unit price, whichever covers more
     * units, plus recharges.
     */
    private TripCostReport buildReport(String driverKey, String bookingKey, int chargedUnits, float baseCost,
                                       float recharges) {
        TripCostReport taximeterBooking;
        long currentTime = SystemClock.elapsedRealtime();
        // Float division rounded to whole units. Example: baseCost 4100 and unitCost 82 give 50
        // base units, so 60 metered units cost 4920 plus recharges, while 40 cost 4100 plus
        // recharges. A unitCost of 0 gives infinity or NaN here, which Math.round turns into
        // Integer.MAX_VALUE or 0.
        int baseUnits = Math.round(baseCost / unitCost);
        float tappsistaCost;
        if (taximeterEnabled) {
            if (units > baseUnits) {
                tappsistaCost = units * unitCost + recharges;
            } else {
                tappsistaCost = baseCost + recharges;
            }
        } else {
            // With the meter off, the reported units are reset to 0.
            units = 0;
            tappsistaCost = 0.0f;
        }
        float cost = tappsistaCost;
        // A chargedUnits of 0 means none were given, so the charged cost equals the estimate.
        if (chargedUnits != 0) {
            if (chargedUnits > baseUnits) {
                cost = unitCost * chargedUnits + recharges;
            } else {
                cost = baseCost + recharges;
            }
        }
        taximeterBooking = new TripCostReport();
        taximeterBooking.setDriverKey(driverKey);
        taximeterBooking.setBookingKey(bookingKey);
        taximeterBooking.setChargedCost(cost);
        taximeterBooking.setEstimatedUnits(units);
        taximeterBooking.setEstimatedCost(tappsistaCost);
        taximeterBooking.setChargedUnits(chargedUnits);
        taximeterBooking.setDistance(totalDistance);
        // Long division turns elapsed milliseconds into whole seconds; the multiply, round and
        // divide by 100 keep that value. Example: 125700 ms gives 125.
        taximeterBooking.setDuration(Math.round((currentTime - startTime) / 1000L * 100L) / 100);
        taximeterBooking.setAverageError(Statistics.mean(accuracies));
        taximeterBooking.setStdDeviationError(Statistics.standardDeviation(accuracies));
        taximeterBooking.setMedianError(Statistics.median(accuracies));
        return taximeterBooking;
    }

    /**
     * The values take effect only through onStartCommand; timeIncrement is used as milliseconds
     * and distanceIncrement as meters.
     */
    public static void start(Context context, int distanceIncrement, int timeIncrement, int unitCost, String city) {
        Intent serviceIntent = new Intent(context, TaximeterService.class);
        serviceIntent.putExtra(EXTRA_DISTANCE_INCREMENT, distanceIncrement);
        serviceIntent.putExtra(EXTRA_TIME_INCREMENT, timeIncrement);
        serviceIntent.putExtra(EXTRA_UNIT_COST, unitCost);
        serviceIntent.putExtra(EXTRA_CITY, city);
        context.startService(serviceIntent);
    }

    /**
     * Nothing happens if the service is not running, since the broadcast is local and the receiver
     * is registered only while the service lives.
     */
    public static void stop(Context context, String driverKey, String bookingKey, int chargedUnits,
                            float baseCost, float recharges) {
        Intent serviceIntent = new Intent(ACTION_STOP);
        serviceIntent.putExtra(EXTRA_DRIVER_KEY, driverKey);
        serviceIntent.putExtra(EXTRA_BOOKING_KEY, bookingKey);
        serviceIntent.putExtra(EXTRA_CHARGED_UNITS, chargedUnits);
        serviceIntent.putExtra(EXTRA_BASE_COST, baseCost);
        serviceIntent.putExtra(EXTRA_RECHARGES, recharges);
        LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
    }

    private class BookingUploadTask extends AsyncTask<TripCostReport, Void, Void> {

        @Override
        protected Void doInBackground(TripCostReport... params) {
            TripCostReport taximeterBooking = params[0];
            // Field names go out in lower case with underscores, nulls are written, and NaN or
            // infinite floats are written instead of making Gson throw.
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).serializeNulls().serializeSpecialFloatingPointValues().create();
            OkHttpHelper mHttpHelper = new OkHttpHelper();
            // A network error is tried again, up to 5 attempts 2, 4, 8 and 16 s apart, so the
            // report is not lost to a short outage.
            for (int attempt = 1; attempt <= 5; attempt++) {
                try {
                    // Only IOException leads to another attempt; the first element of the helper's
                    // result is logged, and any response ends the loop.
                    Log.d("TAXIMETER_REQUEST", String.valueOf(mHttpHelper.postJson("https://api.taxiapp.example/api/v3/driverapp" + "/bookings/taximeter", gson.toJson(taximeterBooking)).first));
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (attempt < 5) {
                        SystemClock.sleep(1000L << attempt);
                    }
                }
            }
            return null;
        }
    }
}
