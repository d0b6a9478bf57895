// Stand-in for the OneSignal push SDK: start-up only; no push reaches the app through it.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * Only logs; the real SDK registers the device for pushes here.
         */
        public void init() {
            Log.i("OneSignal", "initialised for " + context.getPackageName());
        }
    }
}
