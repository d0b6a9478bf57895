/*
 * Rebuilds FinishBookingActivity with a saved-state Bundle from a cached booking request, as when
 * the process is recreated. It then checks the finish request the screen sends, read through
 * FinishBookingActivityTest.finish.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The finish screen comes back from its saved state in a new process: this class runs in a JVM of its own, where
 * no earlier finish screen has left its static fields.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishBookingRestoreTest {

    @Test
    public void aScreenRestoredInANewProcessSendsTheFinish() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(app);
        // Booking 5005, payment method 1 and 12350 typed, so the cost sent is 12400 after
        // rounding.
        prefs.getCache().saveBookingRequest("5005", "Ana", "1", "Calle 1", 4.6, -74.08, "", 1);
        prefs.getCache().setUnitsBooking("12350");
        Intent intent = new Intent(app, FinishBookingActivity.class).putExtra(MainActivity.BOOKING_TIME, 600f);
        FinishBookingActivity screen = Robolectric.buildActivity(FinishBookingActivity.class, intent)
                .setup(new Bundle()).get();
        List<String> sent = FinishBookingActivityTest.finish(screen);
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("booking_key:5005", "cost:12400", "payment_method:1")));
    }
}
