// Host stand-in: the device's camera hardware, which takes a picture (a JPEG of the scene before the lens) as a phone's camera does.
package com.solvovo.tappsista.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's own shadow hands the picture callbacks an empty array at once; a camera delivers the shutter, then
 * the JPEG of what it sees (in the sensor's landscape orientation) on the looper of the thread that opened it.
 * Registered for every run in robolectric.properties; {@link AndroidHost#cameras()} gives the device its cameras.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    /** The sensor's picture size, 4:3 landscape. */
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 960;

    /**
     * The Camera this shadow is attached to, passed back to every picture callback as its camera
     * argument.
     */
    @RealObject private Camera realCamera;

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Each callback is posted to the main looper rather than called, so none runs until
        // takePicture has returned and that looper runs its queue; posting all of them through one
        // handler keeps the order shutter, raw, jpeg.
        Handler main = new Handler(Looper.getMainLooper());
        if (shutter != null) {
            main.post(shutter::onShutter);
        }
        if (raw != null) {
            // The raw callback is handed null data, never a picture.
            main.post(() -> raw.onPictureTaken(null, realCamera));
        }
        if (jpeg != null) {
            // The JPEG is encoded when this runnable runs, not when takePicture is called.
            main.post(() -> jpeg.onPictureTaken(picture(), realCamera));
        }
    }

    /** What the lens sees, as a JPEG: a light background with a dark card in the middle. */
    public static byte[] picture() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xDDE6EE));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(0x1F3A5F));
        // The card is half the picture in each direction and centred: with 1280 by 960 it starts
        // at (320, 240) and is 640 by 480.
        g.fillRect(WIDTH / 4, HEIGHT / 4, WIDTH / 2, HEIGHT / 2);
        // Releases the graphics context once drawing is done; the pixels stay in image.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            // Rethrown unchecked so that picture() and the posted callback need not declare
            // IOException.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * The device's media store, as far as a picture taken for another app needs it: Android asks it to scan the
     * file that an app targeting SDK 29 or lower names for the picture, and hands the camera app the content Uri it
     * answers, which stands for that file. Queries and inserts find no media.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every scanned path in scan order, shared by all instances; a file's id is its position
         * counted from 1, and the list is only appended to, so an id keeps pointing at the same
         * file.
         */
        private static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Reports the provider as loaded; there is nothing to set up.
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Only the scan call is answered; any other method gets an empty Bundle.
            if (MediaStore.SCAN_FILE_CALL.equals(method)) {
                synchronized (MediaStoreProvider.class) {
                    files.add(new File(arg));
                }
                // The id is the list's size after the add, so the first file scanned answers the
                // external files Uri with id 1, and scanning the same path twice gives it two ids.
                out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size()));
            }
            return out;
        }

        /** The file that a content Uri it answered stands for, or null. */
        static synchronized File file(Uri uri) {
            // An id of 0, a negative id or one beyond the last scan maps to null; id 2 with three
            // files scanned gives the second file, files.get(1).
            int id = (int) ContentUris.parseId(uri);
            return id < 1 || id > files.size() ? null : files.get(id - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // No rows are ever deleted or updated, so both of these report zero.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
