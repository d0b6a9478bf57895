// Stand-in for a crash-reporting SDK's ErrorReporter: non-fatal exceptions go to the log.
package com.crashreporting.core;

import android.util.Log;

public class ErrorReporter {

    public static void logException(Throwable throwable) {
        Log.w("ErrorReporter", "non-fatal", throwable);
    }
}
