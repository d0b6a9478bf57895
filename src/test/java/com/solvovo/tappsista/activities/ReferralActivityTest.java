/*
 * Covers the referral form. Setup logs a driver in and taps the referral button, so every test
 * starts on ReferralActivity. The tests check the form's own checks through the latest toast, a
 * sent referral and the fields the server received, a refusal for a phone the server already
 * knows, and a send that meets a short outage and is sent again. Waits fail the test after 30
 * seconds.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ProgressDialog;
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
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReferralActivityTest {

    private AndroidHost host;
    private Application app;

    @Before
    public void logIn() {
        StandInServer.start();
        StandInServer.reset();
        StandInServer.registerDriver("79456123", "clave1234", "Jorge", "Mora", "3007778899", "jorge@example.com", "DEF321", 1);
        StandInServer.approveDriver("79456123");
        host = new AndroidHost();
        app = host.getApplication();
        host.launch();
        await(() -> host.resumed() instanceof LoginActivity);
        host.logIn("79456123", "clave1234");
        await(() -> host.resumed() instanceof MainActivity);
        host.tap("btnReferral");
    }

    @After
    public void stopService() {
        host.stopService(LocationService.class);
    }

    @Test
    public void aReferralIsCheckedSentAndConfirmed() {
        // The screen shows the referral bonus amount.
        assertTrue(text("money").contains("$10000"));
        host.type("txtNameReferral", "Carlos Perez");
        // Five digits fail the phone check while the name is valid; the next case turns it around
        // with a name of only spaces.
        host.type("txtPhoneReferral", "12345");
        host.tap("btnRegisterReferral");
        assertEquals(app.getString(R.string.wrong_phone), ShadowToast.getTextOfLatestToast());
        host.type("txtNameReferral", "  ");
        host.type("txtPhoneReferral", "3109876543");
        host.tap("btnRegisterReferral");
        assertEquals(app.getString(R.string.wrong_referred), ShadowToast.getTextOfLatestToast());

        host.type("txtNameReferral", "Carlos Perez");
        host.tap("btnRegisterReferral");
        // The result dialog is the one with a neutral button (button3), which tells it apart from
        // the progress dialog.
        await(() -> host.dialog() != null && host.dialog().findViewById(android.R.id.button3) != null);
        assertEquals(app.getString(R.string.referral_success), text("message"));
        Map<String, String> sent = StandInServer.lastRequest("referral");
        assertEquals("Carlos Perez", sent.get("referred_name"));
        assertEquals("3109876543", sent.get("phone_number"));
        assertEquals(new AppPreferences(app).getDriverKey(), sent.get("driver_key"));
        // On success the neutral button leaves the form for MainActivity; on a refusal it leaves
        // the form open.
        host.press("neutral");
        assertTrue(host.resumed() instanceof MainActivity);
    }

    @Test
    public void aPhoneAlreadyKnownIsRefusedAndTheFormStaysOpen() {
        host.type("txtNameReferral", "Jorge");
        // The logged-in driver's own phone, already registered at the server in setup.
        host.type("txtPhoneReferral", "3007778899");
        host.tap("btnRegisterReferral");
        await(() -> host.dialog() != null && host.dialog().findViewById(android.R.id.button3) != null);
        assertEquals(app.getString(R.string.referral_already_registered), text("message"));
        host.press("neutral");
        assertTrue(host.resumed() instanceof ReferralActivity);
    }

    @Test
    public void aReferralMetByAShortOutageIsSentAgainAndConfirmed() {
        // The referral endpoint fails until it is set up again; the test waits for the first try,
        // then one second, before restoring it.
        StandInServer.setDown("referral", true);
        host.type("txtNameReferral", "Carlos Perez");
        host.type("txtPhoneReferral", "3109876543");
        host.tap("btnRegisterReferral");
        await(() -> StandInServer.lastRequest("referral") != null);
        host.waitFor(1);
        StandInServer.setDown("referral", false);
        // A result dialog, not the progress dialog, means the send made after the outage was
        // answered.
        await(() -> host.dialog() != null && !(host.dialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.referral_success), text("message"));
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private void await(BooleanSupplier condition) {
        assertTrue(host.await(condition, 30));
    }
}
