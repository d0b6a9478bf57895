/*
 * Static helpers that change views of a given Activity: the availability button and auto-accept
 * icon, a button's enabled look, the booking-units label and field, the request-bookings button
 * and a charge banner. All but showChargeBanner wrap their work in Activity.runOnUiThread, so they
 * can be called from any thread; when called off the UI thread, the change happens after the
 * method returns. Each method finds its views by fixed ids with findViewById, so the Activity's
 * current layout must contain those views. The helpers keep no state of their own, though
 * setAvailabilityUi also writes the static AppUtils.autoAcceptEnabled flag.
 */
package com.solvovo.tappsista.activities;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.invitations.RequestButton;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.AppConstants;
import com.solvovo.tappsista.utils.AppUtils;

public class ActivityUiHelper {

    /**
     * The switch inside the posted Runnable unboxes state, so it must be non-null. A value of 1
     * shows the free look, 2 shows the busy look, and any other value changes nothing.
     */
    public static void setAvailabilityUi(final Integer state, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button btnLibre = (Button) activity.findViewById(R.id.btnlibre);
                switch (state) {
                    case 1:

                        TextView msg = (TextView) activity.findViewById(R.id.title);
                        msg.setText(R.string.message_title);
                        // In state 1 the button offers the switch to busy, so it is labelled
                        // change_busy on a green background.
                        btnLibre.setText(R.string.change_busy);
                        btnLibre.setBackgroundResource(R.drawable.green_button);
                        break;
                    case 2:
                        btnLibre.setText(R.string.change_free);
                        btnLibre.setBackgroundResource(R.drawable.red_button);
                        // Going busy also turns off auto-accept, both the static flag and its icon
                        // and background. Going free does not turn it back on.
                        AppUtils.autoAcceptEnabled = false;
                        ImageButton imgPossitionUser = (ImageButton) activity.findViewById(R.id.automaticallyTake);
                        imgPossitionUser.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_autoaccept_off));
                        imgPossitionUser.setBackgroundResource(R.drawable.dark_grey_button);
                        break;
                }
            }
        });
    }

    public static void setButtonEnabled(final boolean enabled, final int viewId, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button _button = (Button) activity.findViewById(viewId);
                _button.setEnabled(enabled);
                // The text colour mirrors the enabled flag: white when enabled, gray when
                // disabled.
                if (enabled) {
                    _button.setTextColor(Color.WHITE);
                } else {
                    _button.setTextColor(Color.GRAY);
                }
            }
        });
    }

    public static void hideBookingUnits(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both the input and its label are removed from layout with GONE, not just made
                // invisible.
                activity.findViewById(R.id.editText_unitsBooking).setVisibility(View.GONE);
                activity.findViewById(R.id.textView_fillUp_Booking_Units).setVisibility(View.GONE);
            }
        });
    }


    /**
     * The label is always shown. The input field is shown only when units booking is set, unless
     * taxi type is 2 while AppConstants.DISTANCE_AND_TIME_ENABLED is on.
     */
    public static void showBookingUnits(final Activity activity, final AppPreferences prefs){
        activity.runOnUiThread(new Runnable() {
                @Override
                    public void run() {
                activity.findViewById(R.id.textView_fillUp_Booking_Units).setVisibility(View.VISIBLE);
                    // When this test fails, the input keeps whatever visibility it had, so a field
                    // hidden earlier by hideBookingUnits stays hidden.
                    if(  ((Float) prefs.getCache().getUnitsBooking() != null && !(prefs.getTaxiType()==2 && AppConstants.DISTANCE_AND_TIME_ENABLED == true ))){
                     activity.findViewById(R.id.editText_unitsBooking).setVisibility(View.VISIBLE);
                }
                    }
             });
    }

    public static void updateRequestButton(final Activity activity, final int visibility, final int bookingStatus) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RequestButton btnRequestBookings = (RequestButton) activity.findViewById(R.id.btnRequestBookings);
                // A new AppPreferences is built from the application context on each call, so the
                // status read below is the value stored at that moment.
                AppPreferences prefs = new AppPreferences(activity.getApplicationContext());

                // The given visibility applies only when call state is not 2, bookingStatus
                // is 1 and request bookings are enabled. Every other case hides the button.
                if ((prefs.getCache().getStatus()) != 2 && bookingStatus == 1) {
                    if (prefs.isRequestRidesEnabled() == true) {
                        btnRequestBookings.setVisibility(visibility);
                    } else {
                        btnRequestBookings.setVisibility(View.GONE);
                    }
                } else btnRequestBookings.setVisibility(View.GONE);

            }
        });
    }

    public static void hideChargeBanner(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(R.id.banner_charge_message);
                relativeLayout.setVisibility(View.GONE);
            }
        });
    }

    public static void showChargeBanner(final Activity activity, String message, int colorBackground, int colorText) {
        // Unlike the other helpers, this runs on the calling thread, so it must be called on the
        // UI thread. colorBackground and colorText are color resource ids, resolved through the
        // Activity's resources.
        final RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(R.id.banner_charge_message);
        relativeLayout.setBackgroundColor(activity.getResources().getColor(colorBackground));
        relativeLayout.setVisibility(View.VISIBLE);
        final TextView textView = (TextView) activity.findViewById(R.id.text_expired_message);
        textView.setTextColor(activity.getResources().getColor(colorText));
        textView.setText(message);
    }

}
