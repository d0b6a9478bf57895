/*
 * Receives GCM messages and turns those carrying an "action" key into in-app pushes. "a" goes to
 * the booking handler and "b" to the chat handler. Each handler builds a JSON payload, brings
 * MainActivity forward with an explicit intent, and passes AppUtils.showMessage a "&&"-joined
 * string. That string opens with a type code, then holds the JSON, the local receive time and the
 * sender. Topic messages, and messages without an action, are dropped.
 */
package com.solvovo.tappsista.services;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.TappsistaApplication;
import com.solvovo.tappsista.utils.UniqueStringSet;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMService extends GcmListenerService {
    private static final String TAG = GCMService.class.getSimpleName();
    private static final boolean DEBUG = true;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "FROM: " + from);
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else if (data.containsKey("action")) {
            String command = data.getString("action");
            // getString yields null when "action" maps to null or to a value that is not a string.
            if (command == null) Log.d(TAG, "NOT COMMAND FOUND");
            else{
                // the "action" value picks the handler method to invoke
                switch (command) {
                    case "a":
                        handleBookingPush(data, from);
                        break;
                    case "b":
                        handleChatPush(data, from);
                        break;
                    default:
                        Log.d(TAG, "BAD COMMAND");
                        break;
                }
            }
        }
    }

    // booking push, invoked from onMessageReceived for the action "a"
    public void handleBookingPush(Bundle data, String from) {
        JSONObject dataJson = new JSONObject();
        try {
            // The JSON carries push_type 1, while the string sent to the main screen is prefixed
            // "11".
            dataJson.put("push_type", 1);
            dataJson.put("booking_id", data.getString("key"));
            dataJson.put("lat", data.getString("latitude"));
            dataJson.put("lon", data.getString("longitude"));
            dataJson.put("approx_address", data.getString("approx_address"));
            dataJson.put("sender_id", from);

            // The time of day is formatted in the device's default locale, for example "10:15:00
            // AM".
            String receiveTime = DateFormat.getTimeInstance().format(new Date());

            AppPreferences appPreferences = ((TappsistaApplication) getApplication()).getDataProvider();

            // All three checks must pass, the cached status being exactly 1. Otherwise the push is
            // dropped without any log.
            if (appPreferences.isRegistered() &&
                    appPreferences.isDriverLoggedIn() &&
                    appPreferences.getCache().getStatus() == 1) {

                // Duplicate checks use the booking key, the same "key" sent as booking_id.
                String booking = data.getString("key");

                //Condition to avoid duplicated push
                if (!MainActivity.bookingList.contains(booking) &&
                        !UniqueStringSet.getInstance().contains(booking)) {

                    // The explicit component makes the custom action string need no intent-filter
                    // match. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                    // service context.
                    Intent activityIntent = new Intent("intent.my.action");
                    String mainActivityPath = MainActivity.class.getName();
                    activityIntent.setComponent(new ComponentName(getPackageName(), mainActivityPath));
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(activityIntent);

                    // Example: "11&&{"push_type":1,"booking_id":"77",...}&&10:15:00 AM&&12345".
                    String pushToMain = "11" + "&&" + dataJson.toString() + "&&" + receiveTime + "&&" + from;
                    AppUtils.showMessage(getApplicationContext(), pushToMain);
                }
            }
        } catch (JSONException e) {
            // A JSON error before startActivity drops the whole push, so neither the activity nor
            // the message is shown.
            e.printStackTrace();
        }
    }

    // chat push, invoked from onMessageReceived for the action "b"
    public void handleChatPush(Bundle data, String from) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("push_type", 13);
            // An "id" of "42" adds a fifth field, giving "...&&sender&&42". Without an id the
            // string ends at the sender.
            String id = data.containsKey("id") ? "&&" + data.getString("id") : "";
            // org.json's put with a null value removes the key, so a missing "text" or "image" is
            // left out of the payload.
            dataJson.put("text", data.getString("text"));
            dataJson.put("image", data.getString("image"));
            String receiveTime = DateFormat.getTimeInstance().format(new Date());

            Intent activityIntent = new Intent("intent.my.action");
            String mainActivityPath = MainActivity.class.getName();
            activityIntent.setComponent(new ComponentName(getPackageName(), mainActivityPath));
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(activityIntent);

            String pushToMain = "2" + "&&" + dataJson.toString() + "&&" + receiveTime + "&&" + from + id;
            AppUtils.showMessage(getApplicationContext(), pushToMain);

        } catch (JSONException e) {
            // As with bookings, a JSON error here skips both the activity start and the message.
            e.printStackTrace();
        }
    }
}
