/*
 * Button that asks the server for rides when pressed on MainActivity. It announces the search by
 * speech, disables itself, starts a ride request and re-enables itself after 60 seconds. The
 * disabled state is shown with gray text and the enabled state with black.
 */
package com.solvovo.tappsista.invitations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.Timer;
import java.util.TimerTask;

public class RequestButton extends Button implements View.OnClickListener {

    /**
     * All three constructors register the button as its own click listener, so XML inflation and
     * direct construction behave alike.
     */
    public RequestButton(Context context) {
        super(context);
        setupClickListener();
    }

    public RequestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
    }

    public RequestButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupClickListener();
    }

    private void setupClickListener() {
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Activity activity = TappsistaApplication.getCurrentActivity();

        // A click when the current activity is null or not MainActivity does nothing, not even
        // disabling the button.
        if (activity != null) {

            if (activity instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) activity;
                MainActivity.speakText(mainActivity.getApplicationContext(), getResources().getString(R.string.searching_bookings));

                // Click handlers already run on the UI thread, so runOnUiThread runs this at once.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setButtonEnable(false);
                    }
                });

                AppPreferences appPreferences = new AppPreferences(mainActivity.getApplicationContext());
                RideRequestManager requestManager = new RideRequestManager();
                // The button is disabled whatever the request's outcome; only the timer re-enables
                // it.
                requestManager.requestRides(appPreferences);

                // Each click starts its own Timer thread, which its task ends. The task fires off
                // the UI thread, so re-enabling goes through runOnUiThread.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setButtonEnable(true);
                            }
                        });
                        timer.cancel();
                    }
                };

                // 60000 ms, so the button comes back after 60 s.
                timer.schedule(task, 60000);
            }

        }
    }

    /**
     * Keeps the enabled state and text color in step: black when enabled, gray when disabled.
     */
    public void setButtonEnable(boolean value) {
        setEnabled(value);
        if (value) {
            setTextColor(Color.BLACK);
        } else {
            setTextColor(Color.GRAY);
        }
    }

}
