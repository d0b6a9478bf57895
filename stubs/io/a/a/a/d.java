// Stand-in for the crash-reporting SDK's entry point (obfuscated io.a.a.a.d): starts with its kits and sends nothing.
package io.a.a.a;

import android.content.Context;
import android.util.Log;

public class d {

    private static volatile d singleton;

    private final j[] kits;
    private final String appIdentifier;

    d(j[] kits, String appIdentifier) {
        this.kits = kits;
        this.appIdentifier = appIdentifier;
    }

    /** with(fabric): the first instance started stays the one in use. */
    public static d a(d fabric) {
        synchronized (d.class) {
            if (singleton == null) {
                singleton = fabric;
                Log.i("CrashReporting", "started for " + fabric.appIdentifier + " with " + fabric.kits.length + " kit(s)");
            }
        }
        return singleton;
    }

    /** Builder: a(j[]) = kits, a(String) = appIdentifier, a() = build. */
    public static class a_2 {
        private final Context context;
        private j[] kits = new j[0];
        private String appIdentifier;

        public a_2(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public a_2 a(j[] kits) {
            this.kits = kits;
            return this;
        }

        public a_2 a(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public d a() {
            return new d(kits, appIdentifier != null ? appIdentifier : context.getPackageName());
        }
    }
}
