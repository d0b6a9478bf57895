/*
 * Robolectric tests with native graphics for the photo steps: photographing the four documents
 * during sign-up, an upload to a bucket that doesn't exist, and a profile photo from the account
 * page. They read the host's screen dump, looking for quoted view texts, and decode the server's
 * stored uploads to check image sizes. The helpers wait for screen text with a bound and then
 * assert it, so a timeout fails with the screen contents as the message.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.solvovo.tappsista.host.AndroidHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    /**
     * The order must match the order in which the sign-up flow uploads, because the first test
     * compares the whole upload list with a list built in this order.
     */
    private static final String[] DOCUMENTS = {"cedula", "licencia", "tarjeta_propiedad", "soat"};

    private AndroidHost host;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        host = new AndroidHost();
        host.cameras();
    }

    private void awaitScreenText(String text) {
        host.await(() -> host.screen().contains(text), 30);
        // The result of host.await is ignored on purpose; the assertion that follows fails with
        // the screen dump as its message.
        assertTrue(host.screen(), host.screen().contains(text));
    }

    private void photograph(String next) {
        host.tap("button_take_picture");
        // Every shot passes through the review screen with this quoted title before it can be
        // accepted.
        awaitScreenText("\"Esta es la imagen final\"");
        host.tap("button_accept_photo");
        awaitScreenText(next);
    }

    private static BufferedImage image(String bucket, String key) throws Exception {
        // ImageIO returns null for bytes it cannot decode, so an unreadable upload fails the later
        // size checks with a NullPointerException.
        return ImageIO.read(new ByteArrayInputStream(StandInServer.upload(bucket, key)));
    }

    @Test
    public void documentPhotosReachTheBucketAndTheConfirmationMailsThem() throws Exception {
        RegisterActivityTest.openForm(host);
        RegisterActivityTest.fill(host, "79123456", "secreto1");
        host.tap("btnRegister");
        awaitScreenText("\"Foto de Cédula\"");
        // A shot that the driver cancels is taken again and never sent.
        host.tap("button_take_picture");
        awaitScreenText("\"Esta es la imagen final\"");
        host.tap("button_cancel_photo");
        // Cancelling returns to the capture button for the same document, so the next photograph
        // call still covers the Cédula and expects the licence screen after it.
        assertTrue(host.screen().contains("button_take_picture"));
        photograph("\"Foto de Licencia de conducción\"");
        photograph("\"Foto de Tarjeta de propiedad\"");
        photograph("\"Foto de SOAT\"");
        photograph("ConfirmationRegisterActivity");

        int id = StandInServer.driverId("79123456");
        // Object names use the MD5 of the numeric driver id, e.g. "cedula-" followed by 32 hex
        // digits.
        String md5 = com.solvovo.tappsista.utils.Md5Hasher.md5(String.valueOf(id));
        ArrayList<String> expected = new ArrayList<>();
        for (String document : DOCUMENTS) {
            expected.add("driver-documents/" + document + "-" + md5);
            BufferedImage photo = image("driver-documents", document + "-" + md5);
            assertEquals(Arrays.asList(800, 600), Arrays.asList(photo.getWidth(), photo.getHeight()));
        }
        // Comparing the full ordered list proves there were exactly four uploads, so the cancelled
        // shot was never sent.
        assertEquals(expected, StandInServer.uploads());
        assertEquals(String.valueOf(id), StandInServer.lastRequest("imageupload").get("driver_id"));
        assertTrue(host.screen().contains("ConfirmationRegisterActivity_EditText_Plates \"ABC123\""));

        host.tap("ConfirmationRegistrActivity_Button_Send_Emails");
        // The mail leaves through a chooser, so the actual mail intent is the one wrapped inside
        // EXTRA_INTENT.
        Intent mail = host.lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Taxista id = " + id, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> photos = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(DOCUMENTS.length, photos.size());
        for (Uri photo : photos) {
            // Each attachment must point to a non-empty local file, not just to some URI.
            assertTrue(photo.toString(), new File(photo.getPath()).length() > 0);
        }
    }

    @Test
    public void anUploadThatFailsIsReportedAndTheServerIsNotTold() {
        RegisterActivityTest.openForm(host);
        RegisterActivityTest.fill(host, "79123456", "secreto1");
        // The country's configuration names a bucket that S3 doesn't have.
        host.getApplication().getSharedPreferences("co.solvovo.tappsista", 0).edit()
                .putString("bucket_name_documents", "no-such-bucket").commit();
        host.tap("btnRegister");
        awaitScreenText("\"Foto de Cédula\"");
        host.tap("button_take_picture");
        awaitScreenText("\"Esta es la imagen final\"");
        host.tap("button_accept_photo");

        awaitScreenText("No fue posible subir la imagen. Inténtalo de nuevo.");
        // After the failed upload the image-upload request was never made, so the server holds no
        // record of it.
        assertNull(StandInServer.lastRequest("imageupload"));
        host.press("neutral");
        assertTrue(host.resumed() instanceof CameraActivity);
        // register_documents must not have gained a path_file entry, so the failed photo is not
        // recorded as taken.
        assertFalse(host.getApplication().getSharedPreferences("co.solvovo.tappsista", 0)
                .getString("register_documents", "").contains("path_file"));
    }

    @Test
    public void theAccountPageUploadsAProfilePhotoTakenWithTheCameraApp() throws Exception {
        // registerDriver returns the driver id, which names the profile object "driver_profile_"
        // plus the id.
        int id = StandInServer.registerDriver("80111222", "clave55", "Ana", "Gómez", "3109876543", "ana@example.com", "XYZ789", 2);
        StandInServer.approveDriver("80111222");
        host.launch();
        host.gps(4.65, -74.1);
        host.waitFor(2);
        host.logIn("80111222", "clave55");
        awaitScreenText("btnMenu");
        host.tap("btnMenu");
        host.tap("Menu_Tappsista_Button_My_Account");
        // The page doesn't load here, so its loading dialog is put away.
        host.back();
        host.tap("buttonUploadPhoto");
        // Picks item 0 of the photo-source list.
        host.tap("select_dialog_listview", 0);

        host.await(() -> "La imagen se subió correctamente.".equals(ShadowToast.getTextOfLatestToast()), 30);
        assertEquals("La imagen se subió correctamente.", ShadowToast.getTextOfLatestToast());
        BufferedImage photo = image("driver-photos", "driver_profile_" + id);
        // The profile photo must be 256 by 256 and sit in a different bucket from the 800 by 600
        // document photos.
        assertEquals(Arrays.asList(256, 256), Arrays.asList(photo.getWidth(), photo.getHeight()));
        assertEquals(String.valueOf(id), StandInServer.lastRequest("imageupload").get("driver_id"));
        // The same upload request is used as for documents; here it must carry image_type "1".
        assertEquals("1", StandInServer.lastRequest("imageupload").get("image_type"));
    }
}
