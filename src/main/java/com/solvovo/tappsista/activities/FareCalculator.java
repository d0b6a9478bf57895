/*
 * Computes a taxi fare from the trip stored in the preference cache. The route string, a list of
 * "lat_lng" points separated by ";", is summed into meters and combined with the route time into
 * charge units. Those units are priced against a minimum fare, then pickup, night/holiday,
 * terminal, airport, tip and messaging charges are added and the region rounds the total. Terminal
 * and airport charges come from fare zones containing the route's first point, last point or the
 * last known location. shouldFailTaximeter flags trips whose seconds or meters fall outside fixed
 * bounds, and addTestInfo writes all these figures as one text line.
 */
package com.solvovo.tappsista.activities;

import android.content.Context;
import android.location.Location;

import com.solvovo.tappsista.models.booking.FareZone;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.models.contentProviders.BookingPreferences;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.utils.GeoUtils;
import com.solvovo.tappsista.utils.InputValidator;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.ArrayList;
import java.util.List;

public class FareCalculator {

    /**
     * segmentDistance drops any pair of consecutive points this far apart or more from the
     * distance sum.
     */
    private static final float MAX_SEGMENT_METERS = 1000.0f;
    /**
     * These are the bounds used by shouldFailTaximeter: a trip passes only with 60 to 7200 seconds
     * and 1000 to 45000 meters, both ends included.
     */
    private static final float MIN_SECONDS       = 60.0f; // seconds
    private static final float MAX_SECONDS          = 7200.f; // 2h
    private static final float MIN_METERS          = 1000.f;
    private static final float MAX_METERS           = 45000.f;

    /**
     * Appends one line shaped like
     * test:Units=26;Meters=2500.0;Seconds=90.0;Value=…;FailTaximeter=false to the given list and
     * returns that same list.
     */
    public static ArrayList<String> addTestInfo(ArrayList<String> lines, AppPreferences prefs, Context context) {
        int units = calculateUnits(prefs);
        float distance = calculateDistance(prefs);
        float duration = prefs.getCache().getRouteTime();
        float value = calculateFare(units, prefs, context);
        boolean fail = shouldFailTaximeter(duration, prefs);

        StringBuilder sb = new StringBuilder();
        sb.append("test:");
        sb.append("Units=").append(units).append(";");
        sb.append("Meters=").append(distance).append(";");
        sb.append("Seconds=").append(duration).append(";");
        sb.append("Value=").append(value).append(";");
        sb.append("FailTaximeter=").append(fail);

        lines.add(sb.toString());

        return lines;
    }

    protected static int calculateUnits(AppPreferences prefs) {
        // Distance units and time units are each truncated to int before they are added. For
        // example, 2500 m at a charge distance of 100 gives 25, and 90 s at a charge time of 60
        // gives 1, for 26 units.
        int distanceUnits = (int) (calculateDistance(prefs) / prefs.getChargeDistance());
        int timeUnits = (int) (prefs.getCache().getRouteTime() / prefs.getChargeTime());
        return distanceUnits + timeUnits;
    }

    public static float calculateDistance(AppPreferences prefs) {
        String locations = prefs.getCache().getRoute();
        float distance = 0.0f;
        // An empty route splits into one element, so the loop does not run and the distance is 0.
        // A route with a single point also gives 0.
        String[] locationArray = locations.split(";");
        // Each pass measures the segment from point index to point index + 1, so n points give n -
        // 1 segments.
        for (int index = 0; (index + 1) < locationArray.length; index++) {
            String[] location1 = locationArray[index].split("_");
            String[] location2 = locationArray[index + 1].split("_");
            float segmentDistance = segmentDistance(Double.parseDouble(location1[0]),
                    Double.parseDouble(location1[1]),
                    Double.parseDouble(location2[0]),
                    Double.parseDouble(location2[1]));
            distance = distance + segmentDistance;
        }

        return distance;
    }

    // Segments of MAX_SEGMENT_METERS or more count as zero.
    private static float segmentDistance(double lat1, double lon1, double lat2, double lon2) {
        Location startPoint = new Location("A");
        startPoint.setLatitude(lat1);
        startPoint.setLongitude(lon1);
        Location endPoint = new Location("B");
        endPoint.setLatitude(lat2);
        endPoint.setLongitude(lon2);
        float m = startPoint.distanceTo(endPoint);
        // A 1500 m jump between two points adds nothing, while a 900 m segment adds 900.
        if (m < MAX_SEGMENT_METERS) {
            return m;
        } else {
            return 0.0f;
        }
    }

    protected static float calculateFare(float units, AppPreferences prefs, Context context) {
        int unitsValue = prefs.getChargeUnitPrice();
        int moneyBase = prefs.getMinimumFare();
        int pickupValue = prefs.getHomePickUp();
        int nightValue = prefs.isNightHolidayActive() ? prefs.getNightHolidayCharge() : 0;

        int airportFare = findAirportFare (prefs);
        int terminalFare = findTerminalFare(prefs);

        float tip = prefs.getCache().getTip();
        int modifier = prefs.getCache().isStatusMessaging() ? prefs.getMessagingService() : 0;

        // The unit charge is raised to the minimum fare when it does not exceed it. For example,
        // 26 units at 80 gives 2080, which a minimum of 3000 replaces with 3000.
        float fractionalValue = units * unitsValue;
        if (fractionalValue <= moneyBase) {
            fractionalValue = moneyBase;
        }

        // The other charges are added after the minimum is applied, so they always come on top of
        // it.
        float value = ((pickupValue + fractionalValue)
                + nightValue + terminalFare + airportFare + tip + modifier);

        return TappsistaApplication.getRegion(context).roundFare(value);
    }

    /**
     * Gives the same sum as calculateFare without the unit charge and without the minimum fare:
     * only pickup, night, terminal, airport, tip and messaging charges, rounded by the region.
     */
    protected static float calculateBaseFare(AppPreferences prefs, Context context) {
        int pickupValue = prefs.getHomePickUp();
        int nightValue = prefs.isNightHolidayActive() ? prefs.getNightHolidayCharge() : 0;

        int airportFare = findAirportFare (prefs);
        int terminalFare = findTerminalFare(prefs);

        float tip = prefs.getCache().getTip();
        int modifier = prefs.getCache().isStatusMessaging() ? prefs.getMessagingService() : 0;

        float value = ((pickupValue)
                + nightValue + terminalFare + airportFare + tip + modifier);

        return TappsistaApplication.getRegion(context).roundFare(value);
    }

    protected static boolean shouldFailTaximeter(float duration, AppPreferences preferences) { // duration in seconds.
        boolean fail = false;
        float distance = calculateDistance(preferences);
        // Boundary values pass: exactly 60 seconds or 1000 meters is not a failure, while 59
        // seconds is.
        if (duration < MIN_SECONDS || duration > MAX_SECONDS || distance < MIN_METERS || distance > MAX_METERS) fail = true;
        return fail;
    }

    // Returns the fare of the first zone that contains the route's origin, destination or the current position.
    public static int findTerminalFare(AppPreferences preferences) {
        BookingPreferences bookingPreferences = preferences.getCache();
        String routeString = bookingPreferences.getRoute();
        // An empty cached route falls back to the location history. If that is also null or empty,
        // no zone can match and the fare is 0.
        if (routeString.equals(""))
            routeString = LocationService.getLocationHistory();

        if (routeString == null || routeString.equals(""))
            return 0;

        String[] stringRoutes = routeString.split(";");
        // The origin is the first point and the destination is the last; with a single point, both
        // are the same point.
        int index = stringRoutes.length - 1;
        double latOrigin = Double.valueOf(stringRoutes[0].split("_")[0]);
        double lngOrigin = Double.valueOf(stringRoutes[0].split("_")[1]);
        double latDes = Double.valueOf(stringRoutes[index].split("_")[0]);
        double lngDes = Double.valueOf(stringRoutes[index].split("_")[1]);
        double clat = preferences.getLastLocation(preferences.getContext()).latitude;
        double clng = preferences.getLastLocation(preferences.getContext()).longitude;

        List<FareZone> zones = preferences.getTerminals();
        if (zones != null) {
            // Zones are checked in list order, and within each zone the origin, then the
            // destination, then the current position. An earlier zone therefore wins even if a
            // later zone contains the origin.
            for (FareZone itemZone : zones) {
                if (GeoUtils.isInsidePolygon(latOrigin, lngOrigin, itemZone.getPolygon())) {
                    return itemZone.getFare();
                }

                if (GeoUtils.isInsidePolygon(latDes, lngDes, itemZone.getPolygon())) {
                    return itemZone.getFare();
                }

                if (GeoUtils.isInsidePolygon(clat, clng, itemZone.getPolygon())) {
                    return itemZone.getFare();
                }
            }
        }

        return 0;
    }

    // Same as findTerminalFare, using the airport fare zones.
    public static int findAirportFare(AppPreferences preferences) {
        BookingPreferences bookingPreferences = preferences.getCache();
        String routeString = bookingPreferences.getRoute();
        if (routeString.equals(""))
            routeString = LocationService.getLocationHistory();

        if (routeString == null || routeString.equals(""))
            return 0;

        String[] stringRoutes = routeString.split(";");
        int index = stringRoutes.length - 1;
        double latOrigin = Double.valueOf(stringRoutes[0].split("_")[0]);
        double lngOrigin = Double.valueOf(stringRoutes[0].split("_")[1]);
        double latDes = Double.valueOf(stringRoutes[index].split("_")[0]);
        double lngDes = Double.valueOf(stringRoutes[index].split("_")[1]);
        double clat = preferences.getLastLocation(preferences.getContext()).latitude;
        double clng = preferences.getLastLocation(preferences.getContext()).longitude;

        List<FareZone> zones = preferences.getAirports();
        if (zones != null) {
            for (FareZone itemZone : zones) {
                if (GeoUtils.isInsidePolygon(latOrigin, lngOrigin, itemZone.getPolygon())) {
                    return itemZone.getFare();
                }

                if (GeoUtils.isInsidePolygon(latDes, lngDes, itemZone.getPolygon())) {
                    return itemZone.getFare();
                }

                if (GeoUtils.isInsidePolygon(clat, clng, itemZone.getPolygon())) {
                    return itemZone.getFare();
                }
            }
        }

        return 0;
    }

    /**
     * Returns the parsed value only for a non-null string that InputValidator.isAllDigits accepts;
     * null or any other string gives 0. For example, "42" gives 42 and "4a" gives 0.
     */
    public static int parseIntOrZero(String number) {
        int[] myNumbers = null;
        if (number != null && InputValidator.isAllDigits(number)) {
            myNumbers = new int[]{Integer.parseInt(number)};
        } else {
            return 0;
        }
        return myNumbers[0];
    }
}
