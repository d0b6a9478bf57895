/*
 * Covers the side menu and the push-count metrics for a logged-in driver. Setup registers and
 * approves a driver at the StandInServer and logs in through AndroidHost. One test walks the menu
 * to the account page and then to logout. The other writes the counters into shared preferences
 * directly and calls AppPreferences.recordPushMetrics, then checks what the server received and
 * what is left counting. Waits fail the test after 30 seconds.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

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
public class MenuTappsistaActivityTest {

    private AndroidHost host;
    private Application app;
    private AppPreferences prefs;

    @Before
    public void logIn() {
        StandInServer.start();
        StandInServer.reset();
        StandInServer.registerDriver("52123456", "clave1234", "Marta", "Rojas", "3001112233", "marta@example.com", "XYZ987", 1);
        StandInServer.approveDriver("52123456");
        host = new AndroidHost();
        app = host.getApplication();
        prefs = new AppPreferences(app);
        host.launch();
        await(() -> host.resumed() instanceof LoginActivity);
        host.logIn("52123456", "clave1234");
        await(() -> host.resumed() instanceof MainActivity);
    }

    @After
    public void stopService() {
        host.stopService(LocationService.class);
    }

    @Test
    public void theMenuOpensTheAccountAndLogsTheDriverOutAtTheServer() {
        // Read before logout, because the logout request must carry this key and the driver's
        // login state is cleared.
        String key = prefs.getDriverKey();
        host.tap("btnMenu");
        // Colombia has no fare table: its button is blank and takes no touch.
        Button fareTable = (Button) host.find("Menu_Tappsista_Button_Fare_Table");
        assertEquals("", fareTable.getText().toString());
        assertFalse(fareTable.isClickable());

        host.tap("Menu_Tappsista_Button_My_Account");
        // The account screen is opened with the statistics URL and the profile-photo flag in its
        // intent.
        Intent account = host.resumed().getIntent();
        assertEquals(prefs.getStatisticsUrl(), account.getStringExtra("URL"));
        assertTrue(account.getBooleanExtra("WebView.PROFILE_PHOTO", false));
        // Goes back however many screens the account page opened until the menu is resumed.
        while (!(host.resumed() instanceof MenuTappsistaActivity)) {
            host.back();
        }

        host.tap("Menu_Tappsista_Button_Logout");
        // Confirms the logout dialog.
        host.press("positive");
        await(() -> host.resumed() instanceof LoginActivity && StandInServer.lastRequest("logoutdriver") != null);
        assertEquals(key, StandInServer.lastRequest("logoutdriver").get("driver_key"));
        assertFalse(prefs.isDriverLoggedIn());
    }

    @Test
    public void pushMetricsOfAnEndedWindowArePostedAndCountingStartsAgain() {
        // A push inside the window only counts.
        app.getSharedPreferences("co.solvovo.tappsista", 0).edit().putInt("total_pushes_metrics", 3)
                .putLong("timestamp_push_count_invitations_solvovo", System.currentTimeMillis()).commit();
        prefs.recordPushMetrics();
        assertEquals(4, prefs.getTotalPushesMetrics());

        // The first push after five minutes sends the window's counts and opens a new window.
        long windowStart = System.currentTimeMillis() - 6 * 60 * 1000;
        app.getSharedPreferences("co.solvovo.tappsista", 0).edit()
                .putLong("timestamp_push_count_invitations_solvovo", windowStart).commit();
        prefs.recordPushMetrics();
        await(() -> StandInServer.lastRequest("savepushmetrics") != null);
        Map<String, String> sent = StandInServer.lastRequest("savepushmetrics");
        assertEquals(prefs.getDriverKey(), sent.get("driver_key"));
        // The sent total is the ended window's 4; the push that ended it starts the new count at
        // 1, and the old window's start goes out as day_timestamp.
        assertEquals("4", sent.get("total_pushes"));
        assertEquals(String.valueOf(windowStart), sent.get("day_timestamp"));
        assertEquals(1, prefs.getTotalPushesMetrics());
    }

    private void await(BooleanSupplier condition) {
        assertTrue(host.await(condition, 30));
    }
}
