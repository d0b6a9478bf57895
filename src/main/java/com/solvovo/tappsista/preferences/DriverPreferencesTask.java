/*
 * Fetches a driver's preferences JSON off the main thread and hands the text to a callback on the
 * main thread. The first parameter's value is placed in the URL path, and all parameters are
 * passed to ServerController.fetch. A failed fetch is logged and reported to the callback as an
 * empty JSON array.
 */
package com.solvovo.tappsista.preferences;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.solvovo.tappsista.controllers.ServerController;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;

public class DriverPreferencesTask extends AsyncTask<BasicNameValuePair, Void, String> {

    public class PreferenceKeys {
        public static final String SUPERSTAR_KEY = "tappsista_superstar";
        public static final String KEY_ACCEPT_BOOKINGS_AUTOMATICALLY = "accept_bookings_automatically";
    }

    public class PreferenceItem implements Serializable {
        @SerializedName("id")
        private long id;
        @SerializedName("name")
        private String name;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static final String TAG = DriverPreferencesTask.class.getSimpleName();
    private PreferencesCallback callback;
    private final String url = "https://api.driver-app.example/api/v3/app/drivers/%s/preferences";

    public DriverPreferencesTask(PreferencesCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(BasicNameValuePair... params) {
        String json = null;
        try {
            // With no parameters, params[0] throws and the catch yields null; buildParams puts
            // driver_key first, so the driver key lands in the path.
            json = ServerController.fetch(String.format(url, params[0].getValue()), Arrays.asList(params));
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: ", new Throwable("Error getting json " + e.getMessage()));
        }
        return json;
    }

    @Override
    protected void onPostExecute(String jsonResponse) {
        // A null result, from a caught error or from fetch itself, becomes "[]", so the callback
        // never receives null.
        if (jsonResponse == null) {
            jsonResponse = "[]";
        }

        callback.onPreferencesReceived(jsonResponse);
    }

    public interface PreferencesCallback {
        void onPreferencesReceived(String json);
    }

    /**
     * Order matters: driver_key must stay first, because doInBackground takes the path value from
     * params[0].
     */
    public static BasicNameValuePair[] buildParams(String driverKey, String appVersion, String appType) {
        return new BasicNameValuePair[]{
                new BasicNameValuePair("driver_key", driverKey),
                new BasicNameValuePair("app_version", appVersion),
                new BasicNameValuePair("app_type", appType)
        };
    }
}
