/*
 * Runs the main screen's ride invitations end to end. Each test registers and approves a driver at
 * the StandInServer, logs in through AndroidHost and gives a GPS position, then creates bookings
 * at the server and watches the screen, the BookingSilo or the server's booking state. Invitation
 * state lives in process-wide singletons (BookingSilo, UniqueStringSet, MainActivity.bookingList,
 * the DialogUtils timers, AppUtils.autoAcceptEnabled), so setup empties them before the launch.
 * Every wait goes through until, which fails the test unless AndroidHost.await sees the condition
 * within its bound: 20 seconds unless another is given.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.invitations.BookingSilo;
import com.solvovo.tappsista.invitations.DistanceComparator;
import com.solvovo.tappsista.invitations.DistanceMatrixRequest;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.DialogUtils;
import com.solvovo.tappsista.utils.DirectInvitation;
import com.solvovo.tappsista.utils.UniqueStringSet;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import appinventor.ai_juansalcedo4.Tappsista.R;
import standin.server.StandInServer;

/** Ride invitations: pushed, listed, spoken, accepted or let go, expired, asked for, and direct. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityInvitationTest {

    /**
     * Used for registration, for login, and as the target of the direct bookings below.
     */
    private static final String CEDULA = "1020304050";

    private AndroidHost host;

    @Before
    public void loggedInFreeDriver() {
        StandInServer.start();
        // Reset after start drops earlier tests' drivers and bookings, so the driver registered
        // next is the only one.
        StandInServer.reset();
        StandInServer.registerDriver(CEDULA, "clave123", "Ana", "Ruiz", "3001234567", "ana@example.com", "ABC123", 1);
        // Approval comes before launch, so the login can reach MainActivity, which the wait below
        // requires.
        StandInServer.approveDriver(CEDULA);
        // A new process: no invitations or dialogs left from an earlier test in this JVM.
        BookingSilo.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).clearBookings();
        UniqueStringSet.getInstance().getItems().clear();
        MainActivity.bookingList.getItems().clear();
        DialogUtils.cancelTimerAndDismissAll();
        // Static, so a value left by any earlier test would carry over; it is set here before the
        // app starts.
        AppUtils.autoAcceptEnabled = false;
        host = new AndroidHost();
        host.launch();
        until(() -> host.resumed() instanceof LoginActivity);
        host.logIn(CEDULA, "clave123");
        // Also waits for any dialog from the login to close, so later dialog() != null checks see
        // only invitations.
        until(() -> host.resumed() instanceof MainActivity && host.dialog() == null);
        // The position lies near the bookings' coordinates and gives LocationService a location
        // for distance requests and location reports.
        host.gps(4.6765, -74.0485);
    }

    /** The process ends: its location reports stop with it. */
    @After
    public void stopServices() {
        host.stopService(LocationService.class);
    }

    @Test
    public void pushedInvitationIsListedSpokenAndAcceptedWithItsEta() {
        // createBooking returns an array whose first element is the booking key.
        String key = StandInServer.createBooking(4.6790, -74.0470, "Calle 100 # 15-20", "Luis")[0];
        until(() -> host.dialog() != null);
        assertEquals("Calle 100 # 15-20", text("text1"));
        // A row holds "minuto" only once a distance answer has come back for it.
        until(() -> row(0).contains("minuto"));
        until(() -> spoken().contains("calle cien número quince veinte"));
        String other = StandInServer.createBooking(4.6850, -74.0400, "Carrera 7 # 72-41", "Eva")[0];
        // The second push replaces the dialog's address; the first booking stays listed, making
        // two rows.
        until(() -> host.dialog() != null && "Carrera 7 # 72-41".equals(text("text1")));
        assertEquals(2, list().getAdapter().getCount());

        // Accepts the booking the dialog shows, the second one, so only it is cached and becomes
        // ACCEPTED while the first stays OPEN.
        host.tap("btne5");
        until(() -> host.resumed() instanceof CarreraActivity);
        assertEquals("Llegada entre 5 y 10 minutos", text("lblEta"));
        assertEquals(other, new AppPreferences(host.getApplication()).getCache().getBookingId());
        // The acceptance went upstream to the server, which gave the booking to this driver.
        until(() -> "ACCEPTED".equals(StandInServer.bookingState(other)));
        assertEquals("OPEN", StandInServer.bookingState(key));
    }

    @Test
    public void closedInvitationStaysOpenExpiresAndIsNotShownAgainNorToABusyDriver() {
        String key = StandInServer.createBooking(4.6790, -74.0470, "Calle 100 # 15-20", "Luis")[0];
        until(() -> host.dialog() != null);
        // The request button stays hidden while an invitation is listed; the wait at the end of
        // the expiry shows it again.
        assertEquals(View.GONE, host.resumed().findViewById(R.id.btnRequestBookings).getVisibility());
        // Closes the dialog without declining: the booking stays OPEN at the server and stays
        // listed.
        host.tap("btnm10");
        assertNull(host.dialog());
        assertEquals("OPEN", StandInServer.bookingState(key));
        assertEquals(1, list().getAdapter().getCount());

        // A location period (60 s at first, then as the server asks) and a second after it came, it leaves the
        // list, and the driver may ask for rides again. (The expiry compares the wall clock with the host's looper
        // clock, which may lag it by a pump's length: the first check can then miss by milliseconds.)
        until(() -> list().getAdapter().getCount() == 0, 2 * 61 + 10);
        until(() -> host.resumed().findViewById(R.id.btnRequestBookings).getVisibility() == View.VISIBLE);

        // GCM delivers the same push again: it is not shown twice.
        push(key);
        // Gives the redelivered push time to be handled before checking that nothing new appeared.
        host.waitFor(2);
        assertEquals(0, list().getAdapter().getCount());
        assertNull(host.dialog());

        // A busy driver's phone drops a booking push.
        host.tap("btnlibre");
        // A key never seen before, so the drop can't come from the check on repeated keys; only
        // the busy state is left.
        push("9" + key);
        host.waitFor(2);
        assertEquals(0, list().getAdapter().getCount());
        assertNull(host.dialog());
    }

    @Test
    public void aDistanceForABookingThatLeftTheListGoesToNoOther() {
        String near = StandInServer.createBooking(4.6790, -74.0470, "Calle 100 # 15-20", "Luis")[0];
        String far = StandInServer.createBooking(4.6850, -74.0400, "Carrera 7 # 72-41", "Eva")[0];
        BookingSilo silo = BookingSilo.getInstance(host.getApplication());
        // Waits for the automatic distance requests to fill in both bookings before the near one's
        // meters are kept.
        until(() -> silo.getBookingCount() == 2 && silo.getBookingAt(0).getDistanceValue() > 0
                && silo.getBookingAt(1).getDistanceValue() > 0);
        DirectInvitation nearBooking = silo.findBookingByKey(near);
        int meters = nearBooking.getDistanceValue();

        // The distances to both are asked for again, and the far one leaves the list before they come back.
        TreeSet<DirectInvitation> both = new TreeSet<DirectInvitation>(new DistanceComparator());
        both.add(nearBooking);
        both.add(silo.findBookingByKey(far));
        // The request is built while both bookings are listed, and the far one is removed before
        // its answer can come back.
        new DistanceMatrixRequest(host.getApplication()).requestDistancesIfNeeded(
                new LatLng(LocationService.getLatitude(), LocationService.getLongitude()), both);
        silo.removeBookingByKey(far);
        host.waitFor(3);
        // The answer meant for the far booking must not be written into the near one.
        assertEquals(meters, nearBooking.getDistanceValue());
    }

    @Test
    public void sixBookingsAtOnceGetTheirDistances() {
        String[] keys = new String[6];
        for (int i = 0; i < keys.length; i++) {
            // Each booking lies 0.001 degrees of latitude north of the one before, so the six
            // points are distinct.
            keys[i] = StandInServer.createBooking(4.6770 + i * 0.001, -74.0480, "Calle " + (100 + i) + " # 15-20", "Luis")[0];
        }
        BookingSilo silo = BookingSilo.getInstance(host.getApplication());
        until(() -> silo.getBookingCount() == 6);
        // Five requests go out at most; each answer gives the distances of the bookings it asked for.
        until(() -> Arrays.stream(keys).filter(key -> silo.findBookingByKey(key).getDistanceValue() > 0).count() >= 5);
    }

    @Test
    public void aStaleBookingClearsOnlyItselfNotANewerOne() {
        StandInServer.createBooking(4.6790, -74.0470, "Calle 100 # 15-20", "Luis");
        // Keeps the first booking's arrival apart from the second's.
        host.waitFor(2);
        String stale = StandInServer.createBooking(4.6850, -74.0400, "Carrera 7 # 72-41", "Eva")[0];
        BookingSilo silo = BookingSilo.getInstance(host.getApplication());
        until(() -> silo.getBookingCount() == 2);
        // The wall clock ran ahead of the timers (the phone slept): this one is older than 48 expiry periods.
        silo.findBookingByKey(stale).setCreatedAt(System.currentTimeMillis() - 49 * 61000L);
        // Fifteen seconds pass, so the newer booking is created well after the stale one's timers
        // were set.
        host.waitFor(15);
        String newer = StandInServer.createBooking(4.6800, -74.0460, "Avenida Boyacá # 80-10", "Eva")[0];
        until(() -> silo.findBookingByKey(newer) != null);

        // The first expiry checks (a location period after the first two came) leave the newer one listed.
        until(() -> silo.findBookingByKey(stale) == null, 70);
        assertNotNull(silo.findBookingByKey(newer));
    }

    @Test
    public void requestRidesListsTheBookingsNearbyThatWereNotShown() {
        // The driver goes busy first, so the two bookings created next reach the server but are
        // not shown on the phone.
        host.tap("btnlibre");
        host.waitFor(1);
        StandInServer.createBooking(4.6790, -74.0470, "Calle 100 # 15-20", "Luis");
        StandInServer.createBooking(4.6800, -74.0460, "Avenida Boyacá # 80-10", "Eva");
        host.waitFor(15);
        // Free again, the driver sees the request button, because nothing is listed.
        host.tap("btnlibre");
        until(() -> host.resumed().findViewById(R.id.btnRequestBookings).isShown());

        // lastOutside is the last intent sent out of the app; an unchanged value later shows that
        // nothing went outside.
        Intent outside = host.lastOutside();
        host.tap("btnRequestBookings");
        until(() -> list().getAdapter().getCount() == 2 && host.dialog() != null);
        // The main screen was brought up within the app, not looked for in another one.
        assertSame(outside, host.lastOutside());
        // The request lists no shown keys, because neither booking reached the list while the
        // driver was busy.
        assertEquals("[]", StandInServer.lastRequest("requestrides").get("shownBookingKeys"));
        assertEquals("Calle 100 # 15-20", text("text1"));
    }

    @Test
    public void directInvitationAcceptedOpensTheBookingAtTheCode() {
        // The first element returned is the booking key, compared with the cached booking id after
        // acceptance.
        String key = StandInServer.directBooking(CEDULA, 4.6770, -74.0490, "María López", "3")[0];
        // The next location report tells it (a minute after the service starts).
        until(() -> host.dialog() != null, 90);
        assertEquals("María López", text("txv_passenger_name"));
        assertEquals("VALE", text("payment"));

        // Accepting opens the ride screen with the passenger's name, shows the secure-code field
        // and caches this booking's id.
        host.tap("btn_accept_invitation");
        until(() -> host.resumed() instanceof CarreraActivity);
        assertEquals("Pasajero: María López", text("lblPassenger"));
        assertTrue(host.find("editText_secure_code").isShown());
        assertEquals(key, new AppPreferences(host.getApplication()).getCache().getBookingId());
    }

    @Test
    public void aDeclinedDirectInvitationLeavesTheNextOneOpen() {
        StandInServer.directBooking(CEDULA, 4.6770, -74.0490, "María López", "0");
        until(() -> host.dialog() != null, 90);
        // Marks when the first dialog was shown, as a base for the wait below.
        long shown = System.nanoTime();
        host.tap("btn_cancel_invitation");
        StandInServer.directBooking(CEDULA, 4.6790, -74.0470, "Luis Gómez", "0");
        until(() -> host.dialog() != null && "Luis Gómez".equals(text("txv_passenger_name")), 60);
        // Past the declined invitation's 40 s, the next one is still open for the driver.
        host.waitFor(45 - (System.nanoTime() - shown) / 1e9);
        assertTrue(host.dialog() != null && "Luis Gómez".equals(text("txv_passenger_name")));
    }

    /** Redelivers the server's booking push for that key to this phone, as GCM may. */
    private void push(String key) {
        // The fields match a booking push for that key; action "a" is passed as it stands.
        Bundle data = new Bundle();
        data.putString("action", "a");
        data.putString("key", key);
        data.putString("latitude", "4.679");
        data.putString("longitude", "-74.047");
        data.putString("approx_address", "Calle 100 # 15-20");
        data.putString("id", key);
        // Sends to the gcm_key that the app last registered with the server through gcmupdate.
        GoogleCloudMessaging.push(StandInServer.lastRequest("gcmupdate").get("gcm_key"), data);
    }

    private ListView list() {
        return (ListView) host.resumed().findViewById(R.id.list_bookings);
    }

    private String row(int position) {
        View item = list().getChildAt(position);
        // Returns an empty string while the row isn't laid out, so until keeps polling instead of
        // throwing.
        return item == null ? "" : ((TextView) item.findViewById(R.id.message)).getText().toString();
    }

    private String text(String idName) {
        return ((TextView) host.find(idName)).getText().toString();
    }

    private static String spoken() {
        // Read by reflection from MainActivity's private static field; it is null until the
        // activity creates its speech engine.
        TextToSpeech tts = ReflectionHelpers.getStaticField(MainActivity.class, "textToSpeech");
        // String.valueOf turns the spoken list into one bracketed string, so a contains check can
        // find a phrase in any entry.
        return tts == null ? "" : String.valueOf(shadowOf(tts).getSpokenTextList());
    }

    private void until(BooleanSupplier condition) {
        until(condition, 20);
    }

    private void until(BooleanSupplier condition, int seconds) {
        // Fails the test here when the condition isn't met in time.
        assertTrue(host.await(condition, seconds));
    }
}
