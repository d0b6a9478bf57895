/*
 * Logs a driver in by posting credentials and device details to a check-in service through
 * ServerController, then decodes the JSON reply when it comes back to onReceiveResult. The reply's
 * "update", "status" and "charge_status" fields select which LoginCallback method the view
 * receives. On an accepted payment state, the driver's profile is saved to AppPreferences, GCM
 * registration is started, and then either migration data or driver preferences are fetched before
 * the view is sent on. The call order is checkin, then the service, then onReceiveResult, then
 * handleLoginSuccess, and then migrateAndLogin or fetchDriverStatus.
 */
package com.solvovo.tappsista.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.solvovo.tappsista.activities.LoginActivity;
import com.solvovo.tappsista.easyMigration.MigrationContainerActivity;
import com.solvovo.tappsista.easyMigration.analytics.MigrationAnalytics;
import com.solvovo.tappsista.easyMigration.model.MigrationData;
import com.solvovo.tappsista.easyMigration.util.MigrationNavigator;
import com.solvovo.tappsista.easyMigration.remote.EasyServiceClient;
import com.solvovo.tappsista.preferences.DriverPreferencesTask;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.GCMRegistration;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.LoginCallback;
import com.solvovo.tappsista.utils.ParamKeys;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginController extends ResultReceiver {
    private static final String TAG = "LoginController";
    /**
     * Codes compared with the reply's "status" field. A status that has no case, such as 0,
     * produces no view callback.
     */
    public static final int STATUS_LOGOUT = -1;
    public static final int STATUS_ERROR_MESSAGE = -2;
    public static final int STATUS_LOGGED_IN = 1;
    public static final int STATUS_PAYMENT_DUE = 2;
    public static final int STATUS_PAYMENT_DUE_ALT = 3;
    public static final int STATUS_MIGRATION_REQUIRED = 4;
    public static final int STATUS_BLOCKED = 5;
    public static final int STATUS_PENDING_APPROVAL = 6;
    public static final int STATUS_SUSPENDED = 7;
    public static final int STATUS_ACCOUNT_CLOSED = 8;
    /**
     * Joins the statistics URL base and the driver key in handleLoginSuccess.
     */
    private static final String SEPARATOR = "/";
    private LoginActivity activity;
    /**
     * Rebuilt on each checkin call and read by startCheckinService.
     */
    private ArrayList<String> requestParams;
    private TappsistaApplication app;
    private LoginCallback loginView;
    private AppPreferences appPreferences;

    /**
     * loginView must also be a LoginActivity, or the cast throws. The no-argument Handler binds to
     * the constructing thread's Looper, so results are delivered on that thread.
     */
    public LoginController(LoginCallback loginView) {
        super(new Handler());
        activity = (LoginActivity) loginView;
        app = (TappsistaApplication) activity.getApplication();
        appPreferences = new AppPreferences(activity);
        this.loginView = loginView;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Only HTTP_OK and HTTP_ERROR trigger any action; every other result code is ignored.
        if (resultCode == ServerController.HTTP_OK) {
            JSONObject response;

            try {
                // Missing keys make getInt and getString throw JSONException, which leads to
                // onRetry. "status", "message" and "update" are required for every reply.
                response = new JSONObject(resultData.getString("in_data"));
                int status = response.getInt("status");
                String message = response.getString("message");
                String update = response.getString("update");

                // When "update" is "3", the update dialog is shown and status handling is skipped,
                // so "charge_status" is not read.
                if (update.equalsIgnoreCase("3")) {
                    loginView.showUpdateDialog(true);
                } else {
                    // Required for every status once "update" is not "3", including statuses that
                    // never use it. If it is absent, the reply goes to the onRetry path.
                    int chargeStatus = response.getInt("charge_status");
                    switch (status) {
                        case STATUS_ERROR_MESSAGE:
                            loginView.showMessage(message);
                            break;
                        case STATUS_LOGOUT:
                            loginView.showWrongLogin();
                            break;
                        case STATUS_LOGGED_IN:
                            // This case only stores the id in the separate preferences file. It
                            // does not call handleLoginSuccess.
                            saveDriverId(response.getInt("id"));
                            loginView.showMessageWithFlag(message, true);
                            break;
                        // Statuses 2 and 3 share the same rule. charge_status 1 or 3 logs in, 2
                        // shows the title, and any other value does nothing. An "update" of "2"
                        // makes the main screen show the update dialog.
                        case STATUS_PAYMENT_DUE:
                            if (chargeStatus == 1 || chargeStatus == 3) {
                                handleLoginSuccess(response, update.equalsIgnoreCase("2"));
                            } else if (chargeStatus == 2) {
                                loginView.showTitle(message);
                            }
                            break;
                        case STATUS_PAYMENT_DUE_ALT:
                            if (chargeStatus == 1 || chargeStatus == 3) {
                                handleLoginSuccess(response, update.equalsIgnoreCase("2"));
                            } else if (chargeStatus == 2) {
                                loginView.showTitle(message);
                            }
                            break;
                        // Statuses 4, 5 and 7 show the message with the flag set to false;
                        // statuses 6 and 8 show it as a title.
                        case STATUS_MIGRATION_REQUIRED:
                            loginView.showMessageWithFlag(message, false);
                            break;
                        case STATUS_BLOCKED:
                            loginView.showMessageWithFlag(message, false);
                            break;
                        case STATUS_PENDING_APPROVAL:
                            loginView.showTitle(message);
                            break;
                        case STATUS_SUSPENDED:
                            loginView.showMessageWithFlag(message, false);
                            break;
                        case STATUS_ACCOUNT_CLOSED:
                            loginView.showTitle(message);
                            break;
                    }
                }
            } catch (JSONException e) {
                loginView.onRetry();
                Log.e(TAG, "No fue posible convertir el JSON de respuesta");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode == ServerController.HTTP_ERROR) {
            loginView.onRetry();
        }
    }

    /**
     * Fetches migration data for the driver id and device key, and logs one login event however
     * the call ends. A successful reply with a body is stored and opens the migration screen. An
     * error status, an empty body or a failure falls back to fetchDriverStatus and logs the event
     * with null brand and overlap values.
     */
    private void migrateAndLogin(String driverId, boolean showUpdate) {
        String deviceKey = AppPreferences.getDeviceId(activity);

        EasyServiceClient.fetchMigrationData(driverId, deviceKey, new Callback<MigrationData>() {
            @Override
            public void onResponse(Call<MigrationData> call, Response<MigrationData> response) {
                MigrationData migrationData = response.body();

                if (response.isSuccessful() && migrationData != null) {
                    appPreferences.setMigrationData(migrationData);
                    MigrationAnalytics.trackLogin(deviceKey, migrationData.previousBrandId, migrationData.overlap);
                    openMigrationContainer();
                } else {
                    fetchDriverStatus(showUpdate);
                    MigrationAnalytics.trackLogin(deviceKey, null, null);
                }
            }

            @Override
            public void onFailure(Call<MigrationData> call, Throwable t) {
                fetchDriverStatus(showUpdate);
                MigrationAnalytics.trackLogin(deviceKey, null, null);
            }
        });
    }

    private void openMigrationContainer() {
        Intent intent = new Intent(activity, MigrationContainerActivity.class);
        activity.startActivity(intent);
        // finish() closes the login screen so that the migration container replaces it.
        activity.finish();
    }

    /**
     * Stores the available features before the main screen opens. It reads the driver key from
     * appPreferences, so handleLoginSuccess must save that key first.
     */
    private void fetchDriverStatus(boolean showUpdate) {
        DriverPreferencesTask driverPreferencesTask = new DriverPreferencesTask(new DriverPreferencesTask.PreferencesCallback() {
            @Override
            public void onPreferencesReceived(String jsonString) {
                appPreferences.setAvailableFeatures(jsonString);
                loginView.goToMain(showUpdate);
            }
        });
        BasicNameValuePair[] params = DriverPreferencesTask.buildParams(appPreferences.getDriverKey(), app.getVersionName(), "1");
        // goToMain is reached only through onPreferencesReceived, after the features are stored.
        driverPreferencesTask.execute(params);
    }

    /**
     * This writes to the separate "co.solvovo.tappsista" preferences file under "id". apply()
     * writes to disk asynchronously.
     */
    private void saveDriverId(int id) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("co.solvovo.tappsista", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("id", String.valueOf(id));
        edit.apply();
    }

    /**
     * Expects "cedula" and "password" in extras. Each parameter is a "key:value" string; for
     * example, version name 3.2 is sent as "v:a3.2". The server's reply arrives later in
     * onReceiveResult.
     */
    public void checkin(Bundle extras) {
        requestParams = new ArrayList<>();
        requestParams.add(ParamKeys.ExtraKeys.ID_NUMBER + ":" + extras.getString("cedula"));
        requestParams.add(ParamKeys.ExtraKeys.PASSWORD + ":" + extras.getString("password"));
        requestParams.add("v:a" + app.getVersionName());
        requestParams.add(ParamKeys.ProfileFormKeys.MANUFACTURER + ":" + Build.MANUFACTURER);
        requestParams.add(ParamKeys.ProfileFormKeys.MODEL + ":" + Build.MODEL);
        requestParams.add(ParamKeys.ProfileFormKeys.OS_VERSION + ":a" + Build.VERSION.SDK_INT);
        requestParams.add(ParamKeys.ExtraKeys.DEVICE_KEY + ":" + getDeviceKey());
        requestParams.add(ParamKeys.ExtraKeys.SENDER_ID + ":YOUR_GCM_SENDER_ID");
        requestParams.add("appid:" + AppUtils.getAndroidId(activity.getApplicationContext()));
        startCheckinService();
    }

    /**
     * If "st" starts with "1" and AppUtils finds an installed package, showError receives that
     * package name and the method returns before storing anything. Otherwise the profile is saved
     * and navigation begins. A missing required key throws, which ends the method early and leads
     * to the generic catch in onReceiveResult.
     */
    private void handleLoginSuccess(JSONObject response, boolean showUpdate) throws Exception {
        if (response.has("st") && (response.getString("st").equals("1") || response.getString("st").startsWith("1"))) {
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            String packageName = AppUtils.findInstalledDriverPackage(packageManager);
            if (packageName != null) {
                loginView.showError(packageName);
                return;
            }
        }
        // trim drops stray spaces; for example, first name "Ana" with an empty last name gives
        // "Ana " and is stored as "Ana".
        String fullName = response.getString("first_name") + " " + response.getString("last_name");
        String driverId = String.valueOf(response.getInt("id"));
        String driverKey = response.getString("driver_key");
        String message = response.getString("charge_message");

        // The id and driver key are stored before fetchDriverStatus, which reads the key back from
        // appPreferences.
        appPreferences.setId(driverId);
        appPreferences.setDriverKey(driverKey);
        appPreferences.setDriverEmail(driverId, response.getString("email"));
        appPreferences.setDriverName(driverId, fullName.trim());
        appPreferences.setDriverPhone(driverId, response.getString("phone_number"));
        if (response.has("daviplata_number")) {
            appPreferences.setDaviPlataNumber(response.getString("daviplata_number"));
        }
        if (response.has("transfer_number")) {
            appPreferences.setTransferAvalNumber(response.getString("transfer_number"));
        }
        appPreferences.setTimeIfNewDay((new Date()).getTime());
        appPreferences.setChargeMessage(message.toUpperCase());
        // For example, base "status" and key "abc" give "status/abc".
        String statisticsUrl = response.getString("driver_status_url") + SEPARATOR + driverKey;
        appPreferences.setStatisticsUrl(statisticsUrl);
        // Only the exact string "1" counts as a salesman.
        boolean isSalesman = response.getString("salesman").equals("1");
        appPreferences.setSalesman(isSalesman);
        // A missing "city" becomes 0. A missing "request_rides" becomes false, and only the value
        // 1 sets it to true.
        int cityId = (response.has("city")) ? response.getInt("city") : 0;
        appPreferences.updateDriverCityName(cityId);
        boolean requestRides = response.has("request_rides") && (response.getInt("request_rides") == 1);
        appPreferences.setRequestRidesConfiguration(requestRides);
        requestGcmRegistration(activity);

        if (MigrationNavigator.isMigrationEnabled()) {
            migrateAndLogin(driverId, showUpdate);
        } else {
            fetchDriverStatus(showUpdate);
        }

        // An absent or empty "taximeter" skips rate parsing. Otherwise the rates are parsed on
        // their own thread, which nothing waits for, so parsing may finish after the main screen
        // opens. Any parsing error is only printed.
        if (response.has("taximeter") && !response.getString("taximeter").equals("")) {
            final String taximeter = response.getString("taximeter");
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        TappsistaApplication.getRegion(activity).parseRates(appPreferences, taximeter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            t.start();
        }
    }

    private void startCheckinService() {
        Intent intent = new Intent(activity, ServerController.class);
        // ResultReceiver is Parcelable, so ServerController can send its result back to
        // onReceiveResult. Unlike RegisterController, no "methodCode" extra is added.
        intent.putExtra("receiver", this);
        intent.putExtra("uri", "https://api.rydo.example/api/v3/driver/drivers/checkin");
        intent.putExtra("http_verb", "POST");
        intent.putStringArrayListExtra("out_data", requestParams);
        activity.startService(intent);
    }

    /**
     * Starts the GCMRegistration service with the given context. handleLoginSuccess calls this
     * before it navigates.
     */
    public void requestGcmRegistration(Context context) {
        context.startService(new Intent(context, GCMRegistration.class));
        Log.i(TAG, "REQUEST GCM KEY");
    }

    private String getDeviceKey() {
        // The same device id is read directly in migrateAndLogin.
        return AppPreferences.getDeviceId(activity.getApplicationContext());
    }

}
