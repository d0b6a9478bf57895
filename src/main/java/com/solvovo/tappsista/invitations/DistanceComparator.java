/*
 * Orders bookings for BookingSilo's set. Bookings with the same key compare equal; otherwise the
 * one nearer the driver's last saved location comes first, and equal distances fall back to
 * earlier creation time. Distance is a flat degree-sum approximation, and the driver location is
 * read from preferences on every comparison.
 */
package com.solvovo.tappsista.invitations;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.DirectInvitation;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.Comparator;

public class DistanceComparator implements Comparator {
    @Override
    public int compare(Object booking, Object booking2) {
        // The comparator is raw, so a non-DirectInvitation argument throws ClassCastException.
        return compareBookings((DirectInvitation) booking, (DirectInvitation) booking2);
    }

    public int compareBookings(DirectInvitation booking, DirectInvitation booking2) {
        if (booking.getKey().equals(booking2.getKey())) {
            return 0;
        }

        return compareByDistance(booking, booking2);
    }

    private int compareByDistance(DirectInvitation booking, DirectInvitation booking2) {
        LatLng driver = currentDriverLocation();
        double position1 = distanceMeters(booking, driver);
        double position2 = distanceMeters(booking2, driver);
        // signum gives -1, 0 or 1, so a 0.4 m gap still orders the pair instead of truncating to 0
        // as a plain int cast would.
        int comparison = (int) Math.signum(position1 - position2);

        if (comparison == 0) {
            // Equal timestamps return 0 as well, which TreeSet treats as the same element.
            return (int) Math.signum(booking.getCreatedAt() - booking2.getCreatedAt());
        }

        return comparison;
    }

    /**
     * Builds a new AppPreferences from the application context on each call.
     */
    public static LatLng currentDriverLocation() {
        Context context = TappsistaApplication.getAppContext();
        AppPreferences appPreferences = new AppPreferences(context);

        return appPreferences.getLastLocation(context);
    }

    /**
     * getLatitude() is parsed as latitude and getLongitude() as longitude; non-numeric text
     * throws NumberFormatException. E.g. 0.01° off on each axis gives 0.02 × 111000 = 2220 m.
     */
    public static double distanceMeters(DirectInvitation booking, LatLng driver) {
        double lat1 = Double.parseDouble(booking.getLatitude());
        double lng1 = Double.parseDouble(booking.getLongitude());
        // Manhattan distance in degrees, scaled by roughly 111 km per degree
        double distance = Math.abs(lat1 - driver.latitude) + Math.abs(lng1 - driver.longitude);
        return distance * 111000;
    }
}
