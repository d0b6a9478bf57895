/*
 * Keeps the driver's busy state, cached in AppPreferences as 1 or 2, in step with the server and
 * the screen. toggleAvailability flips the cached value through setBusyState, which posts it to
 * the server, updates the availability UI and stores it. Values coming from the server go through
 * parseAvailabilityBundle or applyAvailabilityJson, which only update the cache and UI. Requests
 * go out as an Intent to the ServerController service carrying "key:value" strings, and the
 * methods that pick a screen return its name, which is "list" after every state change.
 */
package com.solvovo.tappsista.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.invitations.BookingSilo;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.ServerResultReceiver;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles logic with the availability of the user.
 */
public class AvailabilityController {
    /**
     * Screen name returned by each state change.
     */
    private static final String LIST_MODE = "list";
    Activity activity;
    AppPreferences dataProvider;
    /**
     * Set only by the three-argument constructor; the two-argument one leaves it null, and
     * sendBusyRequest puts it in every request.
     */
    ServerResultReceiver receiver;

    /**
     * Used by the static postBusyStatus, which has no caller-supplied receiver; it only defers to
     * the base handling.
     */
    private static final ServerResultReceiver sharedReceiver = new ServerResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
        }
    };


    public AvailabilityController(Activity activity, AppPreferences dataProvider, ServerResultReceiver receiver) {
        this.activity = activity;
        this.dataProvider = dataProvider;
        this.receiver = receiver;
    }

    public AvailabilityController(Activity activity, AppPreferences appPreferences) {
        this.activity = activity;
        this.dataProvider = appPreferences;
    }

    /**
     * Toggles the busy state between 1 and 2 and returns the list screen name.
     */
    public String toggleAvailability() {
        // Disables the toggle button for 15 seconds, so repeated taps cannot send several toggles
        // within that window.
        ActivityUiHelper.setButtonEnabled(false, R.id.btnlibre, activity);

        //re-enable the button after 15 seconds
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run off the UI thread, so the view change is posted to it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityUiHelper.setButtonEnabled(true, R.id.btnlibre, activity);
                    }
                });
            }
        }, 15000);


        // Any cached value other than 2 is treated as 1 here, so a cached 0 toggles to 2.
        if(dataProvider.getCache().getStatus()==2) {
            setBusyState(1);
            // Moving to 1 refreshes the booking silo's empty state; moving to 2 hides the request
            // button instead.
            BookingSilo.getInstance(activity).refreshEmptyState();
        } else {
            setBusyState(2);
            ActivityUiHelper.updateRequestButton(activity, View.GONE, dataProvider.getStatusBooking());
        }
        return LIST_MODE;
    }

    /**
     * Sends the user's last selected busy status to the server.
     */
    public void sendBusyStatus() {
        // Only a cached 1 sends 1; every other value sends 2.
        if(dataProvider.getCache().getStatus()==1) {
            sendBusyRequest(1);
        } else {
            sendBusyRequest(2);
        }
    }

    /**
     * Parses the given bundle for busy status, then performs changes based on the status.
     */
    public String parseAvailabilityBundle(Bundle bundle, String fallbackMode) {
        // The server reply's body arrives as a JSON string under "in_data".
        String data = bundle.getString("in_data");

        try {
            return applyAvailabilityJson(new JSONObject(data), fallbackMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the JSON text fails to parse, leaving the mode unchanged.
        return fallbackMode;
    }

    public String applyAvailabilityJson(JSONObject inData, String fallbackMode) {
        try {
            int availability = inData.getInt("availability");
            // Acts only on a change and sends nothing back to the server. Example: cached 2 and
            // availability 1 gives applyBusyState(1), which hides the booking units, stores 1 and
            // returns "list"; equal values return fallbackMode untouched.
            if (dataProvider.getCache().getStatus() != availability) {
                fallbackMode = applyBusyState(availability);
                ActivityUiHelper.setAvailabilityUi(availability, activity);
            }
        } catch (JSONException e) {
            // A missing or non-integer "availability" key is logged and the fallback mode is
            // returned.
            Log.e("Availability", e.toString());
        }
        return fallbackMode;
    }


    /**
     * Changes the user availability to the value specified, and records it.
     */
    public String setBusyState(int state){
        // The request goes out first, then the UI is updated, and applyBusyState writes the cached
        // value last.
        sendBusyRequest(state);
        ActivityUiHelper.setAvailabilityUi(state, activity);
        return applyBusyState(state);
    }

    public String applyBusyState(int state) {
        // Only 2 is stored as 2; any other state, such as 0 or 3, shows the list screen and is
        // stored as 1.
        if (state == 2) {
            dataProvider.getCache().setStatus(2);
        } else {
            showScreen("list", activity, dataProvider);
            dataProvider.getCache().setStatus(1);
        }
        return LIST_MODE;
    }

    /**
     * Sends a request to the server with the user availability
     */
    private void sendBusyRequest(int status){
        // Each entry is a "key:value" string, so state 2 gives "busy:2".
        ArrayList<String> dataToSend = new ArrayList<>();
        dataToSend.add("busy:" + status);
        dataToSend.add("v:a4.9.45");
        dataToSend.add("driver_key:" + dataProvider.getDriverKey());

        Intent intent = new Intent(activity, ServerController.class);
        intent.putExtra("receiver", receiver);

        intent.putExtra("uri", "https://api.rides.example/api/v3/driverapp/drivers/busy");
        intent.putExtra("http_verb", "POST");
        intent.putStringArrayListExtra("out_data", dataToSend);

        // Runs the POST in the ServerController service; the reply goes to receiver.
        activity.startService(intent);
    }

    /**
     * Static variant for callers without a controller: it reads the driver key from an
     * application-context AppPreferences and sends no version entry.
     */
    public static void postBusyStatus(Context context, int state) {
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());

        ArrayList<String> dataToSend = new ArrayList<>();
        dataToSend.add("busy:" + state);
        dataToSend.add("driver_key:" + appPreferences.getDriverKey());

        Intent intent = new Intent(context, ServerController.class);
        intent.putExtra("receiver", sharedReceiver);

        intent.putExtra("uri", "https://api.rides.example/api/v3/driverapp/drivers/busy");
        intent.putExtra("http_verb", "POST");
        intent.putStringArrayListExtra("out_data", dataToSend);

        context.startService(intent);
    }


    /**
     * Shows the booking list or the booking units, depending on the given screen name.
     */
    public static String showScreen(String screenName, Activity activity, AppPreferences dataProvider) {
        // Any name other than "list" shows the booking units, and the name is returned unchanged.
        if(screenName.equals("list")){
            ActivityUiHelper.hideBookingUnits(activity);
        }
        else{
            ActivityUiHelper.showBookingUnits(activity, dataProvider);
        }

        return screenName;
    }
}
