// Stand-in for a crash-reporting SDK's CrashReporter: non-fatal exceptions go to the log.
package com.crashreport.core;

import android.util.Log;

public class CrashReporter {

    public static void logException(Throwable throwable) {
        Log.w("CrashReporter", "non-fatal", throwable);
    }
}
