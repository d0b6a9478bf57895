/*
 * Drives the driver's screen for an accepted booking, from heading to the pickup, through
 * reporting arrival, to confirming the passenger's security code. onCreate reads the booking from
 * AppPreferences and the launch intent, starts a trip chronometer, and wires buttons that send the
 * arrival report through APIService (the reply comes back in onResult) and the code check through
 * ConfirmBookingTask. After a successful arrival the code input appears and a reminder chronometer
 * prompts every five minutes; a correct code starts TaximeterService and ends the activity. Static
 * fields, mostly in ActivityState, carry timer bases, the arrived flag and the pending request
 * across recreation, and each exit this class triggers goes through finishWithResult, which tears
 * down the chat and location tracking.
 */
package com.solvovo.tappsista.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvovo.tappsista.chat.ChatClient;
import com.solvovo.tappsista.models.booking.DriverBookingInfo;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.APIService;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.services.TaximeterService;
import com.solvovo.tappsista.utils.AdjustableTextView;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.DialogUtils;
import com.solvovo.tappsista.utils.DirectInvitation;
import com.solvovo.tappsista.utils.OkHttpHelper;
import com.solvovo.tappsista.utils.ServerResultReceiver;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServerResultReceiver.ResultListener so APIService replies to the arrival report land
 * in onResult; the listener is attached in onCreate and onResume and detached in onPause.
 */
public class CarreraActivity extends BaseActivity implements ServerResultReceiver.ResultListener {

    /**
     * May be called off the UI thread; it posts to the UI thread and drops the message when
     * activityVisible is false, that is after onPause or onDestroy.
     */
    public void showChatMessage(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (activityVisible) {
                    showChatRequest(message);
                }
            }
        });
    }

    /**
     * Dismisses any dialog held in currentDialog first, so only one of these tracked dialogs is up
     * at a time; the positive button opens ChatActivity and the negative one dismisses and stops
     * any speech.
     */
    protected void showChatRequest(String message) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        alertDialogBuilder.setIcon(R.drawable.ic_launcher);
        alertDialogBuilder.setTitle(R.string.button_user_chat);

        alertDialogBuilder.setMessage(message);


        alertDialogBuilder.setPositiveButton(R.string.alert_button_open_chat, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Open Chat");
                Intent passengerChatIntent = new Intent(CarreraActivity.this, ChatActivity.class);
                startActivity(passengerChatIntent);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Reject Chat");
                dialog.dismiss();
                MainActivity.stopSpeech();
            }
        });

        // The dialog is only built and shown while the activity is not finishing, and the message
        // is then also spoken through MainActivity.speakWithSound.
        if (!this.isFinishing()) {
            currentDialog = alertDialogBuilder.create();
            currentDialog.show();
            // The message view is only reachable after show(), which is why the styling follows
            // it.
            TextView textView = (TextView) currentDialog.findViewById(android.R.id.message);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(20);
            DialogUtils.styleDialogButtons(currentDialog);
            MainActivity.speakWithSound(this, message, false);
        }
    }

    /**
     * Static so the chat client outlives a single activity instance; it is created in
     * initSessionManager and torn down in finishWithResult.
     */
    public static ChatClient chatClient;

    protected static final String logTag = "CarreraActivity";
    private OkHttpHelper httpClient = new OkHttpHelper();

    private ServerResultReceiver resultReceiver;

    private Chronometer tripTimer;
    private Chronometer reminderTimer;
    private EditText secureCodeInput;
    private Gson gson;
    /**
     * Counts confirmation attempts starting at 1; values above 3 switch the code input into the
     * forgot-code state, both after a failed request and on restore.
     */
    private int codeAttempts;
    private Button sendCodeButton;
    /**
     * Stored in ActivityState.pendingAction to tell which request a restored progress dialog or a
     * reply belongs to.
     */
    public static final int MODE_ARRIVE = 1;
    public static final int MODE_SEND_CODE = 2;
    /**
     * Static visibility flag read by showChatMessage; true from onCreate or onResume until onPause
     * or onDestroy.
     */
    public static boolean activityVisible = false;
    /**
     * Five minutes in seconds; checkSecureCodeReminder fires when the elapsed reminder seconds are
     * a nonzero multiple of this, e.g. 300 and 600.
     */
    protected static final long REMINDER_INTERVAL_SECONDS = 60 * 5;

    /**
     * When true, the result set on exit becomes 6 instead of 1, 3 or RESULT_OK; it is restored
     * from ActivityState.pendingCancelFlag.
     */
    private boolean isPendingFinish;

    /**
     * Static so the static updateBookingState can reach it; it is only assigned in onCreate, so
     * updateBookingState needs an onCreate to have run first.
     */
    private static AppPreferences dataProvider;
    /**
     * Bundle key for the reminder chronometer's base, written in onSaveInstanceState and read back
     * in onCreate.
     */
    private static final String chronometerBaseKey = "CHORNOMETER_KEy";
    private String bookingKey;

    /**
     * Expected minutes to pickup from the intent's "eta" extra; the trip timer's tick compares
     * whole elapsed minutes against it.
     */
    private static int etaMinutes = 0;
    /**
     * One-shot flag for the ETA alert; it is armed only on a fresh start, so a recreated activity
     * keeps whatever value it had.
     */
    private static boolean etaAlertPending = false;
    /**
     * Static so it survives recreation, though onCreate resets it and then restores it from
     * ActivityState.arrivedFlag.
     */
    private static boolean arrived;

    /**
     * Static progress dialog for the arrival report or a restored pending request;
     * onRetainNonConfigurationInstance dismisses it and records whether it was showing.
     */
    private static ProgressDialog progressDialog;
    /**
     * Holds the latest chat, report-problem or reminder dialog so the next one can dismiss it and
     * onPause can close it.
     */
    public AlertDialog currentDialog;

    /**
     * Lets the wait-five-minutes dialog appear at most once per fresh start;
     * showWaitFiveMinutesDialog clears it after its first call whether or not it showed.
     */
    private static boolean showWaitAlert = false;
    /**
     * Tells a recreated activity whether to restart the reminder chronometer whose base it
     * restores from the bundle.
     */
    private static boolean reminderRunning = false;


    private TappsistaApplication app;
    /**
     * Loop condition for statusThread; set true in onCreate and false in onDestroy, which lets the
     * thread leave its loop within about a second.
     */
    private boolean running;


    /**
     * Background poller that once per second posts a UI update colouring the gps and internet
     * labels green or dark red; it is started once, from onCreate.
     */
    Thread statusThread = new Thread(new Runnable() {

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The GPS label is green only when the GPS provider is enabled,
                            // whether or not a fix exists.
                            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                TextView gpsStatus = (TextView) findViewById(R.id.gps);
                                int darkRed = getResources().getColor(R.color.darkRed);
                                gpsStatus.setTextColor(darkRed);
                            } else {
                                TextView gpsStatus = (TextView) findViewById(R.id.gps);
                                int green = getResources().getColor(R.color.green);
                                gpsStatus.setTextColor(green);
                            }

                            int green = getResources().getColor(R.color.green);
                            int darkRed = getResources().getColor(R.color.darkRed);
                            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                            // The internet label is green only when an active network exists and
                            // reports both available and connected; every other case, including no
                            // active network, turns it dark red.
                            if ((connectivityManager.getActiveNetworkInfo() != null) && (connectivityManager.getActiveNetworkInfo()).isAvailable() && (connectivityManager.getActiveNetworkInfo()).isConnected()) {
                                TextView internetStatus = (TextView) findViewById(R.id.internet);
                                internetStatus.setTextColor(green);
                            } else {
                                TextView internetStatus = (TextView) findViewById(R.id.internet);
                                internetStatus.setTextColor(darkRed);
                            }
                        } catch (Exception e) {

                        }
                    }
                });

            }
        }
    });


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(R.style.BlackTheme);
        activityVisible = true;
        setContentView(R.layout.activity_carrera);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Reuses the receiver retained across a configuration change, so an APIService reply to a
        // request sent before recreation still reaches this instance; a new receiver is made only
        // when none was retained.
        resultReceiver = ActivityState.receiver;

        if (resultReceiver == null) {
            resultReceiver = new ServerResultReceiver(new Handler());
        }
        resultReceiver.setListener(this);

        // If a progress dialog was up at recreation, a matching one is shown again based on
        // pendingAction; it is dismissed when onResult arrives.
        if (ActivityState.dialogWasShowing) {
            if (ActivityState.pendingAction == MODE_ARRIVE) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(R.string.reporting_arrive);
                progressDialog.setMessage(getResources().getText(R.string.please_wait));
                progressDialog.show();
            }
            if (ActivityState.pendingAction == MODE_SEND_CODE) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(R.string.sending_code);
                progressDialog.setMessage(getResources().getText(R.string.please_wait));
                progressDialog.show();
            }
        }


        // The static dataProvider is assigned here, before any call to updateBookingState further
        // down.
        dataProvider = new AppPreferences(getApplicationContext());
        app = (TappsistaApplication) getApplicationContext();

        String recipientName = dataProvider.getCache().getRecipientName();
        TextView lblRecipientName = (TextView) findViewById(R.id.lbl_Recipient_Name);

        if (!TextUtils.isEmpty(recipientName)) {
            lblRecipientName.setText(String.format("%s %s", getString(R.string.recipient_name), recipientName));
        } else {
            lblRecipientName.setVisibility(View.GONE);
        }

        Button btnChat = (Button) findViewById(R.id.button_chat);
        // A support-chat value of 0 hides the chat button.
        if (dataProvider.getCache().getSupportChat() == 0) {
            btnChat.setVisibility(View.GONE);
        }

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Open Chat");
                Intent passengerChatIntent = new Intent(CarreraActivity.this, ChatActivity.class);
                startActivity(passengerChatIntent);
            }
        });

        IntentFilter pickupMessageFilter = new IntentFilter("com.solvovo.tappsista.DISPLAY_MESSAGE_PICKUP");
        // On API 33 and up the receiver is registered as not exported, so other apps cannot
        // deliver this action to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiver, pickupMessageFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, pickupMessageFilter);
        }
        String driverKey = dataProvider.getId();
        AdjustableTextView textView = (AdjustableTextView) findViewById(R.id.tappsista);
        textView.setText(dataProvider.getDriverName(driverKey));
        arrived = false;
        isPendingFinish = false;
        // running must be true before the thread starts, or its loop exits at once.
        running = true;
        statusThread.start();
        // Without a booking id there is nothing to track: saved trip state is cleared, booking
        // state set to 1 and the activity finishes, skipping the rest of setup.
        bookingKey = dataProvider.getCache().getBookingId();
        if (bookingKey == null) {
            ActivityState.elapsedTime = null;
            ActivityState.arrivedFlag = null;
            updateBookingState(1);
            finishWithoutResult();
        } else {
            final StringBuilder address = new StringBuilder();
            tripTimer = (Chronometer) findViewById(R.id.lblTime);
            tripTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer arg0) {
                    // Elapsed trip time in milliseconds since the chronometer's base; integer
                    // division turns it into whole minutes, e.g. 10 min 59 s gives 10.
                    long currentMillis = SystemClock.elapsedRealtime() - tripTimer.getBase();

                    long minutesElapsed = (currentMillis / 1000) / 60;

                    // With etaMinutes 10, every tick from 10:00 to 10:59 matches, so
                    // etaAlertPending makes the spoken alert and report-problem dialog happen
                    // once; an eta of 0 disables the alert.
                    if (etaMinutes != 0) {
                        if (minutesElapsed == etaMinutes) {
                            if (etaAlertPending) {
                                etaAlertPending = false;
                                MainActivity.speakText(CarreraActivity.this, getResources().getString(R.string.eta_alert_message));
                                showReportProblemDialog(R.string.eta_alert_message);
                            }
                        }
                    }
                }

            });

            // Second chronometer that only drives the secure-code reminder; it runs after a
            // successful arrival report.
            reminderTimer = (Chronometer) findViewById(R.id.chronometer_reminder_code);
            reminderTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Runs on each chronometer tick, about once a second.
                    checkSecureCodeReminder();
                }
            });

            // A fresh start builds a new chat client and clears the reminder and chat arrival
            // state; a recreation keeps the existing ones.
            if (savedInstanceState == null) {
                initSessionManager();
                reminderRunning = false;
                ChatActivity.afterArrive = false;
            }

            if (savedInstanceState != null) {
                // Restores the reminder base so its five-minute cycle continues from the original
                // arrival time instead of restarting.
                long resumedBase = savedInstanceState.getLong(chronometerBaseKey);
                if (resumedBase != 0) {
                    reminderTimer.setBase(resumedBase);
                    if (reminderRunning) {
                        reminderTimer.start();
                    }
                }
            }

            TextView etaTextView = (TextView) findViewById(R.id.lblEta);
            Intent i = getIntent();
            String passengerName = "";
            if (i.hasExtra("passenger")) {
                passengerName = getIntent().getStringExtra("passenger");
            }

            // The address comes from the intent when present, otherwise from the cached booking; a
            // second address line is appended after a space unless it is the text "null" in any
            // letter case.
            if (i.hasExtra("address")) {
                address.append(getIntent().getStringExtra("address"));
            } else {
                address.append(dataProvider.getCache().getAdd());
            }

            if (i.hasExtra("address2")) {
                String address2 = getIntent().getStringExtra("address2");
                if (!address2.equalsIgnoreCase("null")) {
                    address.append(" ").append(address2);
                }
            }

            TextView passengerTextView = (TextView) findViewById(R.id.lblPassenger);
            passengerTextView.setText(String.format("Pasajero: %s", passengerName));
            Button btnDestination = (Button) findViewById(R.id.lblDestination);
            btnDestination.setText(address.toString());

            // The StringBuilder is final and captured, so the zoom dialog shows the same combined
            // address as the button.
            btnDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Open Zoom Address");
                    showZoomAddress(address.toString());
                }
            });

            // The eta extra defaults to 15 minutes; 5 and 10 get their own labels, and every other
            // value, including 15, uses the longest label.
            etaMinutes = i.getIntExtra("eta", 15);
            if (etaMinutes == 5) {
                etaTextView.setText(getResources().getString(R.string.text_less_than_five_minutes));
            } else if (etaMinutes == 10) {
                etaTextView.setText(getResources().getString(R.string.text_five_to_ten_minutes));
            } else {
                etaTextView.setText(getResources().getString(R.string.text_more_than_fifteen_minutes));
            }

            // The cached booking status is set to 3 and the stored booking state to 2 while the
            // trip screen is open; finishWithResult later sets the cache status to 2.
            dataProvider.getCache().setStatus(3);
            CarreraActivity.updateBookingState(2);

            Button btnWaze = (Button) findViewById(R.id.waze);
            btnWaze.setOnClickListener(wazeClickListener);

            String version = app.getVersionName();
            TextView versionTextView = (TextView) findViewById(R.id.textView_version_app_carrera);
            versionTextView.append(version);

            sendCodeButton = (Button) findViewById(R.id.button_send_code);
            secureCodeInput = (EditText) findViewById(R.id.editText_secure_code);
            // The code input accepts at most two characters with a numeric keyboard; it and the
            // send button stay hidden until arrival is confirmed.
            secureCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
            sendCodeButton.setVisibility(View.INVISIBLE);
            secureCodeInput.setVisibility(View.GONE);
            secureCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            secureCodeInput.setBackgroundColor(Color.WHITE);
            sendCodeButton.setTextColor(Color.WHITE);
            // Attempts start at 1, so with code mode "0" the count reaches 4 on the third failed
            // confirmation, which is when the forgot-code state takes over.
            codeAttempts = 1;

            // A restored attempt count above 3 brings back the forgot-code state without another
            // failed request.
            if (savedInstanceState != null) {
                codeAttempts = savedInstanceState.getInt("intentos");
                if (codeAttempts > 3) {
                    // Clearing the filters lets the fixed text below exceed the two-character
                    // limit; with the input hidden but non-empty, a tap on the renamed button
                    // sends that text as the code.
                    secureCodeInput.setFilters(new InputFilter[0]);
                    secureCodeInput.setText("code_override");
                    secureCodeInput.setVisibility(View.GONE);
                    sendCodeButton.setText(R.string.forgot_code);
                }
            }

            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Confirm Code");
                    // Blank or whitespace-only input sends nothing; the untrimmed text is what
                    // gets sent.
                    if (!secureCodeInput.getEditableText().toString().trim().isEmpty()) {
                        confirmCode(secureCodeInput.getText().toString());
                    }
                }
            });

            final Button startButton = (Button) findViewById(R.id.btniniciar);

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Arrive");
                    // The button is disabled while this handler runs and re-enabled at its end,
                    // once the service request has been started.
                    startButton.setEnabled(false);
                    // Stopping the timer and saving the elapsed time freezes the pickup duration;
                    // if the report fails, onResult restarts the timer on the same base, so the
                    // count carries on as if never paused.
                    tripTimer.stop();

                    ActivityState.elapsedTime = SystemClock.elapsedRealtime() - tripTimer.getBase();

                    progressDialog = new ProgressDialog(CarreraActivity.this);
                    progressDialog.setTitle(R.string.reporting_arrive);
                    progressDialog.setMessage(getResources().getText(R.string.please_wait));
                    progressDialog.show();

                    // Arguments follow the URL as "name:value" strings. pendingAction tells
                    // onResult to treat the reply as an arrival report.
                    Intent pickupIntent = new Intent(CarreraActivity.this, APIService.class);
                    ArrayList<String> args = new ArrayList<>();

                    args.add("https://api.dispatch.example/api/v3/driver/bookings/arrive");
                    args.add("booking_key:" + bookingKey);
                    args.add("lat:" + Double.toString(app.getLatitude()));
                    args.add("lon:" + Double.toString(app.getLongitude()));
                    // The coordinates are the application's last known values at the moment of the
                    // tap.
                    args.add("driver_key:" + app.getDataProvider().getDriverKey());

                    ActivityState.pendingAction = MODE_ARRIVE;

                    pickupIntent.putExtra("receiver", resultReceiver);
                    pickupIntent.putStringArrayListExtra("args", args);
                    startService(pickupIntent);
                    startButton.setEnabled(true);

                }
            });


            final Button cancelButton = (Button) findViewById(R.id.btncancelar);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Open Report a Problem");
                    // Request code 15 is what onActivityResult checks to handle the problem form's
                    // outcome.
                    Intent guestProblemFormIntent = new Intent(getApplicationContext(), ProblemActivity.class);
                    guestProblemFormIntent.putExtra("arrived", arrived);
                    guestProblemFormIntent.putExtra("booking", bookingKey);
                    startActivityForResult(guestProblemFormIntent, 15);

                }
            });

            // A direct invitation, from the intent extra or a cached booking type equal to the
            // announcement tag, skips the arrival step.
            String lastInvitation = dataProvider.getCache().getBookingType();

            if (i.hasExtra("directInvitation") ||
                    (lastInvitation != null && lastInvitation.equals(DirectInvitation.SpeechAnnouncement.TAG))) {
                applyDirectInvitationState();
            }

            // Blinking animation; it is not attached to any view.
            Animation startAnimation = new AlphaAnimation(1.0f, 0.0f);
            startAnimation.setDuration(500);
            startAnimation.setInterpolator(new LinearInterpolator());
            startAnimation.setRepeatCount(Animation.INFINITE);
            startAnimation.setRepeatMode(Animation.REVERSE);


            // elapsedTime is null on a fresh start, so the timer counts from now; after recreation
            // it holds the base saved by onRetainNonConfigurationInstance.
            if (ActivityState.elapsedTime == null) {
                tripTimer.setBase(SystemClock.elapsedRealtime());
            } else {
                tripTimer.setBase(ActivityState.elapsedTime);
            }

            // A restored arrived flag of "1" brings back the post-arrival layout, and the trip
            // timer is then not restarted.
            if (ActivityState.arrivedFlag != null) {
                if (ActivityState.arrivedFlag.equals("1")) {
                    arrived = true;
                    startButton.setVisibility(View.INVISIBLE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    secureCodeInput.setVisibility(View.VISIBLE);
                }
            }

            if (ActivityState.pendingCancelFlag != null) {
                isPendingFinish = ActivityState.pendingCancelFlag.equals("1");
            }


            if (!arrived) {
                tripTimer.start();
            } else {
                // While arrived, elapsedTime alternates between a duration and a base. Example:
                // base 1000 and arrival at 61000 store 60000; a rotation at 70000 saves
                // 70000-60000=10000 as the base; here, at about 70000, it becomes
                // 70000-10000=60000 again.
                if (ActivityState.elapsedTime != null) {
                    ActivityState.elapsedTime = SystemClock.elapsedRealtime() - ActivityState.elapsedTime;
                }

            }
            // A fresh start arms the one-shot wait-five-minutes and ETA alerts; recreation leaves
            // them as they were.
            if (savedInstanceState == null) {
                showWaitAlert = true;
                etaAlertPending = true;
            }

            ((TappsistaApplication) getApplication()).trackScreen(CarreraActivity.class.getName());
            // Tracking started here is stopped in finishWithResult.
            LocationService.startTracking();
            // Created last in onCreate and used by ConfirmBookingTask; fields serialize with
            // lower-case underscore names (bookingKey as booking_key), and nulls are written out.
            gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).serializeNulls().create();
        }

    }

    private void checkSecureCodeReminder() {
        if (arrived) {
            // Only runs after arrival. With the base set at arrival, prompts fire at 300 s, 600 s
            // and so on; second 0 is excluded so that starting the timer does not prompt.
            long millis = SystemClock.elapsedRealtime() - reminderTimer.getBase();
            long seconds = millis / 1000;
            if ((seconds % REMINDER_INTERVAL_SECONDS == 0) && seconds != 0) {
                showSecureCodeReminder();
            }
        }
    }

    private void showSecureCodeReminder() {
        // Requires a progress dialog to exist and be hidden, so no reminder appears while a
        // request dialog is up or before any arrival report dialog has been created.
        if (progressDialog != null && !progressDialog.isShowing()) {
            if (!isFinishing()) {
                MainActivity.speakText(this, getResources().getString(R.string.alert_reminder_secure_code));
                showSecureCodeDialog();
            }
        }
    }

    /**
     * Clears the old client's message list before replacing it, then binds the new client to this
     * activity in trip mode.
     */
    private void initSessionManager() {
        if (chatClient != null && chatClient.getMessages() != null) {
            chatClient.getMessages().clear();
        }
        chatClient = new ChatClient(getApplicationContext());
        chatClient.setCarreraActivity(CarreraActivity.this);
        chatClient.setMode(ChatClient.MODE_CARRERA);
    }

    /**
     * Full-screen dialog with the address enlarged and scrollable; a tap on the text or on the
     * layout around it closes it.
     */
    protected void showZoomAddress(String notificationText) {
        final Dialog dialogZoom = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialogZoom.setContentView(R.layout.dialog_zoom);
        TextView zoomText = (TextView) dialogZoom.findViewById(R.id.textView_Adress);
        zoomText.setText(notificationText);
        zoomText.setMovementMethod(new ScrollingMovementMethod());
        zoomText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogZoom.dismiss();
            }
        });

        RelativeLayout rl = (RelativeLayout) dialogZoom.findViewById(R.id.RelativeLayout_Zoom);
        rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogZoom.dismiss();
            }
        });

        dialogZoom.show();
    }

    /**
     * Offered when the ETA passes; OK opens ProblemActivity with the same request code 15 as the
     * report button, and exceptions while building or showing the dialog are swallowed.
     */
    protected void showReportProblemDialog(int alertMessage) {
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }

            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                    this);

            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setMessage(alertMessage);

            alertDialogBuilder.setIcon(R.drawable.ic_launcher);

            alertDialogBuilder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // if this button is clicked, just close
                    // the dialog box and do nothing
                    dialog.dismiss();
                }
            });

            alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent problemFormIntent = new Intent(getApplicationContext(), ProblemActivity.class);
                    problemFormIntent.putExtra("arrived", arrived);
                    problemFormIntent.putExtra("booking", bookingKey);
                    startActivityForResult(problemFormIntent, 15);
                }
            });
            if (!this.isFinishing()) {

                currentDialog = alertDialogBuilder.create();
                currentDialog.show();
                TextView textView = (TextView) currentDialog.findViewById(android.R.id.message);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(20);
                DialogUtils.styleDialogButtons(currentDialog);
            }
        } catch (Exception e) {

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 15 is the problem form. RESULT_OK (-1) exits with 1 and result code 3 exits with 3, or 6
        // for either when isPendingFinish is set; both disable auto-accept and reset the booking
        // state to 1, while a cancelled form leaves the trip running.
        if (requestCode == 15) {
            Log.e(logTag, Integer.toString(resultCode));
            switch (resultCode) {
                case Activity.RESULT_OK:
                    AppUtils.autoAcceptEnabled = false;
                    ActivityState.elapsedTime = null;
                    ActivityState.arrivedFlag = null;
                    if (!isPendingFinish) {
                        setResult(1);
                    } else {
                        setResult(6);
                    }
                    CarreraActivity.updateBookingState(1);
                    // finishWithoutResult passes null, so the result set just above is kept.
                    finishWithoutResult();
                    break;
                case 3:
                    AppUtils.autoAcceptEnabled = false;
                    ActivityState.arrivedFlag = null;
                    ActivityState.elapsedTime = null;
                    if (!isPendingFinish) {
                        setResult(resultCode);
                    } else {
                        setResult(6);
                    }
                    CarreraActivity.updateBookingState(1);
                    finishWithoutResult();
                    break;
                case Activity.RESULT_CANCELED:
                    Log.e(logTag, "RESULT_CANCELED");
                    break;
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Runs on a configuration change and stashes the receiver, the progress dialog state and
        // the timer values in static ActivityState for the next instance's onCreate; the dialog is
        // dismissed so it is not left attached to the old window.
        ActivityState.receiver = resultReceiver;
        if (progressDialog != null) {
            ActivityState.dialogWasShowing = progressDialog.isShowing();
            progressDialog.dismiss();
        } else {
            ActivityState.dialogWasShowing = false;
        }

        // Before arrival the running timer's base is stored; after arrival the stored duration is
        // turned back into a base, which onCreate converts again.
        if (!arrived && tripTimer != null) {
            ActivityState.elapsedTime = tripTimer.getBase();
        } else {
            if (ActivityState.elapsedTime != null) {
                ActivityState.elapsedTime = SystemClock.elapsedRealtime() - ActivityState.elapsedTime;
            }
        }
        // The flags are stored as "1"/"0" strings and read back with equals("1").
        ActivityState.arrivedFlag = arrived ? "1" : "0";
        ActivityState.pendingCancelFlag = isPendingFinish ? "1" : "0";
        return null;
    }

    @Override
    protected void onDestroy() {
        // Setting running to false ends statusThread's loop; the receiver registered in onCreate
        // is unregistered here.
        activityVisible = false;
        running = false;
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    /**
     * Runs when a broadcast reports code 3: clears saved trip state, sets booking state 1 and
     * finishes with 3, or 6 when isPendingFinish, then shows the cancellation notice through
     * MainActivity.
     */
    public void clearCurrentActivity() {
        ActivityState.arrivedFlag = null;
        ActivityState.elapsedTime = null;
        updateBookingState(1);
        if (!isPendingFinish) {
            finishWithResult(3);
        } else {
            finishWithResult(6);
        }

        MainActivity.showCancelledByPassenger(MainActivity.instance);
    }


    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Code 2 is handled as a reply whose JSON sits under "json", and code 3 as a failed
        // request; both close the progress dialog and clear dialogWasShowing, and on failure the
        // trip timer restarts from its unchanged base.
        switch (resultCode) {
            case 2:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // The wait-five-minutes dialog shows only the first time a reply arrives with
                    // a progress dialog present, since showWaitFiveMinutesDialog clears its flag.
                    showWaitFiveMinutesDialog();
                }
                ActivityState.dialogWasShowing = false;
                // Only arrival replies are parsed: status 1 accepts the arrival, status 3 ends the
                // trip as cancelled, and any other status changes nothing.
                if (ActivityState.pendingAction == MODE_ARRIVE) {
                    String json = resultData.getString("json");
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            ChatActivity.afterArrive = true;
                            arrived = true;
                            Button btnArriveRef = (Button) findViewById(R.id.btniniciar);
                            btnArriveRef.setVisibility(View.INVISIBLE);
                            // The reminder chronometer is based at the moment of confirmed
                            // arrival, so its five-minute prompts count from here.
                            reminderTimer.setBase(SystemClock.elapsedRealtime());
                            reminderTimer.start();
                            reminderRunning = true;

                            sendCodeButton.setVisibility(View.VISIBLE);
                            secureCodeInput.setVisibility(View.VISIBLE);
                            tripTimer.stop();

                            // While arrived, elapsedTime holds the pickup duration in
                            // milliseconds.
                            ActivityState.elapsedTime = SystemClock.elapsedRealtime() - tripTimer.getBase();

                        } else if (status == 3) {
                            ActivityState.arrivedFlag = null;
                            setResult(3);
                            ActivityState.elapsedTime = null;
                            updateBookingState(1);
                            finishWithoutResult();
                            MainActivity.showCancelledByPassenger(MainActivity.instance);
                        }
                    } catch (JSONException e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ActivityState.dialogWasShowing = false;
                        tripTimer.start();
                        Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 3:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ActivityState.dialogWasShowing = false;
                tripTimer.start();
                Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Puts the screen straight into the code-entry state: navigation and arrive buttons hidden,
     * both chronometers stopped and hidden with no reminder running, arrived set and pendingAction
     * set to MODE_ARRIVE.
     */
    private void applyDirectInvitationState() {
        findViewById(R.id.waze).setVisibility(View.INVISIBLE);
        findViewById(R.id.btniniciar).setVisibility(View.INVISIBLE);
        sendCodeButton.setVisibility(View.VISIBLE);
        secureCodeInput.setVisibility(View.VISIBLE);
        tripTimer.stop();
        tripTimer.setVisibility(View.INVISIBLE);
        reminderTimer.setBase(SystemClock.elapsedRealtime());
        reminderTimer.stop();
        reminderTimer.setVisibility(View.INVISIBLE);
        reminderRunning = false;
        arrived = true;
        ChatActivity.afterArrive = true;
        ActivityState.pendingAction = MODE_ARRIVE;

        ActivityState.elapsedTime = SystemClock.elapsedRealtime() - tripTimer.getBase();
    }

    /**
     * Reminder dialog with a single OK that just closes it; it replaces whatever currentDialog
     * held.
     */
    protected void showSecureCodeDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        android.app.AlertDialog.Builder alertDialogBuilder =
                new android.app.AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(R.string.alert_reminder_secure_code);

        alertDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        currentDialog = alertDialogBuilder.create();
        currentDialog.show();
        TextView textView = (TextView) currentDialog.findViewById(android.R.id.message);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        DialogUtils.styleButton(currentDialog, android.R.id.button1, R.drawable.green_button);
    }

    /**
     * Static so callers can set the stored booking state without an instance; this class uses 1 on
     * exit or cancel, 2 when the screen opens and 3 after a confirmed code or the NFC
     * confirmation.
     */
    public static void updateBookingState(int solvovoStatus) {
        dataProvider.setStatusBooking(solvovoStatus);
    }

    /**
     * Not cancelable, so the only way out is the button, which sets RESULT_OK and booking state 3
     * and finishes; the broadcast receiver uses it for message "6".
     */
    public void showMessageDialog(int alertMessage) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                this);

        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(alertMessage);

        alertDialogBuilder.setIcon(R.drawable.ic_launcher);

        alertDialogBuilder.setNeutralButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setResult(Activity.RESULT_OK);
                        CarreraActivity.updateBookingState(3);
                        finishWithoutResult();
                    }
                });
        android.app.AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        DialogUtils.styleButton(dialog, android.R.id.button3, R.drawable.green_button);
    }

    /**
     * Shows at most once per fresh start; the flag is cleared even when the activity is finishing
     * and nothing is shown.
     */
    private void showWaitFiveMinutesDialog() {
        if (showWaitAlert && !this.isFinishing()) {
            android.app.AlertDialog.Builder alertDialogBuilder =
                    new android.app.AlertDialog.Builder(this);

            alertDialogBuilder.setMessage(R.string.wait_five_minutes);

            alertDialogBuilder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });

            android.app.AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            TextView textView = (TextView) alert.findViewById(android.R.id.message);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(20);
            DialogUtils.styleButton(alert, android.R.id.button1, R.drawable.green_button);
        }

        showWaitAlert = false;
    }

    /**
     * Handles pickup-screen broadcasts carrying the text in the "Message" extra; a broadcast with
     * no extras or no such text is ignored.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String newMessage = extras != null ? extras.getString("Message") : null;
            if (newMessage == null) {
                return;
            }
            // "6" asks for the NFC confirmation. Any other message is split on "&&", and its first
            // field must parse as an integer. Code 3 (the booking was cancelled) ends the trip as
            // cancelled by the passenger; messages (2, and 4 with a button) leave it running.
            if (newMessage.equals(Integer.toString(6))) {
                showMessageDialog(R.string.nfc_confirmation_message);
            } else {
                // Only the part before the first "&&" is read, e.g. "3&&text" yields 3.
                String messageCode = newMessage != null ? newMessage.split("&&")[0] : null;
                if (Integer.parseInt(messageCode) == 3) {
                    clearCurrentActivity();
                }
            }

        }
    };

    @Override
    public void onPause() {
        activityVisible = false;
        // The listener is detached here and reattached in onResume, so onResult only runs against
        // a resumed screen.
        resultReceiver.setListener(null);

        if (this.currentDialog != null && this.currentDialog.isShowing()) {
            this.currentDialog.dismiss();
        }

        super.onPause();
    }


    /**
     * Static holder that carries state from onRetainNonConfigurationInstance and the arrival flow
     * into the next instance's onCreate; exits clear arrivedFlag and elapsedTime so they do not
     * carry into the next booking.
     */
    private static class ActivityState {

        public static String arrivedFlag;
        /**
         * Either a chronometer base or an elapsed duration in milliseconds, depending on the
         * arrival state; onCreate and onRetainNonConfigurationInstance convert between the two.
         */
        public static Long elapsedTime;
        public static String pendingCancelFlag;
        public static ServerResultReceiver receiver;
        public static boolean dialogWasShowing;
        public static int pendingAction;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The attempt count and the reminder base go into the bundle; onCreate reads them back
        // only when saved state exists.
        outState.putInt("intentos", codeAttempts);
        outState.putLong(chronometerBaseKey, reminderTimer.getBase());
    }

    /**
     * Shown after a failed code while the attempt count is still 3 or below.
     */
    private void showCountCodeDialog() {
        android.app.AlertDialog.Builder alertDialogBuilder =
                new android.app.AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getResources().getString(R.string.message_count_code));
        alertDialogBuilder.setPositiveButton("Aceptar", null);
        android.app.AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        DialogUtils.styleButton(alert, android.R.id.button1, R.drawable.green_button);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityVisible = true;
        resultReceiver.setListener(this);
        // chatClient is static and can be null here. It is rebuilt if needed and rebound to
        // this instance each time the activity resumes.
        if (chatClient == null) {
            initSessionManager();
        }
        chatClient.setCarreraActivity(CarreraActivity.this);
        chatClient.setMode(ChatClient.MODE_CARRERA);
    }


    /**
     * Builds the request body from the booking key, the driver key, the current coordinates and
     * the typed code, then sends it off the UI thread.
     */
    private void confirmCode(String code) {
        DriverBookingInfo bookingInfo = new DriverBookingInfo();
        bookingInfo.setBookingKey(bookingKey);
        bookingInfo.setDriverKey(app.getDataProvider().getDriverKey());
        double latitude = app.getLatitude();
        double longitude = app.getLongitude();
        bookingInfo.setLat(latitude);
        bookingInfo.setLon(longitude);
        bookingInfo.setSecurityCode(code);
        new ConfirmBookingTask().execute(bookingInfo);
    }

    /**
     * Shows a blocking validating dialog, posts the JSON in the background, and back on the UI
     * thread either starts the taximeter or counts a failed attempt.
     */
    private class ConfirmBookingTask extends AsyncTask<DriverBookingInfo, Void, Boolean> {

        ProgressDialog validatingDialog;

        /**
         * Only reached through publishProgress on an unknown host, which shows the
         * connection-error toast on the UI thread.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            showConnectionError(values);
        }

        @Override
        protected void onPreExecute() {
            validatingDialog = ProgressDialog.show(CarreraActivity.this, "", getString(R.string.validating), true);
        }

        protected void showConnectionError(Void... values) {
            Toast.makeText(CarreraActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(DriverBookingInfo... bookingInfos) {
            DriverBookingInfo bookingInfo = bookingInfos[0];
            boolean response;
            try {
                String confirmBookingUrl = "https://api.dispatch.example/api/v3/driver/bookings/confirm";
                Pair result = httpClient.postJson(confirmBookingUrl, gson.toJson(bookingInfo));
                Log.d("CONFIRM_REQUEST", String.valueOf(result.first));
                // Success means exactly HTTP 200; the first item of the pair is read as the status
                // code.
                response = ((Integer) result.first) == 200;
            } catch (UnknownHostException un) {
                publishProgress();
                un.printStackTrace();
                response = false;
            } catch (Exception e) {
                e.printStackTrace();
                response = false;
            }
            return response;
        }


        @Override
        protected void onPostExecute(Boolean success) {
            // The activity may have finished or been destroyed during the request, and its views
            // are then left alone.
            if (!CarreraActivity.this.isFinishing()) {
                if (Build.VERSION.SDK_INT >= 17) {
                    if (CarreraActivity.this.isDestroyed()) {
                        return;
                    }
                }
                if (validatingDialog.isShowing()) {
                    validatingDialog.dismiss();
                }
                if (success) {
                    startTaximeter();
                } else {
                    // Attempts are only counted when the cached code mode is "0"; in other modes
                    // each failure shows the count dialog again.
                    if (dataProvider.getCache().getCodeMode().equals("0")) {
                        codeAttempts++;
                    }
                    if (codeAttempts > 3) {
                        secureCodeInput.setFilters(new InputFilter[0]);
                        secureCodeInput.setText("code_override");
                        secureCodeInput.setVisibility(View.GONE);
                        sendCodeButton.setText(R.string.forgot_code);
                    } else {
                        showCountCodeDialog();
                    }
                }
            }
        }
    }


    private void startTaximeter() {
        int distance = dataProvider.getChargeDistance();
        // Charge time is scaled by 1000 before being passed on, e.g. 60 becomes 60000; distance
        // and unit price pass unchanged.
        int time = 1000 * dataProvider.getChargeTime();
        int distanceRate = dataProvider.getChargeUnitPrice();
        TaximeterService.start(getApplicationContext(), distance, time, distanceRate, dataProvider.getDriverCityName());
        // After a correct code the activity exits with RESULT_OK and booking state 3, or with
        // result 6 and state 1 when isPendingFinish; saved trip state and both timers are reset
        // first.
        ActivityState.pendingAction = MODE_SEND_CODE;

        tripTimer.setBase(SystemClock.elapsedRealtime());
        if (!isPendingFinish) {
            setResult(Activity.RESULT_OK);
            CarreraActivity.updateBookingState(3);
        } else {
            CarreraActivity.updateBookingState(1);
            setResult(6);
        }
        ActivityState.elapsedTime = null;
        ActivityState.arrivedFlag = null;
        reminderTimer.stop();
        reminderTimer.setBase(SystemClock.elapsedRealtime());
        finishWithoutResult();
    }


    /**
     * Finishes while keeping any result already set with setResult.
     */
    private void finishWithoutResult() {
        finishWithResult(null);
    }

    /**
     * Ensures a chat client exists so it can be cleared, sent a delete request and disconnected,
     * and closes its chat screen; then it resets the cache status, the current invitation,
     * location tracking and the trip timer before finish.
     */
    private void finishWithResult(Integer result) {
        if (chatClient == null) {
            initSessionManager();
        }
        chatClient.getMessages().clear();
        chatClient.sendDeleteRequest();
        chatClient.disconnect();
        if (chatClient.getChatActivity() != null) {
            chatClient.getChatActivity().finish();
        }

        dataProvider.getCache().setStatus(2);
        MainActivity.clearCurrentInvitation(getApplicationContext());
        LocationService.stopTracking();
        if (tripTimer != null) {
            tripTimer.setBase(SystemClock.elapsedRealtime());
        }
        if (result != null) {
            setResult(result);
        }
        finish();
    }

    // Opens navigation to the booking's coordinates in Waze
    private View.OnClickListener wazeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Open Waze");
            String latitude;
            String longitude;
            // The target is the cached booking's latitude and longitude strings.
            latitude = dataProvider.getCache().getLat();
            longitude = dataProvider.getCache().getLon();


            Intent wazeIntent = new Intent(Intent.ACTION_VIEW, buildWazeUri(latitude, longitude));
            // When no installed app can handle the link, a long toast is shown instead.
            if (wazeIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(wazeIntent);
            } else {
                Context context = getApplicationContext();
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, R.string.waze_install, duration);
                toast.show();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop report this activity's start and stop to Google Analytics.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * The coordinates are inserted as given, so the link is only as valid as the cached strings.
     */
    private Uri buildWazeUri(String latitude, String longitude) {
        return Uri.parse("https://waze.com/ul?ll=" + latitude + "," + longitude + "&navigate=yes");
    }

}
