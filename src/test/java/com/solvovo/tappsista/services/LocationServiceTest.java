package com.solvovo.tappsista.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.activities.LoginActivity;
import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.location.LocationUpdater;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private static final String CEDULA = "80123456";

    private AndroidHost host;
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        StandInServer.start();
        // Reset after start clears what earlier tests left on the server, so each test sees only
        // this driver.
        StandInServer.reset();
        StandInServer.registerDriver(CEDULA, "clave1234", "Luis", "Gomez", "3001234567", "luis@example.com", "ABC123", 1);
        StandInServer.approveDriver(CEDULA);
        host = new AndroidHost();
        app = host.getApplication();
        prefs = new AppPreferences(app);
        host.launch();
        await(() -> host.resumed() instanceof LoginActivity);
    }

    @After
    public void stopService() {
        // Stops the service a test may have started, so it does not run on into the next test.
        host.stopService(LocationService.class);
    }

    @Test
    public void reportsThePositionAndAppliesTheReply() {
        host.gps(4.6097, -74.0817);
        logIn();
        // The reports go out asynchronously, so the test waits until both endpoints have a lat
        // before checking them.
        await(() -> sent("location", "lat") != null && sent("updatelocation", "lat") != null);
        for (String endpoint : new String[] {"location", "updatelocation"}) {
            assertEquals("4.6097", sent(endpoint, "lat"));
            assertEquals("-74.0817", sent(endpoint, "lon"));
            assertEquals(prefs.getDriverKey(), sent(endpoint, "driver_key"));
        }
        // The app-wide position, which the trip screens report, is the fix's.
        TappsistaApplication application = (TappsistaApplication) app;
        assertEquals(4.6097, application.getLatitude(), 0);
        assertEquals(-74.0817, application.getLongitude(), 0);
        TextView gps = (TextView) host.find("gps");
        await(() -> gps.getCurrentTextColor() == app.getColor(R.color.green));

        // The next reply carries the account's charge state and an operator message.
        StandInServer.setCharge(CEDULA, 3, "Tu cuenta vence mañana");
        StandInServer.messageDriver(CEDULA, 1, "Hola conductor");
        host.gps(4.6200, -74.0700);
        app.startService(new Intent(app, LocationService.class));
        // The test waits for a dialog before checking the effects of the reply.
        await(() -> host.dialog() != null);
        // 4.6200 is sent as "4.62", the shortest text form of the double.
        assertEquals("4.62", sent("location", "lat"));
        assertEquals(3, prefs.getChargeStatus());
        // The charge message is shown upper-cased.
        assertEquals("TU CUENTA VENCE MAÑANA", ((TextView) host.resumed().findViewById(R.id.text_expired_message)).getText().toString());
        assertEquals(View.VISIBLE, host.resumed().findViewById(R.id.banner_charge_message).getVisibility());
        // Starting the service again replaced its location provider instead of adding one.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void theFallbackKeepsAGoodFixOverACoarserOneHalfASecondLater() {
        // A GPS reading at 4.6097, then 0.5 s later a network reading at 4.6100 with 30 as its
        // last argument; the updater must still hold 4.6097.
        LocationUpdater fallback = new LocationUpdater(app);
        host.gps(4.6097, -74.0817);
        host.waitFor(0.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(AndroidHost.fix(LocationManager.NETWORK_PROVIDER, 4.6100, -74.0817, 30));
        host.pump();
        assertEquals(4.6097, fallback.getLocation().getLatitude(), 0);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsEndsAtTheLoginScreen() {
        logIn();
        // Resetting drops the logged-in driver from the server, so the service's next request is
        // refused, and the app must log out and stop the service.
        StandInServer.reset();
        app.startService(new Intent(app, LocationService.class));
        await(() -> host.resumed() instanceof LoginActivity);
        assertFalse(prefs.isDriverLoggedIn());
        assertNull(host.service(LocationService.class));
    }

    @Test
    public void pushRegistrationRetriesAndRegistersAgainOnATokenRefresh() {
        // With gcmupdate down the token upload fails; the test expects a GCMRegistration retry
        // alarm carrying the same token that was sent, a heartbeat alarm, and still no token on
        // the server.
        StandInServer.setDown("gcmupdate", true);
        logIn();
        await(() -> alarmFor(GCMRegistration.class) != null);
        String token = sent("gcmupdate", "gcm_key");
        assertEquals(token, alarmFor(GCMRegistration.class).getStringExtra("gcm_key"));
        assertTrue(alarmFor(GCMHeartBeat.class) != null);
        assertFalse(hasPushToken());

        StandInServer.setDown("gcmupdate", false);
        // An intent with the InstanceID action, sent to the app's own package, plays a token
        // refresh; with the endpoint back up, registration must reach the server.
        app.startService(new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName()));
        await(this::hasPushToken);
    }

    private void logIn() {
        host.logIn(CEDULA, "clave1234");
        await(() -> host.resumed() instanceof MainActivity);
    }

    /** The intent of the alarm set for the given service, or null. */
    private Intent alarmFor(Class<?> service) {
        // Scans every scheduled alarm's saved intent and returns the first whose component is the
        // service's class; intents without a component are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Whether the server can push to the driver: an operator push fails without a registered token. */
    private boolean hasPushToken() {
        // Sends a real push of "Hola" as a side effect; only IllegalStateException counts as no
        // token, and other failures propagate.
        try {
            StandInServer.pushText(CEDULA, "Hola");
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private static String sent(String endpoint, String param) {
        Map<String, String> request = StandInServer.lastRequest(endpoint);
        // Null when the endpoint has had no request yet or the request lacks the parameter.
        return request == null ? null : request.get(param);
    }

    private void await(BooleanSupplier condition) {
        // Asserts, so a condition not met within host.await's limit of 30 fails the test.
        assertTrue(host.await(condition, 30));
    }
}
