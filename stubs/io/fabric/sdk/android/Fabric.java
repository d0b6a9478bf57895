// Stand-in for Fabric's entry point (not served by Maven Central): starts with its kits and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static volatile Fabric singleton;

    private final Kit[] kits;
    private final String appIdentifier;

    Fabric(Kit[] kits, String appIdentifier) {
        this.kits = kits;
        this.appIdentifier = appIdentifier;
    }

    /** The first instance started stays the one in use. */
    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = fabric;
                // Kits are only counted and never started; the real Fabric initialises each kit it
                // is given.
                Log.i("Fabric", "started for " + fabric.appIdentifier + " with " + fabric.kits.length + " kit(s)");
            }
        }
        return singleton;
    }

    public static class Builder {
        private final Context context;
        private Kit[] kits = new Kit[0];
        private String appIdentifier;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder appIdentifier(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, appIdentifier != null ? appIdentifier : context.getPackageName());
        }
    }
}
