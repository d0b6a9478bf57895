package com.solvovo.tappsista.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.ServerHelper;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Registers a device in the GCM service and send it to the API. In case of failure
 * will try again after some time.
 */
public class GCMRegistration extends IntentService {
    private static final String TAG = GCMRegistration.class.getSimpleName();
    private static final Boolean DEBUG = true;
    private static final String[] TOPICS = {"global"};
    /**
     * Both counters are static, so they are shared by every run in the process and never reset
     * here. The delays go 1, 2, 4, 8, 16 minutes, then stop after 5 retries.
     */
    private static long retryDelayMs = 60 * 1000; //1 minute in ms
    private static long retriesLeft = 5;

    public GCMRegistration(){
        super(TAG);
    }

    /**
     * A "gcm_key" extra means resend that token. Without it, a new token is fetched, sent and
     * subscribed to the topics.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (DEBUG) Log.d(TAG, "REGISTER REQUEST RECEIVED");
        // The heartbeat is started on every request, even when no driver is logged in.
        startService(new Intent(this, GCMHeartBeat.class));
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        String driverId = appPreferences.getDriverKey();
        // "No_login" and an empty key both mean logged out, and nothing is sent or retried.
        if (!driverId.equals("No_login") && !driverId.isEmpty()) {
            String gcmToken = intent.getStringExtra("gcm_key");
            if (gcmToken != null)
                sendTokenToServer(gcmToken, appPreferences.getDriverKey());
            else {
                try{
                    final InstanceID instanceID = InstanceID.getInstance(this);
                    final String senderID = "YOUR_GCM_SENDER_ID";
                    final String idToken = instanceID.getToken(senderID,
                            "GCM",
                            null);

                    if (DEBUG) Log.d(TAG, "TOKEN RETRIEVED");
                    // A null or empty token is turned into an exception so it takes the same retry
                    // path as a failed fetch.
                    if (idToken == null || idToken.isEmpty()) throw new Exception("NOT A VALID TOKEN IS RETRIEVED");

                    sendTokenToServer(idToken, appPreferences.getDriverKey());
                    // If subscribing throws, the catch schedules a retry with no key, so the next
                    // run fetches a new token.
                    subscribeToTopics(idToken);

                } catch (Exception e){
                    if (DEBUG) e.printStackTrace();
                    Crashlytics.logException(e);
                    // Passing null makes the retried run fetch a fresh token instead of resending
                    // one.
                    scheduleRetry(null); //retry will have no argument
                }
            }
        } else if (DEBUG) Log.d(TAG, "NOT LOGGED, STOP");

    }

    /**
     * @brief sends the gcm token to the driver and if successful flags the driver as registered
     * otherwise will trigger the scheduleRetry
     * @param idToken to send to the api
     * @param driverKey to identify which driver is sending the gcm token. If is not logged, will
     *                  stop
     */
    private void sendTokenToServer(String idToken, String driverKey) {
        // Only a response whose "status" equals 1 counts as success. That sets the flag and stores
        // the token; any other outcome retries with the same token.
        boolean success = false;
        if (!driverKey.equals("No_login") && !driverKey.isEmpty()) {
            if (DEBUG) Log.d(TAG, "SEND TOKEN TO THE API");
            // The version gets an "a" prefix, so "1.0" is sent as "a1.0".
            String appVersion = "a" +
                    TappsistaApplication.getInstance().getVersionName();
            List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("driver_key", driverKey));
            nameValuePairs.add(new BasicNameValuePair("gcm_key", idToken));
            nameValuePairs.add(new BasicNameValuePair("app_version", appVersion));
            JSONObject jsonObject = ServerHelper.postFormJson("https://api.ridehail.example/api/v3/driverapp/drivers/gcmupdate", nameValuePairs);

            // A null response becomes an empty object, so the status check below fails without a
            // null check.
            if (jsonObject == null) jsonObject = new JSONObject();
            if (DEBUG) Log.d(TAG, "API RESPONSE: " + jsonObject.toString());

            try {
                if(jsonObject.has("status") && jsonObject.getInt("status") == 1){
                    success = true;
                    AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putBoolean("sentTokenToServer", true)
                            .apply();
                    appPreferences.setGcmId(idToken);
                }
            }catch (JSONException e){
                if (DEBUG) e.printStackTrace();
            }

            if (!success) scheduleRetry(idToken);
        } else if (DEBUG) Log.d(TAG, "NOT LOGGED, STOP");
    }

    /**
     * @brief This should be called if getting a gcm_key failed or if sending it to the server failed
     * @param gcmKey to retry, if null will retry to get a new one instead
     */
    private void scheduleRetry(String gcmKey) {
        // Once retriesLeft reaches 0, nothing is scheduled and registration waits for a new
        // request.
        if (retriesLeft == 0) {
            if (DEBUG) Log.w(TAG, "STOP RETRIES TO REGISTER GCM :-(");
        }
        else
        {
            if (DEBUG) Log.d(TAG, "SCHEDULE RETRY IN: " +  retryDelayMs);
            long timeToRefresh = SystemClock.elapsedRealtime() + retryDelayMs;
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(getApplicationContext(), GCMRegistration.class);
            if (gcmKey != null) intent.putExtra("gcm_key", gcmKey);

            // Extras do not make PendingIntents distinct, so this matches any earlier retry intent
            // and its alarm replaces a pending retry.
            PendingIntent alarmIntent =
                    PendingIntent.getService(getApplicationContext(),0, intent,0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToRefresh, alarmIntent);
            // Doubling happens after scheduling, so the first retry waits 1 minute and the next
            // waits 2.
            retryDelayMs *= 2; //double the timeout
            retriesLeft--;
        }
    }

    /**
     * @brief Subscribes the token to all the topics.
     * @param idToken to subscribe for
     * @throws IOException if a subscription fails
     */
    private void subscribeToTopics(String idToken) throws IOException {
        GcmPubSub publisher = GcmPubSub.getInstance(this);
        // Topic paths are "/topics/" plus the name, e.g. "/topics/global".
        for (String topic : TOPICS) publisher.subscribe(idToken, "/topics/" + topic, null);
    }
}
