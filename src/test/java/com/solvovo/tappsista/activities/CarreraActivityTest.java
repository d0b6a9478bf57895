/*
 * Robolectric tests of the pickup screen, from accepting a booking to the passenger boarding or
 * cancelling, run against StandInServer. Static helpers, also open to other tests, set up a
 * logged-in driver with an accepted booking, mark arrival, send codes and wait with a failure that
 * dumps the screen. Each test starts with toPickup, and the @After hook destroys the location
 * service so it stops reporting. The checks cover server booking states, fields of the last
 * request, preferences and which activity is resumed.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.services.TaximeterService;
import com.solvovo.tappsista.utils.AppUtils;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

// Native graphics, as in the start: the windows on the screen are shown, so the trip's chronometers tick.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CarreraActivityTest {

    static final String CEDULA = "80123456";

    /**
     * JUnit makes one instance per test method, so each test gets its own host.
     */
    private final AndroidHost host = new AndroidHost();

    /** The app's process ends with the test: its location service stops reporting for this driver. */
    @After
    public void endApp() {
        endServices(host);
    }

    static void endServices(AndroidHost host) {
        // The lookup is null when the service was never started, hence the check before destroying
        // it.
        LocationService service = host.service(LocationService.class);
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Polls in small steps until the condition holds, failing after the bound. */
    static void until(AndroidHost host, String what, BooleanSupplier condition) {
        if (!host.await(condition, 30)) {
            // The message names the awaited state and appends the screen dump, showing what was on
            // screen instead.
            fail("waited in vain for " + what + "\n" + host.screen());
        }
    }

    static boolean shows(AndroidHost host, String text) {
        return host.screen().contains(text);
    }

    static boolean shows(AndroidHost host, int text) {
        // Resolves the string resource first, so the tests follow the app's current wording.
        return shows(host, host.getApplication().getString(text));
    }

    /**
     * A new approved driver logs in, a passenger books near him and he accepts: the trip screen is up.
     * Returns {booking key, pickup code}.
     */
    static String[] toPickup(AndroidHost host, String address) {
        // Server start and reset happen here, not in a @Before, so every test must begin with
        // toPickup.
        StandInServer.start();
        StandInServer.reset();
        StandInServer.registerDriver(CEDULA, "clave123", "Luis", "Mora", "3001234567", "luis@example.com", "ABC123", 1);
        StandInServer.approveDriver(CEDULA);
        host.launch();
        until(host, "the login", () -> host.resumed() instanceof LoginActivity);
        host.logIn(CEDULA, "clave123");
        // Also waits for any dialog to close, so the next steps start from the bare main screen.
        until(host, "the main screen", () -> host.resumed() instanceof MainActivity && host.dialog() == null);
        host.gps(4.6097, -74.0817);
        String[] booking = StandInServer.createBooking(4.6110, -74.0800, address, "Ana");
        // The booking shows up either as an open invitation dialog with btnm5 or as one item in
        // the list; in the list case the item is tapped to open the dialog.
        until(host, "the invitation", () -> shows(host, "btnm5") || shows(host, "list_bookings (1 items)"));
        if (!shows(host, "btnm5")) {
            host.tap("list_bookings", 0);
            until(host, "the invitation dialog", () -> shows(host, "btnm5"));
        }
        host.tap("btnm5");
        until(host, "the trip screen", () -> host.resumed() instanceof CarreraActivity);
        return booking;
    }

    static void arrive(AndroidHost host, String bookingKey) {
        host.tap("btniniciar");
        until(host, "the wait dialog", () -> shows(host, R.string.wait_five_minutes));
        // The arrival tap must have reached the server before the wait dialog is dismissed.
        assertEquals("ARRIVED", StandInServer.bookingState(bookingKey));
        host.press("positive");
    }

    static void sendCode(AndroidHost host, String code) {
        host.type("editText_secure_code", code);
        host.tap("button_send_code");
    }

    static String wrongCode(String code) {
        // Gives any two-digit code other than the real one: "11", or "12" when the real code is
        // "11".
        return code.equals("11") ? "12" : "11";
    }

    @Test
    public void arrivingAndTheRightCodeStartTheTrip() {
        String[] booking = toPickup(host, "Calle 26 # 13-19");
        CarreraActivity carrera = (CarreraActivity) host.resumed();
        String screen = host.screen();
        assertTrue(screen, screen.contains("Calle 26 # 13-19") && screen.contains("Luis Mora")
                && screen.contains(host.getApplication().getString(R.string.text_less_than_five_minutes)));
        // The chat channel gets the driver's position every 10 s while the trip screen is up.
        until(host, "the tracking position", () -> StandInServer.chatTracking(booking[0]) != null);

        arrive(host, booking[0]);
        // An operator's message with a button on the pickup channel leaves the trip running.
        AppUtils.showPickupButtonMessage(host.getApplication(), "Revisa tu correo");
        // Half a second lets the message be handled before the check that the trip screen is still
        // the resumed one and is not finishing.
        host.waitFor(0.5);
        assertTrue(host.resumed() == carrera && !carrera.isFinishing());

        sendCode(host, booking[1]);
        until(host, "the trip on the main screen", () -> host.resumed() instanceof MainActivity);

        assertEquals("ON_BOARD", StandInServer.bookingState(booking[0]));
        assertEquals(booking[1], StandInServer.lastRequest("confirm").get("security_code"));
        // After boarding, preferences hold booking status 3, while the cancelled trip in the last
        // test ends at 1.
        assertEquals(3, new AppPreferences(host.getApplication()).getStatusBooking());
        assertNotNull(host.service(TaximeterService.class));
        assertNotNull(host.find("editText_unitsBooking"));
        host.waitFor(1.5);
        // The screen's background status thread must have ended too, not just the screen itself.
        assertFalse("the trip screen's status thread ends with it", carrera.statusThread.isAlive());
    }

    @Test
    public void waitingRemindsOfTheCodeAndThreeWrongCodesOfferTheForgotten() {
        String[] booking = toPickup(host, "Carrera 7 # 72-41");
        arrive(host, booking[0]);
        // Main-looper time is advanced by hand: no reminder after 299 s, a reminder after 301 s in
        // all, so it fires at the five-minute mark.
        ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
        assertFalse(shows(host, R.string.alert_reminder_secure_code));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shows(host, R.string.alert_reminder_secure_code));
        host.press("positive");

        // Attempts one and two each bring up the wrong-code dialog; the third wrong code turns the
        // send button into the forgot-code button and hides the code field.
        for (int attempt = 1; attempt < 3; attempt++) {
            sendCode(host, wrongCode(booking[1]));
            until(host, "the wrong-code dialog", () -> shows(host, R.string.message_count_code));
            host.press("positive");
        }
        sendCode(host, wrongCode(booking[1]));
        String forgot = host.getApplication().getString(R.string.forgot_code);
        until(host, "the forgot-code button", () -> forgot.equals(((TextView) host.find("button_send_code")).getText().toString()));
        assertFalse(shows(host, "editText_secure_code"));
        host.tap("button_send_code");
        until(host, "the trip on the main screen", () -> host.resumed() instanceof MainActivity);
        // Using the forgot-code button confirms with "code_override" in place of a code, and the
        // booking still goes on board.
        assertEquals("code_override", StandInServer.lastRequest("confirm").get("security_code"));
        assertEquals("ON_BOARD", StandInServer.bookingState(booking[0]));
    }

    @Test
    public void aProblemIsReportedAndAPassengerCancelEndsTheTrip() {
        String[] booking = toPickup(host, "Avenida 68 # 24-50");
        host.tap("btncancelar");
        until(host, "the problem list", () -> host.resumed() instanceof ProblemActivity);
        // An incomplete address: the pickup's street view, then the report; the trip goes on.
        host.tap("list", 1);
        until(host, "the address check", () -> shows(host, "report_problem"));
        // The street-view request carries the pickup coordinates in shortest decimal form: 4.6110
        // becomes "4.611" and -74.0800 becomes "-74.08".
        assertEquals("4.611,-74.08", StandInServer.lastRequest("streetview").get("location"));
        host.tap("report_problem");
        until(host, "the trip screen again", () -> host.resumed() instanceof CarreraActivity);
        // The problem chosen as list item 1 reaches the server as problem_id "2", and the booking
        // stays accepted.
        assertEquals("2", StandInServer.lastRequest("problem").get("problem_id"));
        assertEquals("ACCEPTED", StandInServer.bookingState(booking[0]));
        // An operator's message in a location reply during the pickup, quotes and all, joins the recent messages.
        String note = "Entrada por la \"puerta 2\"";
        StandInServer.messageDriver(CEDULA, 1, note);
        // Starting the location service makes it report again, and the reply to that report
        // carries the queued message.
        host.getApplication().startService(new Intent(host.getApplication(), LocationService.class));
        until(host, "the kept message", () -> new AppPreferences(host.getApplication()).getRecentMessages().contains(note));

        // The cancel happens on the server only; the following tap on btniniciar is what brings
        // the cancelled notice to the app.
        StandInServer.cancelBooking(booking[0]);
        host.tap("btniniciar");
        until(host, "the cancelled notice", () -> host.resumed() instanceof MainActivity
                && shows(host, R.string.text_booking_user_canceled));
        AppPreferences prefs = new AppPreferences(host.getApplication());
        assertEquals(1, prefs.getStatusBooking());
        // Both the booking status and the cached driver status are back at 1, the same status a
        // driver has when free after login.
        assertEquals(1, prefs.getCache().getStatus());
    }
}
