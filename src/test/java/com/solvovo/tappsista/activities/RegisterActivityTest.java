/*
 * Covers sign-up. openForm seeds the old preferences file with a cedula so that the launch offers
 * sign-up, and fill types a valid driver; both are static and package-visible so other tests can
 * reuse them. Tests check the order of the form's checks, the register request and what it stores,
 * a malformed cities reply, and the pending screen for a cedula the server already knows. Setup
 * resets the server and calls host.cameras() before any launch.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterActivityTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        host = new AndroidHost();
        host.cameras();
    }

    /** The app updated over an earlier version that kept a cedula asks the driver to sign up again; the form opens. */
    static void openForm(AndroidHost host) {
        // A file named "solvovo.tappsista", not the "co.solvovo.tappsista" file the app reads
        // elsewhere in these tests.
        host.getApplication().getSharedPreferences("solvovo.tappsista", 0).edit().putString("cedula", "1234567").commit();
        host.launch();
        host.gps(4.65, -74.1);
        // Gives the launch time to show its dialog before the button is pressed.
        host.waitFor(2);
        host.press("Registrarme");
    }

    /** Fills the form with a valid driver (city Bogotá) and the given confirmation of the password "secreto1". */
    static void fill(AndroidHost host, String cedula, String confirmation) {
        host.type("txtLastName", "Pérez");
        host.type("txtFirstName", "Juan");
        host.type("txtCedula", cedula);
        host.type("txtPasswd", "secreto1");
        host.type("txtConfirm", confirmation);
        host.type("txtPhone", "3001234567");
        host.type("txtEmail", "juan@example.com");
        host.type("txtPlaca", "abc123");
        // Position 2 is the city that the register request sends as city_id "1".
        host.tap("spinner", 2);
    }

    static void awaitScreen(AndroidHost host, Class<?> screen) {
        // The await's result is ignored; the assertion that follows names the screen actually
        // shown and requires that exact class.
        host.await(() -> screen.isInstance(host.resumed()), 10);
        assertEquals(screen, host.resumed().getClass());
    }

    @Test
    public void signUpStoresTheRegistrationAndStartsTheDocumentPhotos() {
        openForm(host);
        fill(host, "79123456", "secreto2");
        host.tap("btnRegister");
        // The mismatch is caught on the phone: no register request is sent.
        assertEquals("Las contraseñas no coinciden.", ShadowToast.getTextOfLatestToast());
        assertNull(StandInServer.lastRequest("register"));

        host.type("txtConfirm", "secreto1");
        host.tap("btnRegister");
        awaitScreen(host, CameraActivity.class);

        assertEquals("79123456", StandInServer.lastRequest("register").get("cedula"));
        // The plate typed as "abc123" is sent in upper case.
        assertEquals("ABC123", StandInServer.lastRequest("register").get("plates"));
        assertEquals("1", StandInServer.lastRequest("register").get("city_id"));
        SharedPreferences stored = host.getApplication().getSharedPreferences("co.solvovo.tappsista", 0);
        // The stored id is the one the server gave this cedula, and the stored registration JSON
        // holds the cedula.
        assertEquals(String.valueOf(StandInServer.driverId("79123456")), stored.getString("id", null));
        assertTrue(stored.getString("previous_register_information", "").contains("\"cedula\":\"79123456\""));
        assertTrue(host.screen().contains("\"Foto de Cédula\""));
    }

    @Test
    public void aMalformedCitiesReplyKeepsTheCitiesShown() {
        openForm(host);
        // The cities call answers a page that isn't the list (a proxy's error page, say).
        ((RegisterActivity) host.resumed()).onCitiesReceived("<html>Bad gateway</html>");
        fill(host, "79123456", "secreto1");
        host.tap("btnRegister");
        awaitScreen(host, CameraActivity.class);
        assertEquals("1", StandInServer.lastRequest("register").get("city_id"));
    }

    @Test
    public void theFormIsCheckedInTheCodesOrderAndNothingIsSent() {
        openForm(host);
        fill(host, "79123456", "secreto1");
        String[][] cases = {
                {"txtLastName", "Li", "Escribe un apellido válido."},
                {"txtFirstName", "1234", "Escribe un nombre válido."},
                {"txtPhone", "2001234567", "El número de celular no es válido."},
                {"txtEmail", "juan@", "El correo electrónico no es válido."},
                {"txtCedula", "1234", "El número de cédula no es válido."},
                {"txtPasswd", "abc", "La contraseña debe tener al menos 5 caracteres."},
                {"txtPlaca", "ab1234", "La placa no es válida."},
        };
        // Each case adds one more fault after the earlier ones, so the first fault in the code's order is shown.
        for (int i = cases.length - 1; i >= 0; i--) {
            host.type(cases[i][0], cases[i][1]);
            host.tap("btnRegister");
            assertEquals(cases[i][2], ShadowToast.getTextOfLatestToast());
        }
        // An empty field is checked before any format, so this message wins over the seven faults
        // still in the form.
        host.type("txtEmail", "");
        host.tap("btnRegister");
        assertEquals("Completa todos los campos.", ShadowToast.getTextOfLatestToast());
        assertNull(StandInServer.lastRequest("register"));
    }

    @Test
    public void aKnownCedulaShowsTheServersMessageWithTheTutorialLink() {
        StandInServer.registerDriver("79123456", "otra55", "Juan", "Pérez", "3001234567", "juan@example.com", "ABC123", 1);
        openForm(host);
        fill(host, "79123456", "secreto1");
        host.tap("btnRegister");
        // A cedula the server knows leads to PendingActivity instead of the photo screen.
        awaitScreen(host, PendingActivity.class);

        String text = ((TextView) host.find("textdisplay")).getText().toString();
        assertTrue(text, text.startsWith("Ya existe un registro con la cédula 79123456."));
        assertTrue(text, text.endsWith("http://static.ridehail.example/driverapp/tutorial.html"));
        host.tap("btnCerrar");
        // Closing leaves no resumed activity.
        assertNull(host.resumed());
    }

    @Test
    public void thePendingScreenShowsAPickupButtonMessageOnce() {
        StandInServer.registerDriver("79123456", "otra55", "Juan", "Pérez", "3001234567", "juan@example.com", "ABC123", 1);
        openForm(host);
        fill(host, "79123456", "secreto1");
        host.tap("btnRegister");
        awaitScreen(host, PendingActivity.class);

        // The dialog count taken before the call lets the test require exactly one new dialog.
        int before = ShadowDialog.getShownDialogs().size();
        AppUtils.showPickupButtonMessage(host.getApplication(), "Acércate a la oficina");
        host.waitFor(0.5);
        assertEquals(1, ShadowDialog.getShownDialogs().size() - before);
        Dialog shown = host.dialog();
        assertEquals("Acércate a la oficina", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        host.press("ok");
        // OK closes the pending screen as well.
        assertNull(host.resumed());
    }
}
