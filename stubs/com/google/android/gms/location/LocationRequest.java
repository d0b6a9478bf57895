// Stand-in for Google Play services' LocationRequest: the interval, fastest interval and priority of a request.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    /**
     * Unset here means the interval itself; in Play services an unset fastest interval is a sixth
     * of the interval.
     */
    long fastestInterval = -1L;
    int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The shortest time between two fixes: the fastest interval when set, else the interval. */
    long minTime() {
        return fastestInterval >= 0 ? fastestInterval : interval;
    }
}
