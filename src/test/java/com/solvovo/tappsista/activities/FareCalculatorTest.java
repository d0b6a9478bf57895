/*
 * Checks FareCalculator's static fare arithmetic against rates saved in AppPreferences. Before
 * each test, rates() stores the standard rates and two zones. book saves the booking whose tip,
 * messaging flag and route the calculator reads, while LocationService's static history and the
 * last location supply the fallback route. One test traces the units, the minimum and the
 * surcharges; the other traces how zone charges are found from a route.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.utils.DirectInvitation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FareCalculatorTest {

    /**
     * Points are written lat_lon, the same form a route uses, where each point is followed by a
     * semicolon.
     */
    private static final String AIRPORT = "4.70_-74.14";
    private static final String TERMINAL = "4.66_-74.12";
    private static final String STREET = "4.62_-74.09";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(context);

    /** A zone: a square of about 1 km around the point, with its start charge. */
    private static String zone(int charge, String point) {
        // Each point is split on the underscore, and the square spans 0.005 degrees each way, so
        // AIRPORT's zone covers latitudes 4.695 to 4.705.
        double lat = Double.parseDouble(point.split("_")[0]);
        double lon = Double.parseDouble(point.split("_")[1]);
        return String.format(java.util.Locale.US, "[{startCharge:%d,coordinates:[{lat:%f,lon:%f},{lat:%f,lon:%f},{lat:%f,lon:%f},{lat:%f,lon:%f}]}]",
                charge, lat - .005, lon - .005, lat - .005, lon + .005, lat + .005, lon + .005, lat + .005, lon - .005);
    }

    private void book(float tip, boolean messaging, String route) {
        // Every call uses key 5001; only the tip, the messaging flag and the route vary.
        prefs.getCache().saveBooking("5001", new DirectInvitation("5001", "Calle 1", "4.6", "-74.08", "", ""), "Calle 1",
                "", "", "", tip, "", "", "1", route, 1, messaging, "");
    }

    @Before
    public void rates() {
        // 100 m or 30 s a unit of 95, minimum 4800, night 2500, home pickup 900, messaging 5000.
        prefs.saveStandardRates(100, 30, 4800, 95, 2500, 900, 5000, zone(4800, AIRPORT), zone(600, TERMINAL));
        prefs.setNightHolidayState(false);
        // This last location lies outside both zones, so no zone charge comes from the position
        // until the last test moves it.
        prefs.setLastLocation(4.60, -74.08);
        // The history is static and would otherwise carry over from one test to the next.
        LocationService.setLocationHistory(null);
    }

    @Test
    public void theUnitsPayAtLeastTheMinimumAndTheSurchargesAddUpRounded() {
        book(0f, false, "");
        // 30 units of 95 make 2850, below the minimum, so the fare is 4800 plus the 900 pickup,
        // 5700; 60 units make 5700, above the minimum, plus 900 gives 6600.
        assertEquals(4800 + 900, FareCalculator.calculateFare(30, prefs, context), 0);
        assertEquals(60 * 95 + 900, FareCalculator.calculateFare(60, prefs, context), 0);

        // Night, a tip and the messaging charge; the region rounds to the hundred.
        prefs.setNightHolidayState(true);
        book(1040f, true, "");
        // 5700 units + 900 pickup + 2500 night + 1040 tip + 5000 messaging = 15140, rounded to
        // 15100.
        assertEquals(15100, FareCalculator.calculateFare(60, prefs, context), 0);
        // The taximeter's recharges are the same surcharges without the units.
        assertEquals(9400, FareCalculator.calculateBaseFare(prefs, context), 0);
    }

    @Test
    public void zonesChargeByTheRoutesEndsElseTheRecordedRouteOrThePosition() {
        book(0f, false, TERMINAL + ";" + STREET + ";");
        // The route starts in the terminal zone and ends in the street, so only the terminal
        // charge applies.
        assertEquals(600, FareCalculator.findTerminalFare(prefs));
        assertEquals(0, FareCalculator.findAirportFare(prefs));

        book(0f, false, STREET + ";" + AIRPORT + ";");
        assertEquals(0, FareCalculator.findTerminalFare(prefs));
        assertEquals(4800, FareCalculator.findAirportFare(prefs));

        book(0f, false, TERMINAL + ";" + AIRPORT + ";");
        // Both ends charge: 5700 units + 900 + 600 terminal + 4800 airport = 12000.
        assertEquals(60 * 95 + 900 + 600 + 4800, FareCalculator.calculateFare(60, prefs, context), 0);

        // Without a booking route, the route the location service recorded, then the position.
        book(0f, false, "");
        LocationService.setLocationHistory(TERMINAL + ";");
        assertEquals(600, FareCalculator.findTerminalFare(prefs));
        LocationService.setLocationHistory(STREET + ";");
        assertEquals(0, FareCalculator.findAirportFare(prefs));
        // The recorded route is still in the street, but the position now sits at AIRPORT's
        // centre, and the airport charge applies.
        prefs.setLastLocation(4.70, -74.14);
        assertEquals(4800, FareCalculator.findAirportFare(prefs));
    }
}
