/*
 * Sends a data bundle upstream through Google Cloud Messaging to the address built from the given
 * sender id, tagging each message with a process-wide increasing number. Send failures are printed
 * and not rethrown, so callers get no signal of them.
 */
package com.solvovo.tappsista.services;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmUpstreamSender {

    //Constants
    private static final String TAG = GcmUpstreamSender.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static AtomicInteger messageCounter = new AtomicInteger(0);


    public static void send(Bundle data, String to) {
        if (DEBUG) Log.d(TAG, "GCM UPSTREAM REQUEST");
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(TappsistaApplication.getAppContext());
        // incrementAndGet gives ids 1, 2, 3 across all threads, starting again at 1 when the
        // process restarts.
        String id = Integer.toString(messageCounter.incrementAndGet());
        try {
            gcm.send(to + "@gcm.googleapis.com", id, data);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }
}
