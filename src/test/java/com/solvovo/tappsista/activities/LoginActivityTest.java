/*
 * Checks LoginActivity on AndroidHost against StandInServer. setUp registers a driver who is not
 * yet approved, launches the app and waits for the login screen. Each test then approves the
 * driver, breaks the form or the network, or installs a package, before logging in through the
 * host. Outcomes are read from the resumed activity, the dialog's message text, the stored
 * preferences and the last request of each kind the server recorded.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.AppUtils;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private AndroidHost host;
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        // Registered but not approved; tests that need a full login approve the driver first.
        StandInServer.registerDriver("80012345", "clave1", "Ana", "Ruiz", "3001234567", "ana@example.com", "ABC123", 2);
        host = new AndroidHost();
        app = host.getApplication();
        prefs = new AppPreferences(app);
        host.launch();
        await(() -> host.resumed() instanceof LoginActivity);
    }

    @Test
    public void approvedDriverLogsInAndReachesTheMainScreen() {
        StandInServer.approveDriver("80012345");
        // Granted before login, so the features fetched after check-in include it.
        StandInServer.grantFeature("80012345", "accept_bookings_automatically");
        host.logIn("80012345", "clave1");
        await(() -> host.resumed() instanceof MainActivity);

        Map<String, String> checkin = StandInServer.lastRequest("checkin");
        assertEquals("80012345", checkin.get("cedula"));
        assertEquals("clave1", checkin.get("password"));
        // The profile values are stored under the id the app saved, so that id is read first.
        String id = prefs.getId();
        assertEquals("Ana Ruiz", prefs.getDriverName(id));
        assertEquals("ana@example.com", prefs.getDriverEmail(id));
        assertEquals("3001234567", prefs.getDriverPhone(id));
        // The session key from check-in is the one the features fetch and the push registration send.
        assertEquals(prefs.getDriverKey(), StandInServer.lastRequest("preferences").get("driver_key"));
        await(() -> StandInServer.lastRequest("gcmupdate") != null);
        assertEquals(prefs.getDriverKey(), StandInServer.lastRequest("gcmupdate").get("driver_key"));
        assertEquals("accept_bookings_automatically", prefs.getAvailableFeatures().get(0).getName());
        // Polled until the stored minimum fare reads 4800.
        await(() -> prefs.getMinimumFare() == 4800);
    }

    @Test
    public void theFormIsCheckedBeforeAnyCall() {
        // Each bad form is caught before any call: an empty password, a short id and then a short
        // password; each message is dismissed before the next try.
        host.logIn("80012345", "");
        assertEquals(app.getString(R.string.incomplete_info), dialogMessage());
        host.press("neutral");
        host.logIn("8001", "clave1");
        assertEquals(app.getString(R.string.wrong_login), dialogMessage());
        host.press("neutral");
        host.logIn("80012345", "cla");
        assertEquals(app.getString(R.string.wrong_login), dialogMessage());
        host.press("neutral");
        // With no active network, even the valid form stops at a connection error.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.logIn("80012345", "clave1");
        assertEquals(app.getString(R.string.connection_error), dialogMessage());
        // None of the four tries sent a check-in request to the server.
        assertNull(StandInServer.lastRequest("checkin"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndAnUnapprovedDriverWaits() {
        // The server refuses the wrong password, and the driver is not marked as registered.
        host.logIn("80012345", "clave2");
        awaitMessage(app.getString(R.string.wrong_login));
        assertFalse(prefs.isRegistered());
        host.press("neutral");

        // Right password but not approved: the pending screen shows, and the driver is registered
        // yet not logged in.
        host.logIn("80012345", "clave1");
        await(() -> host.resumed() instanceof PendingActivity);
        assertTrue(((TextView) host.find("textdisplay")).getText().toString().contains("revisión"));
        host.find("btnRegister2");
        assertTrue(prefs.isRegistered());
        assertFalse(prefs.isDriverLoggedIn());
    }

    @Test
    public void aForbiddenAppBlocksTheLogin() {
        StandInServer.approveDriver("80012345");
        PackageInfo forbidden = new PackageInfo();
        // Index 1 of the driver package list is installed, so the login check finds it.
        forbidden.packageName = AppUtils.getDriverPackages().get(1);
        shadowOf(app.getPackageManager()).installPackage(forbidden);
        host.logIn("80012345", "clave1");
        // The message names the package that was found.
        awaitMessage(String.format(app.getString(R.string.illegal_apps_message), forbidden.packageName));
        assertFalse(prefs.isDriverLoggedIn());

        host.press("positive");
        // Confirming sends the driver to the system's application details settings and leaves no
        // activity resumed.
        assertTrue(host.screen().contains(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        assertNull(host.resumed());
    }

    @Test
    public void recoveringThePasswordChecksTheFieldsThenAsksTheServer() {
        host.tap("loginRecoverPassword");
        host.type("dialogEditTextCedula", "80012345");
        // An address with no top-level domain fails the local email check before any request.
        host.type("dialogEditTextEmail", "ana@example");
        host.tap("dialogButtonOk");
        assertEquals(app.getString(R.string.error_wrong_email), dialogMessage());
        host.press("neutral");
        // A well-formed address that does not match the registered driver is refused by the
        // server.
        host.type("dialogEditTextEmail", "otra@example.com");
        host.tap("dialogButtonOk");
        awaitMessage(app.getString(R.string.error_recover_password_fields));
        host.press("neutral");

        host.tap("loginRecoverPassword");
        host.type("dialogEditTextCedula", "80012345");
        host.type("dialogEditTextEmail", "ana@example.com");
        // The matching pair succeeds, and both fields go out in the restore request.
        host.tap("dialogButtonOk");
        awaitMessage(app.getString(R.string.recover_password_success));
        assertEquals("ana@example.com", StandInServer.lastRequest("passwordrestore").get("email"));
        assertEquals("80012345", StandInServer.lastRequest("passwordrestore").get("cedula"));
    }

    @Test
    public void helpTutorialAndRegisterButtons() {
        host.tap("loginHelp");
        // Help opens a screen whose URL extra is the help string resource.
        assertEquals(app.getString(R.string.url_help_solvovo), host.resumed().getIntent().getStringExtra("URL"));
        // Each opened screen is finished by hand, and the login screen is awaited before the next
        // tap.
        host.resumed().finish();
        await(() -> host.resumed() instanceof LoginActivity);
        host.tap("loginTutorial");
        assertTrue(host.resumed() instanceof WebViewActivity);
        assertTrue(host.resumed().getIntent().getStringExtra("URL").endsWith("/driverapp/tutorial.html"));
        host.resumed().finish();
        await(() -> host.resumed() instanceof LoginActivity);

        host.tap("btnRegistrar");
        assertEquals(app.getString(R.string.tap_mig_download_easy), dialogMessage());
    }

    private String dialogMessage() {
        // Null when no dialog is up or it has no message view, so comparisons fail instead of
        // throwing.
        TextView message = host.dialog() == null ? null : (TextView) host.dialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private void awaitMessage(String message) {
        // equals is called on the expected text, so a null dialog message just keeps the wait
        // going.
        await(() -> message.equals(dialogMessage()));
    }

    private void await(BooleanSupplier condition) {
        // Every wait in this class allows 20 seconds.
        assertTrue(host.await(condition, 20));
    }
}
