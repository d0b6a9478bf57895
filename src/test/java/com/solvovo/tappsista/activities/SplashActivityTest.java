/*
 * Drives the app from its launcher activity through AndroidHost against StandInServer and checks
 * where the splash screen sends a driver and what it stores in the app's shared preferences. Every
 * test starts from a reset server. Tests seed the preferences file before `host.launch()` and read
 * it back afterwards. The static `await` helper is public because other tests use it to wait for a
 * screen.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String CEDULA = "7000111";

    private final AndroidHost host = new AndroidHost();

    /**
     * This is the preferences file that holds the session (`id`, `driver_key`) and the region
     * (`url_base`). Writing `id` and `driver_key` here before `launch()` is how a test makes the
     * app start logged in.
     */
    private final SharedPreferences prefs = host.getApplication().getSharedPreferences("co.solvovo.tappsista", 0);

    @Before
    public void cleanServer() {
        // The server is started before it is reset, so each test begins with no drivers, features
        // or requests left by an earlier test in the same JVM.
        StandInServer.start();
        StandInServer.reset();
    }

    /** Waits until the activity is on top (at most 30 s). */
    public static void await(AndroidHost host, Class<? extends Activity> type) {
        // `host.await` gives up silently after 30 s. The `assertEquals` below then fails and names
        // the class that is actually on top.
        host.await(() -> type.isInstance(host.resumed()), 30);
        assertEquals(type, host.resumed().getClass());
    }

    private void awaitStored(String key) {
        // This returns after 20 s whether or not the key appeared, so callers still assert on the
        // stored value.
        host.await(() -> prefs.contains(key), 20);
    }

    @Test
    public void newDriverGoesToLoginAndALoggedInOneToMainWithItsFeatures() {
        StandInServer.registerDriver(CEDULA, "clave7", "Luis", "Paz", "3007000111", "luis@example.com", "XYZ789", 1);
        StandInServer.approveDriver(CEDULA);
        host.launch();
        host.gps(4.6097, -74.0817);
        // A driver with no stored session reaches the login screen without the app asking the
        // server for `location`.
        await(host, LoginActivity.class);
        assertNull(StandInServer.lastRequest("location"));
        awaitStored("url_base");
        // The prefix shows that `url_base` came from the server's region answer and not from the
        // region bundled with the app.
        assertTrue(prefs.getString("url_base", "").startsWith("https://api.rides.example/"));
        host.logIn(CEDULA, "clave7");
        await(host, MainActivity.class);
        // The feature is granted only after login, so only the check-in on the restart below can
        // bring it into the stored features.
        StandInServer.grantFeature(CEDULA, "accept_bookings_automatically");

        // Restarting keeps the preferences, so the driver is still logged in. The splash screen
        // shows the version and then routes to the main screen.
        host.restart();
        assertEquals("Versión 1.0", ((TextView) host.find("version")).getText().toString());
        await(host, MainActivity.class);
        // The `preferences` request must carry the same `driver_key` that login stored.
        assertEquals(prefs.getString("driver_key", null), StandInServer.lastRequest("preferences").get("driver_key"));
        assertTrue(prefs.getString("availabeFeatures", "").contains("accept_bookings_automatically"));
    }

    @Test
    public void dataLeftByThePreviousAppAsksEvenALoggedInDriverToRegisterAgain() {
        // The `cedula` goes into a second preferences file, not the app's own. With it present the
        // app opens a dialog, and its positive button leads to registration even though `id` and
        // `driver_key` are set.
        host.getApplication().getSharedPreferences("solvovo.tappsista", 0).edit().putString("cedula", CEDULA).apply();
        prefs.edit().putString("id", "1001").putString("driver_key", "k1").apply();
        host.launch();
        host.press("positive");
        await(host, RegisterActivity.class);
        assertNull(StandInServer.lastRequest("location"));
    }

    @Test
    public void outagesFallBackToTheBundledRegionAndRetryUntilAStaleSessionIsLoggedOut() {
        // Seeds a session whose key the server no longer accepts, then takes down both services
        // the splash screen calls.
        prefs.edit().putString("id", "1001").putString("driver_key", "expired").apply();
        StandInServer.setDown("countryconfig", true);
        StandInServer.setDown("location", true);
        host.launch();
        host.gps(4.6097, -74.0817);
        host.await(() -> ShadowToast.getTextOfLatestToast() != null, 20);
        assertEquals(host.getApplication().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        awaitStored("url_base");
        String urlBase = prefs.getString("url_base", "");
        // The stored value is not empty and lacks the server's prefix, so it is the region bundled
        // with the app.
        assertFalse(urlBase.isEmpty() || urlBase.startsWith("https://api.rides.example/"));
        // After 4 s the splash screen is still on top, so it keeps retrying and does not move on.
        host.waitFor(4);
        assertEquals(SplashActivity.class, host.resumed().getClass());

        // Once `location` answers, the request carries the stale key. The app then drops
        // `driver_key` and sends the driver to log in.
        StandInServer.setDown("location", false);
        await(host, LoginActivity.class);
        assertEquals("expired", StandInServer.lastRequest("location").get("driver_key"));
        assertFalse(prefs.contains("driver_key"));
    }
}
