/*
 * Calls LoginController directly with check-in answers, each one an HTTP code plus a Bundle whose
 * `in_data` holds the JSON. `reply()` then idles the main looper, so the dialogs, toasts and
 * activity starts the controller posts have all happened before the asserts. Each test builds a
 * fresh LoginActivity with Robolectric and a controller on it. Started screens are read from the
 * activity's shadow, and dialogs and toasts from Robolectric's static shadows.
 */
package com.solvovo.tappsista.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.activities.LoginActivity;
import com.solvovo.tappsista.activities.PendingActivity;
import com.solvovo.tappsista.easyMigration.fragments.UpdateDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The check-in answers that the server stand-in doesn't give, handed to LoginController as ServerController does. */
@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

    private LoginActivity activity;
    private LoginController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        controller = new LoginController(activity);
    }

    @Test
    public void updateThreeShowsTheUpdateDialog() {
        // With status 2 and update `'3'`, the update dialog shows and no other screen is started.
        reply("{status:2, message:'', update:'3'}");
        DialogFragment update = (DialogFragment) activity.getFragmentManager().findFragmentByTag(UpdateDialogFragment.TAG);
        assertTrue(update.getDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void statusesOpenTheirScreens() {
        // Status -2 shows a dialog whose text is the answer's message.
        reply("{status:-2, message:'Mantenimiento', update:'1', charge_status:1}");
        assertEquals("Mantenimiento", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Status 5 opens PendingActivity with the message. The defaults given to `getBooleanExtra`
        // are the opposite of the expected values, so a missing extra fails the test.
        reply("{status:5, message:'Bloqueado', update:'1', charge_status:1}");
        Intent blocked = shadowOf(activity).getNextStartedActivity();
        assertEquals(PendingActivity.class.getName(), blocked.getComponent().getClassName());
        assertEquals("Bloqueado", blocked.getStringExtra("display"));
        assertFalse(blocked.getBooleanExtra("button", true));
        assertFalse(blocked.getBooleanExtra("buttonclose", false));

        // Status 2 with `charge_status` 2 opens the pending screen with a close button. The
        // default of false means the extra must be present and true.
        reply("{status:2, message:'Pago pendiente', update:'1', charge_status:2}");
        Intent charge = shadowOf(activity).getNextStartedActivity();
        assertEquals("Pago pendiente", charge.getStringExtra("display"));
        assertTrue(charge.getBooleanExtra("buttonclose", false));
    }

    @Test
    public void aBadOrFailedAnswerAsksToRetry() {
        // An answer with status 2, update `'1'` and no `charge_status` counts as bad and brings up
        // the connection error toast.
        reply("{status:2, message:'', update:'1'}");
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // The toast is reset so the next assertion sees only the toast from the failed request.
        ShadowToast.reset();
        // A 500 with no Bundle stands for a request that failed.
        controller.send(500, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // Neither the bad nor the failed answer starts a screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void reply(String json) {
        Bundle data = new Bundle();
        data.putString("in_data", json);
        controller.send(200, data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
