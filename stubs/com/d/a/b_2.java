// Stand-in for the crash-reporting SDK's crash kit (obfuscated com.d.a.b_2): non-fatal exceptions go to the log.
package com.d.a;

import android.util.Log;

import io.a.a.a.j;

public class b_2 extends j {

    /** logException. */
    public static void a(Throwable throwable) {
        Log.w("CrashReporting", "non-fatal", throwable);
    }
}
