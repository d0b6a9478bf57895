// Stand-in for Google Play services' LocationRequest, under the obfuscated setter names the app calls.
package com.google.android.gms.location;

public class LocationRequest {

    static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    long fastestInterval = -1L;
    int priority = 102;

    /** create. */
    public static LocationRequest a() {
        return new LocationRequest();
    }

    /** setInterval. */
    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval. */
    public LocationRequest c(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setPriority. */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    /** The shortest time between two fixes: the fastest interval when set, else the interval. */
    long minTime() {
        return fastestInterval >= 0 ? fastestInterval : interval;
    }
}
