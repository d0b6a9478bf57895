/*
 * Registers a new driver account by posting form fields to a register endpoint through
 * ServerController and handling the reply in onReceiveResult. submitRegistration first keeps a
 * copy of the form in the static pendingRegistration, then starts the service with
 * METHOD_CODE_REGISTER, so the reply can be matched to the register handler. onReceiveResult
 * routes a reply by its "methodCode" extra, either to the raw city list callback or to
 * handleRegisterResponse. handleRegisterResponse reads the "status" field and chooses the
 * ServiceCallback method to call.
 */
package com.solvovo.tappsista.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.activities.RegisterActivity;
import com.solvovo.tappsista.activities.UserRegistration;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.ParamKeys;
import com.solvovo.tappsista.utils.ServiceCallback;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(9)
public class RegisterController extends ResultReceiver {
    public static final int METHOD_CODE_CHECK_DRIVER = 91;
    public static final int METHOD_CODE_SUBMIT_REGISTRATION = 92;
    public static final int METHOD_CODE_UPLOAD_PHOTO = 93;
    private static final String TAG = "RegisterController";
    /**
     * Status values in the register reply. Status 3 and any unlisted value return without a
     * callback.
     */
    private static final int STATUS_REGISTERED = 1;
    private static final int STATUS_TUTORIAL = 2;
    private static final int STATUS_UPGRADE_REQUIRED = 4;
    private static final int STATUS_PARAM_ERROR = 5;
    private static final int METHOD_CODE_CITIES = 20;
    private static final int METHOD_CODE_REGISTER = 21;
    /**
     * Built from a character array when the class loads, and appended to the service base URL in
     * submitRegistration.
     */
    public static String registerPath = new String(new char[]{'d', 'r', 'i', 'v', 'e', 'r', 's', '/', 'r', 'e', 'g', 'i', 's', 't', 'e', 'r'});
    /**
     * Static, so it is shared by every instance and replaced on each submitRegistration call.
     * onRegistered receives whatever copy was stored last.
     */
    private static UserRegistration pendingRegistration;
    private RegisterActivity activity;
    private ServiceCallback registerView;

    /**
     * With this constructor, activity and registerView stay null, so onReceiveResult and
     * submitRegistration need the other constructor.
     */
    public RegisterController(Handler handler) {
        super(handler);

    }

    /**
     * registerView must also be a RegisterActivity, or the cast throws ClassCastException.
     */
    public RegisterController(ServiceCallback registerView) {
        super(new Handler());
        activity = (RegisterActivity) registerView;
        this.registerView = registerView;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        int methodId;
        String data;

        // A 200 result with no "in_data" and a 500 result both report a connection error.
        // Other result codes and unknown method codes are ignored.
        switch (resultCode) {
            case ServerController.HTTP_OK:
                // getInt returns 0 when "methodCode" is absent, which matches no case.
                methodId = resultData.getInt("methodCode");
                data = resultData.getString("in_data");
                if (data != null) {
                    switch (methodId) {
                        case METHOD_CODE_CITIES:
                            // The city list reply is handed to the view as raw text, without
                            // parsing.
                            registerView.onCitiesReceived(data);
                            break;
                        case METHOD_CODE_REGISTER:
                            handleRegisterResponse(data);
                            break;
                    }
                } else {
                    registerView.onConnectionError();
                }
                break;
            case ServerController.HTTP_ERROR:
                registerView.onConnectionError();
                break;
        }
    }

    private void handleRegisterResponse(String data) {
        try {
            JSONObject response = new JSONObject(data);
            int status = response.getInt("status");
            switch (status) {
                case STATUS_REGISTERED:
                    // The id is saved before the view is told about the registration.
                    saveDriverId(response.getInt("id"));
                    registerView.onRegistered(pendingRegistration);
                    return;
                case STATUS_TUTORIAL:
                    String tutorialUrl = response.getString("tutorial_url");
                    registerView.onResult(response.getString("registered_message"),
                            false, tutorialUrl);
                    return;
                case STATUS_UPGRADE_REQUIRED:
                    registerView.onUpgraded(R.string.message_upgraded);
                    return;
                // Logs the error and falls through to default, so the view gets no callback.
                case STATUS_PARAM_ERROR:
                    Log.e(TAG, "error parameters");
                default:
                    return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Problemas para convertir el JSON: " + e.getMessage());
            registerView.onConnectionError();
        }
    }

    private void saveDriverId(int id) {
        SharedPreferences chache = activity.getApplicationContext()
                .getSharedPreferences("co.solvovo.tappsista",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = chache.edit();
        edit.putString("id", String.valueOf(id));
        // commit() writes synchronously on the calling thread, unlike the apply() used in
        // LoginController; its result is ignored.
        edit.commit();
    }

    public void submitRegistration(Bundle bundle) {
        // A null bundle only logs; no request is sent and the view gets no callback.
        if (bundle == null) {
            Log.e(TAG, "ERROR");
        } else {
            String serviceUrl = "https://api.rydo.example/api/v3/driver/" + registerPath;
            ArrayList<String> params = new ArrayList<String>();
            String email = bundle.getString("email");
            String firstName = bundle.getString("firstname");
            String lastName = bundle.getString("lastname");
            // Both branches encode with the platform default charset and decode as UTF-8. With
            // Android's UTF-8 default, the text comes out unchanged. A missing field throws
            // NullPointerException.
            if (Build.VERSION.SDK_INT < 9) {
                try {
                    email = new String(bundle.getString("email").getBytes(), "UTF-8");
                    firstName = new String(bundle.getString("firstname").getBytes(), "UTF-8");
                    lastName = new String(bundle.getString("lastname").getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error encoding");
                }
            } else {
                email = new String(bundle.getString("email").getBytes(), Charset.forName("UTF-8"));
                firstName = new String(bundle.getString("firstname").getBytes(), Charset.forName("UTF-8"));
                lastName = new String(bundle.getString("lastname").getBytes(), Charset.forName("UTF-8"));
            }
            params.add(ParamKeys.ProfileFormKeys.FIRST_NAME + ":" + firstName);
            params.add(ParamKeys.ProfileFormKeys.LAST_NAME + ":" + lastName);
            params.add(ParamKeys.ProfileFormKeys.ID_NUMBER + ":" + bundle.getString("cedula"));
            params.add(ParamKeys.ProfileFormKeys.PASSWORD + ":" + bundle.getString("password"));
            params.add(ParamKeys.ProfileFormKeys.PHONE + ":" + bundle.getString("phone"));
            params.add(ParamKeys.ProfileFormKeys.PHONE_2 + ":" + bundle.getString("phone_number_2"));
            params.add(ParamKeys.ProfileFormKeys.CITY_ID + ":" + bundle.getString("city_id"));
            params.add(ParamKeys.ProfileFormKeys.EMAIL + ":" + email);
            params.add(ParamKeys.ProfileFormKeys.PLATES + ":" + bundle.getString("plates"));
            // The app version and SDK level carry an "a" prefix; for example, SDK 28 is sent as
            // "a28".
            params.add(ParamKeys.ProfileFormKeys.APP_VERSION + ":a" + AppUtils.getAppVersion());
            params.add(ParamKeys.ProfileFormKeys.MANUFACTURER + ":" + Build.MANUFACTURER);
            params.add(ParamKeys.ProfileFormKeys.MODEL + ":" + Build.MODEL);
            params.add(ParamKeys.ProfileFormKeys.OS_VERSION + ":a" + Build.VERSION.SDK_INT);
            params.add(ParamKeys.ProfileFormKeys.INITIAL_FLAG + ":0");
            params.add(ParamKeys.ProfileFormKeys.DEVICE_KEY + ":" + getDeviceKey());
            params.add(ParamKeys.ProfileFormKeys.SENDER_ID + ":YOUR_GCM_SENDER_ID");
            // The copy is stored before the request starts, so it exists when a STATUS_REGISTERED
            // reply arrives.
            storeRegistrationData(bundle);
            Intent intent = new Intent(activity.getApplicationContext(), ServerController.class);
            intent.putExtra("receiver", this);
            intent.putExtra("uri", serviceUrl);
            intent.putExtra("http_verb", "POST");
            intent.putExtra("methodCode", METHOD_CODE_REGISTER);
            intent.putStringArrayListExtra("out_data", params);
            activity.startService(intent);
        }
    }


    /**
     * city_id must parse as an integer; null or non-numeric text throws NumberFormatException,
     * which leaves submitRegistration before the service starts.
     */
    private void storeRegistrationData(Bundle bundle) {
        pendingRegistration = new UserRegistration(
                bundle.getString("lastname"),
                bundle.getString("firstname"),
                bundle.getString("phone"),
                bundle.getString("phone_number_2"), bundle.getString("email"),
                bundle.getString("cedula"), bundle.getString("password"),
                bundle.getString("plates"),
                Integer.parseInt(bundle.getString("city_id")));
    }

    private String getDeviceKey() {
        // Reads the same stored device id that LoginController sends at check-in.
        return AppPreferences.getDeviceId(activity.getApplicationContext());
    }

}
