// Stand-in for Crashlytics, Fabric's crash-reporting kit (not served by Maven Central): non-fatal exceptions go to the log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }
}
