package com.solvovo.tappsista.services;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * @brief This will be called by GCM if a new token is re-generated
 */
public class GCMInstanceIDListener extends InstanceIDListenerService {
    private static final String TAG = GCMInstanceIDListener.class.getSimpleName();

    /**
     * The flag is cleared first, so the token counts as unsent until GCMRegistration's server call
     * sets it back to true.
     */
    @Override
    public void onTokenRefresh(){
        Log.i(TAG, "TOKE REFRESHED");
        //mark the token as not sent
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("sentTokenToServer", false)
                .apply();
        //start the service again
        startService(new Intent(this, GCMRegistration.class));
    }
}
