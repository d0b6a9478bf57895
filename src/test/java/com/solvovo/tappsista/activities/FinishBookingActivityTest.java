/*
 * Tests FinishBookingActivity in two ways. The first tests run a whole trip on AndroidHost with
 * StandInServer, using CarreraActivityTest's helpers to reach pickup and the finish screen. They
 * check the taximeter report, the passenger rating and the finish request the server receives. The
 * later tests build the screen alone with Robolectric from a cached booking request, and read the
 * finish request from the next service the application started; a voucher reply is fed back
 * through that request's ResultReceiver. endApp stops whatever services a trip left running after
 * each test.
 */
package com.solvovo.tappsista.activities;

import static com.solvovo.tappsista.activities.CarreraActivityTest.arrive;
import static com.solvovo.tappsista.activities.CarreraActivityTest.sendCode;
import static com.solvovo.tappsista.activities.CarreraActivityTest.toPickup;
import static com.solvovo.tappsista.activities.CarreraActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.countries.CountryHelper;
import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.TaximeterService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FinishBookingActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own host.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void endApp() {
        CarreraActivityTest.endServices(host);
    }

    /**
     * A listed booking at that address is taken, and the trip run up to the finish screen with those units: it
     * shows their fare and the payment.
     */
    private String[] toFinish(String address, int units, int payment) {
        // booking[0] goes to arrive and booking[1], the secure code, to sendCode, in that order.
        String[] booking = toPickup(host, address);
        arrive(host, booking[0]);
        sendCode(host, booking[1]);
        until(host, "the trip on the main screen", () -> host.resumed() instanceof MainActivity);
        // The units are typed on the main screen, and the finish button there opens the finish
        // screen with them.
        host.type("editText_unitsBooking", String.valueOf(units));
        host.tap("btnFinishBooking");
        until(host, "the fare", () -> host.resumed() instanceof FinishBookingActivity);
        String screen = host.screen();
        // The screen text must contain the fare formatted by CountryHelper for the current
        // preferences, and the payment label from the given string resource.
        assertTrue(screen, screen.contains(CountryHelper.formatFare(fare(units), new AppPreferences(host.getApplication())))
                && screen.contains(host.getApplication().getString(payment)));
        return booking;
    }

    /**
     * The rates of the stand-in: units of 95 over the minimum of 4800, home pickup 900, night 2500 (the app
     * rounds the fare to hundreds, so the units here are multiples of 20).
     */
    private float fare(int units) {
        // With 60 units: 5700 + 900 = 6600 by day, 9100 at night. Every 20 units add 1900, so the
        // sum is already whole hundreds and the app's rounding leaves it unchanged; 60 and 80
        // units also stay above the 4800 minimum.
        return units * 95 + 900 + (new AppPreferences(host.getApplication()).isNightHolidayActive() ? 2500 : 0);
    }

    @Test
    public void finishingChargesTheFareReportsTheTaximeterAndRatesThePassenger() {
        // Only this address carries the payment prefix, and this trip is expected to show the
        // electronic payment label and send payment method 1.
        String[] booking = toFinish("PAGO ELECTRÓNICO: Calle 26 # 13-19", 60, R.string.electronic_text);
        AppPreferences prefs = new AppPreferences(host.getApplication());
        float fare = fare(60);
        // The taximeter stops and reports the units typed, charged as the fare is.
        until(host, "the taximeter report", () -> StandInServer.lastRequest("taximeter") != null);
        Map<String, String> report = StandInServer.lastRequest("taximeter");
        assertEquals("60", report.get("charged_units"));
        // Half a unit of tolerance, because the cost arrives as text and is parsed as a float.
        assertEquals(fare, Float.parseFloat(report.get("total_charged_cost")), 0.5f);

        host.tap("button_user_rating");
        host.tap("ratingBar_user");
        // The tap sets some rating, and the test reads back whatever stars it gave rather than
        // assuming a number.
        int stars = (int) ((RatingBar) host.find("ratingBar_user")).getRating();
        host.type("edit_rating_comments", "Amable");
        host.tap("button_rating");
        until(host, "the rating", () -> StandInServer.lastRequest("ratepassenger") != null);
        assertEquals(String.valueOf(stars), StandInServer.lastRequest("ratepassenger").get("rate"));
        // A second passes, so that any late reaction to the rating reply would show before the
        // checks.
        host.waitFor(1);
        // The rating's reply doesn't end the trip: it ends with the finish request.
        assertTrue(host.resumed() instanceof FinishBookingActivity && !host.resumed().isFinishing() && host.dialog() == null);
        assertEquals("ON_BOARD", StandInServer.bookingState(booking[0]));

        host.tap("button_finishBooking");
        until(host, "the finished notice", () -> CarreraActivityTest.shows(host, R.string.finish_ok_value));
        Map<String, String> finish = StandInServer.lastRequest("finishbooking");
        // cost is the fare as a whole number, e.g. 6600; units come as the float 60.0; electronic
        // payment is method 1.
        assertEquals(Arrays.asList(String.valueOf((int) fare), "60.0", "1"),
                Arrays.asList(finish.get("cost"), finish.get("units"), finish.get("payment_method")));
        assertEquals("FINISHED", StandInServer.bookingState(booking[0]));
        // Dismissing the finished notice returns to the main screen.
        host.press("neutral");
        until(host, "the free driver's list", () -> host.resumed() instanceof MainActivity && host.dialog() == null);
        // Both the booking status and the cached status are back to 1, the booking id is cleared
        // and the taximeter service is no longer running.
        assertEquals(1, prefs.getStatusBooking());
        assertEquals(1, prefs.getCache().getStatus());
        assertNull(prefs.getCache().getBookingId());
        assertNull(host.service(TaximeterService.class));
    }

    @Test
    public void aCashTripIsChargedItsFare() {
        String[] booking = toFinish("Calle 26 # 13-19", 80, R.string.cash_text);
        // A cash trip ends as the request goes out, back on the free driver's list.
        host.tap("button_finishBooking");
        // The screen leaves before the request is recorded, so the main screen is awaited first
        // and the request after it.
        until(host, "the free driver's list", () -> host.resumed() instanceof MainActivity && host.dialog() == null);
        until(host, "the finish request", () -> StandInServer.lastRequest("finishbooking") != null);
        Map<String, String> finish = StandInServer.lastRequest("finishbooking");
        // 80 units: 7600 + 900 = 8500 by day; cash is payment method 0.
        assertEquals(Arrays.asList(String.valueOf((int) fare(80)), "80.0", "0"),
                Arrays.asList(finish.get("cost"), finish.get("units"), finish.get("payment_method")));
        assertEquals("FINISHED", StandInServer.bookingState(booking[0]));
    }

    /** A city metered by distance alone (no time increment): each 100 m adds one unit to the initial 25. */
    @Test
    public void aTaximeterWithoutTimeUnitsCountsEachDistanceUnitOnce() {
        StandInServer.start();
        StandInServer.reset();
        Application app = host.getApplication();
        TaximeterService.start(app, 100, 0, 95, TaximeterService.CITY_BOGOTA);
        host.pump();
        // This sets the starting position; the simulated fix below is 0.0014 degrees of latitude
        // further on.
        host.gps(4.6097, -74.0817);
        // 155 m on: one distance unit. The main looper runs what is due, a task at a time.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(AndroidHost.fix(LocationManager.GPS_PROVIDER, 4.6111, -74.0817, 5));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 100 tasks are run, so work that keeps posting more work cannot spin the loop
        // forever.
        for (int i = 0; i < 100 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        // Stopping the service sends the report awaited next.
        TaximeterService.stop(app, "k1", "b1", 0, 4800f, 0f);
        until(host, "the taximeter report", () -> StandInServer.lastRequest("taximeter") != null);
        // 25 initial units plus one for the single 100 m step give 26.
        assertEquals("26", StandInServer.lastRequest("taximeter").get("estimated_units"));
    }

    /** Opens the finish screen for a booking with the given payment method and units typed. */
    private static ActivityController<FinishBookingActivity> open(String key, String payment, String units) {
        // Uses the Robolectric application directly, with no host, so nothing is launched before
        // the screen.
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(app);
        // The payment argument is the method code the tests vary: 1, 0 for a free booking, or 3
        // for a voucher.
        prefs.getCache().saveBookingRequest(key, "Ana", payment, "Calle 1", 4.6, -74.08, "", 1);
        prefs.getCache().setUnitsBooking(units);
        Intent intent = new Intent(app, FinishBookingActivity.class).putExtra(MainActivity.BOOKING_TIME, 600f);
        // setup takes the screen through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(FinishBookingActivity.class, intent).setup();
    }

    /** Taps finish; returns the finish request it sends. */
    static Intent finishRequest(Activity activity) {
        activity.findViewById(R.id.button_finishBooking).performClick();
        // The request goes out as a started service; the shadow hands back the next one not yet
        // taken, so each call takes one off the queue.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The endpoint travels in the intent's uri extra.
        assertTrue(request != null && request.getStringExtra("uri").endsWith("/bookings/finishbooking"));
        return request;
    }

    /** Taps finish; returns the parameters of the finish request it sends. */
    static List<String> finish(Activity activity) {
        // The entries are name:value strings, e.g. cost:12400.
        return finishRequest(activity).getStringArrayListExtra("out_data");
    }

    @Test
    public void theFinishRequestCarriesThisBookingsFareAndPayment() {
        // Without the fare tables the driver types the fare: it is rounded, and no units are sent.
        ActivityController<FinishBookingActivity> screen = open("5001", "1", "12350");
        FinishBookingActivity typed = screen.get();
        assertEquals(View.INVISIBLE, typed.findViewById(R.id.textView_unitsBooking).getVisibility());
        // 12350 typed is rounded to 12400.
        assertEquals(CountryHelper.formatFare(12400, new AppPreferences(typed)),
                ((TextView) typed.findViewById(R.id.textView_BookingValue_Money)).getText().toString());
        List<String> sent = finish(typed);
        // units:0.0 goes out because the fare was typed, not metered.
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("cost:12400", "units:0.0", "payment_method:1")));
        // Each screen is torn down before the next one opens, so the later checks see only their
        // own booking.
        screen.pause().stop().destroy();

        // A free booking ("0") shows no fare and sends none, not the previous booking's.
        screen = open("5002", "0", "30");
        FinishBookingActivity free = screen.get();
        assertEquals(View.INVISIBLE, free.findViewById(R.id.textView_BookingValue_Money).getVisibility());
        // cost:0 shows that the fare of the earlier 5001 booking did not carry over.
        assertTrue(finish(free).contains("cost:0"));
        screen.pause().stop().destroy();

        // A voucher booking without the voucher's code is finished at once as cash.
        screen = open("5003", "3", "30");
        FinishBookingActivity voucher = screen.get();
        sent = finish(voucher);
        // voucher_confirm goes out empty and the payment switches to cash, method 0.
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("voucher_confirm:", "payment_method:0")));
        assertTrue(voucher.isFinishing());
        // The screen closes itself with RESULT_OK and clears the cached booking id.
        assertEquals(Activity.RESULT_OK, shadowOf(voucher).getResultCode());
        assertNull(new AppPreferences(voucher).getCache().getBookingId());
        // Leaving the screen keeps the booking ended (state 1), not on the finish screen (4).
        screen.pause();
        assertEquals(1, new AppPreferences(voucher).getStatusBooking());
        screen.stop().destroy();
    }

    @Test
    public void anInvalidVoucherIsToldBeforeTheBookingCloses() {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // Stored in lower case; the request carries it in upper case as V123.
        prefs.setVoucherCode("v123");
        ActivityController<FinishBookingActivity> screen = open("5004", "3", "30");
        FinishBookingActivity voucher = screen.get();
        Intent request = finishRequest(voucher);
        assertTrue(request.getStringArrayListExtra("out_data").contains("voucher_confirm:V123"));
        Bundle reply = new Bundle();
        // The reply is fed in by hand: code 200 and a body with status 5, which the screen must
        // report as an invalid voucher.
        reply.putString("in_data", "{\"status\":5}");
        // Sending to the request's own receiver delivers the reply as the service would.
        request.<ResultReceiver>getParcelableExtra("receiver").send(200, reply);
        // A second passes: the screen draws its frames, and the reply comes in after them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(voucher.getString(R.string.invalid_voucher), shadowOf(notice).getMessage().toString());
        // The screen stays open while the notice shows, so the booking is not closed before the
        // driver sees it.
        assertTrue(notice.isShowing() && !voucher.isFinishing());
        // Dismissing the notice completes the close: the screen finishes and the booking id is
        // cleared.
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(voucher.isFinishing());
        assertNull(prefs.getCache().getBookingId());
        screen.pause().stop().destroy();
    }
}
