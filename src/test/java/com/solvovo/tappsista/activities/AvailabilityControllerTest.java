/*
 * Robolectric tests of the driver's free/busy toggle, run end to end against StandInServer. Each
 * test registers and approves a driver, logs in through the host and waits until the main screen
 * has reported the driver free. The tests then tap the toggle and check the last "busy" value the
 * server received, the button label, the cached status and the bookings button. They poll through
 * await because these changes arrive asynchronously, and they stop the location service after each
 * test.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.LocationService;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityControllerTest {

    private AndroidHost host;
    private Application app;
    private AppPreferences prefs;

    @Before
    public void logIn() {
        // Starting and then resetting the server gives each test an empty server state, so
        // busySent sees only this test's requests.
        StandInServer.start();
        StandInServer.reset();
        StandInServer.registerDriver("80123456", "clave1234", "Luis", "Gomez", "3001234567", "luis@example.com", "ABC123", 1);
        StandInServer.approveDriver("80123456");
        host = new AndroidHost();
        app = host.getApplication();
        prefs = new AppPreferences(app);
        host.launch();
        await(() -> host.resumed() instanceof LoginActivity);
        host.logIn("80123456", "clave1234");
        // Logging in opens the main screen free, and tells the server so.
        await(() -> host.resumed() instanceof MainActivity && "1".equals(busySent()));
    }

    @After
    public void stopService() {
        host.stopService(LocationService.class);
    }

    @Test
    public void driverGoesBusyAndFreeAgain() {
        host.tap("btnlibre");
        await(() -> "2".equals(busySent()));
        // The busy request must carry the driver key that the login stored in preferences.
        assertEquals(prefs.getDriverKey(), StandInServer.lastRequest("busy").get("driver_key"));
        Button button = (Button) host.find("btnlibre");
        assertEquals(app.getString(R.string.change_free), button.getText().toString());
        assertEquals(2, prefs.getCache().getStatus());
        assertEquals(View.GONE, host.resumed().findViewById(R.id.btnRequestBookings).getVisibility());
        // A second tap can't toggle again until the 15 s have passed.
        assertFalse(button.isEnabled());

        await(button::isEnabled);
        host.tap("btnlibre");
        await(() -> "1".equals(busySent()));
        assertEquals(app.getString(R.string.change_busy), button.getText().toString());
        assertEquals(app.getString(R.string.message_title),
                ((TextView) host.find("title")).getText().toString());
        assertEquals(1, prefs.getCache().getStatus());
        // The bookings button comes back asynchronously, so it is awaited instead of asserted at
        // once like the status.
        await(() -> host.resumed().findViewById(R.id.btnRequestBookings).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLostBusyRequestIsUndoneByTheServersAvailability() {
        // With the busy endpoint down, the tap still sets status 2 locally, and the app and the
        // server disagree until a later reply settles it.
        StandInServer.setDown("busy", true);
        host.tap("btnlibre");
        Button button = (Button) host.find("btnlibre");
        assertEquals(2, prefs.getCache().getStatus());
        await(button::isEnabled);

        // MainActivity starts the location service again; the reply to its next report says the driver is free.
        host.gps(4.6097, -74.0817);
        app.startService(new Intent(app, LocationService.class));
        // The status can only return to 1 through the location reply, because no busy request
        // reached the server.
        await(() -> prefs.getCache().getStatus() == 1);
        await(() -> app.getString(R.string.change_busy).equals(button.getText().toString()));
    }

    /**
     * Null until a busy request has arrived, so conditions written as "1".equals(...) stay false
     * instead of throwing.
     */
    private static String busySent() {
        Map<String, String> busy = StandInServer.lastRequest("busy");
        return busy == null ? null : busy.get("busy");
    }

    private void await(BooleanSupplier condition) {
        // Asserting the result turns a timeout into a test failure instead of letting the test go
        // on.
        assertTrue(host.await(condition, 30));
    }
}
