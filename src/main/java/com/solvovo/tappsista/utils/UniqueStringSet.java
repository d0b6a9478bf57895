/*
 * Turns StringSetHolder into a lazily created singleton; getInstance is synchronized, so two
 * threads that ask first cannot build two sets.
 */
package com.solvovo.tappsista.utils;

/**
 * The process-wide set of booking keys already shown to the driver. GCMService and
 * RideRequestManager skip bookings it holds, and the ride request sends it as shownBookingKeys.
 */
public class UniqueStringSet extends StringSetHolder {
    private static UniqueStringSet instance;

    public static synchronized UniqueStringSet getInstance() {
        if (instance == null) {
            instance = new UniqueStringSet();
        }
        return instance;
    }
}
