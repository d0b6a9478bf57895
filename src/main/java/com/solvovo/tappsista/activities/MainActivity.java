/*
 * Drives the driver's main screen through the life of a booking. Broadcast messages are split into
 * fields in handleMessage, bookings go into the BookingSilo list and are announced, and accepting
 * one saves it to the booking cache and opens CarreraActivity for a result. The result codes chain
 * the next steps: RESULT_OK from CarreraActivity starts the trip, the finish button opens
 * FinishBookingActivity with the elapsed time, and every ending path runs endBooking, which
 * empties the cache and makes the driver free again. Static fields are shared with other screens
 * and services, and speech uses one lazily built TextToSpeech guarded by the class lock.
 */
package com.solvovo.tappsista.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.easyMigration.fragments.UpdateDialogFragment;
import com.solvovo.tappsista.invitations.AddressUtils;
import com.solvovo.tappsista.invitations.BookingSilo;
import com.solvovo.tappsista.invitations.InvitationAdapter;
import com.solvovo.tappsista.invitations.RequestButton;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.models.contentProviders.BookingPreferences;
import com.solvovo.tappsista.preferences.DriverPreferencesTask;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.DialogUtils;
import com.solvovo.tappsista.utils.DirectInvitation;
import com.solvovo.tappsista.utils.InputValidator;
import com.solvovo.tappsista.utils.ServerResultReceiver;
import com.solvovo.tappsista.utils.StringSetHolder;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's main screen: the free/busy button, the invitations list, the trip in progress
 * (units to type before finishing) and the way to the menu. It receives the DISPLAY_MESSAGE
 * broadcasts of the services and holds the app's speech.
 */
public class MainActivity extends BaseActivity implements ServerResultReceiver.ResultListener {

    protected static final String logTag = "MainActivity";
    /**
     * Trip time in seconds (float) handed to FinishBookingActivity.
     */
    public static final String BOOKING_TIME = "MainActivity.BOOKING_TIME";
    /**
     * Request codes that let onActivityResult tell the CarreraActivity result from the tutorial's;
     * FinishBookingActivity brings its own REQUEST_FINISH_BOOKING.
     */
    private static final int REQUEST_BOOKING = 20;
    private static final int REQUEST_TUTORIAL = 21;
    /**
     * Any screen name other than "list" makes AvailabilityController.showScreen show the units.
     */
    private static final String BOOKING_SCREEN = "booking";
    /**
     * A cash booking's stored payment method: FinishBookingActivity reads a method that is not all
     * digits as cash, and "0" as a free booking.
     */
    private static final String CASH_PAYMENT = "cash";

    /**
     * The live main screen, null when there is none.
     */
    public static MainActivity instance;
    /**
     * Keys of the bookings already received, so the services do not announce them again.
     */
    public static StringSetHolder bookingList = new StringSetHolder();
    /**
     * Set when a trip has been finished, cleared when the next booking is taken.
     */
    public static boolean bookingFinished;
    /**
     * Key of the booking last taken.
     */
    public static String oldBooking;

    /**
     * One engine for the whole process, created on the first speakText from the application
     * context; this field and pendingSpeech are touched only inside synchronized static methods.
     */
    private static TextToSpeech textToSpeech;
    /**
     * Holds the last text whose speak() failed before init; a later failure replaces it, so at
     * most one text is replayed.
     */
    private static String pendingSpeech;
    /**
     * elapsedRealtime when the passenger got on board; static so it outlives a recreation.
     */
    private static long tripStartTime;

    /**
     * Follows the screen name returned by the AvailabilityController calls; it stays "list" until
     * a booking or an availability reply sets another.
     */
    public String currentScreen = "list";

    private AppPreferences dataProvider;
    private AvailabilityController availabilityController;
    private InvitationAdapter invitationAdapter;
    private DirectInvitation.SpeechAnnouncement directInvitation;
    private Button finishBookingButton;
    private EditText unitsInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        dataProvider = new AppPreferences(getApplicationContext());

        // The Handler is built on the main thread in onCreate, so replies to the busy requests
        // reach onResult on the UI thread.
        ServerResultReceiver busyReceiver = new ServerResultReceiver(new Handler());
        busyReceiver.setListener(this);
        availabilityController = new AvailabilityController(this, dataProvider, busyReceiver);

        invitationAdapter = new InvitationAdapter(this);
        ((ListView) findViewById(R.id.list_bookings)).setAdapter(invitationAdapter);

        findViewById(R.id.btnlibre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleAvailability returns the screen that is now showing, and currentScreen
                // must follow it.
                currentScreen = availabilityController.toggleAvailability();
            }
        });

        // Auto-accept is offered only to drivers with that feature. It is off while busy
        // (ActivityUiHelper turns it off there too); its background tells on from off.
        View autoAcceptButton = findViewById(R.id.automaticallyTake);
        autoAcceptButton.setVisibility(hasFeature(DriverPreferencesTask.PreferenceKeys.KEY_ACCEPT_BOOKINGS_AUTOMATICALLY)
                ? View.VISIBLE : View.GONE);
        autoAcceptButton.setBackgroundResource(AppUtils.autoAcceptEnabled ? R.drawable.green_button : R.drawable.dark_grey_button);
        autoAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning on also needs a cached status other than 2, so a press while busy always
                // leaves it off: off with status 1 becomes on, and on becomes off whatever the
                // status.
                AppUtils.autoAcceptEnabled = !AppUtils.autoAcceptEnabled && dataProvider.getCache().getStatus() != 2;
                v.setBackgroundResource(AppUtils.autoAcceptEnabled ? R.drawable.green_button : R.drawable.dark_grey_button);
            }
        });

        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MenuTappsistaActivity.class));
            }
        });
        findViewById(R.id.btnReferral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ReferralActivity.class));
            }
        });

        unitsInput = (EditText) findViewById(R.id.editText_unitsBooking);
        finishBookingButton = (Button) findViewById(R.id.btnFinishBooking);
        finishBookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTrip();
            }
        });

        IntentFilter messageFilter = new IntentFilter(AppUtils.ACTION_DISPLAY_MESSAGE);
        // From Android 13 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, and older versions take the
        // plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, messageFilter);
        }
        // In the shown code LocationService is stopped only in goToLogin.
        startService(new Intent(this, LocationService.class));

        // Login opens the screen with "button": the driver starts free. Otherwise the stored
        // availability is shown and sent again.
        if (savedInstanceState == null && getIntent().getBooleanExtra("button", false)) {
            // Status 1 is free, the same value endBooking sets when a booking ends.
            currentScreen = availabilityController.setBusyState(1);
        } else {
            ActivityUiHelper.setAvailabilityUi(dataProvider.getCache().getStatus(), this);
            availabilityController.sendBusyStatus();
        }

        // Only a fresh start shows the update dialog and the tutorial and resumes a stored
        // booking; a recreation would otherwise open CarreraActivity or FinishBookingActivity a
        // second time.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("show_update", false)) {
                UpdateDialogFragment.newInstance(true).show(getFragmentManager());
            }
            if (!dataProvider.isPanicTutorialDisabled()) {
                startActivityForResult(new Intent(this, TutorialActivity.class), REQUEST_TUTORIAL);
            }
            resumeBooking();
        } else if (dataProvider.getStatusBooking() == 3) {
            startTrip();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The menu logs out and finishes; the main screen then leaves for the login.
        if (!dataProvider.isDriverLoggedIn()) {
            goToLogin();
            return;
        }
        // The return above skips this, since the screen is already finishing.
        updateChargeBanner();
        BookingSilo.getInstance(this).refreshEmptyState();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
        // this screen.
        unregisterReceiver(messageReceiver);
        // BookingSilo is a shared instance, so the adapter is taken off its observers, and a
        // destroyed screen is neither updated nor held by it.
        BookingSilo.getInstance(this).deleteObserver(invitationAdapter);
        // The static handle is cleared only if it still points here, so a newer main screen
        // created before this one is destroyed keeps its handle.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CarreraActivity answers RESULT_OK when the passenger is on board; every other result
        // (1 driver cancelled, 3 passenger cancelled, 0 no booking) ends the booking.
        if (requestCode == REQUEST_BOOKING) {
            if (resultCode == Activity.RESULT_OK) {
                startTrip();
            } else {
                endBooking();
            }
        } else if (requestCode == FinishBookingActivity.REQUEST_FINISH_BOOKING && resultCode == Activity.RESULT_OK) {
            // The flag is set before endBooking, so it already reads true when the driver becomes
            // free.
            bookingFinished = true;
            endBooking();
        } else if (requestCode == REQUEST_TUTORIAL && resultCode == Activity.RESULT_OK) {
            // Any result other than RESULT_OK leaves the tutorial to be offered again on the next
            // fresh start.
            dataProvider.setPanicTutorialDisabled(true);
        }
    }

    /**
     * Replies to the busy requests; a 200 carries the availability the server holds.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Any other code leaves currentScreen unchanged.
        if (resultCode == ServerController.HTTP_OK) {
            currentScreen = availabilityController.parseAvailabilityBundle(resultData, currentScreen);
        }
    }

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Message");
            // A broadcast without "Message" is ignored; "RequestButton" marks a booking that
            // answers the request-rides button.
            if (message != null) {
                handleMessage(message, intent.getBooleanExtra("RequestButton", false));
            }
        }
    };

    /**
     * Messages are fields joined by "&&", the first one a code:
     * 1 and 99 "code&&key&&address&&lat&&lon&&neighborhood&&time" (a booking),
     * 11 "11&&json&&time&&from" (a booking push), 2 "2&&text-or-json&&..." and 4 "4&&text" (a
     * message), 75 "75&&id&&name&&payment_method" (a direct invitation), 97 (session ended).
     */
    private void handleMessage(String message, boolean fromRequestButton) {
        String[] fields = message.split(AppUtils.MESSAGE_SEPARATOR);
        // The charge banner is refreshed on every broadcast, whatever its code.
        updateChargeBanner();
        try {
            // An unknown code matches no case and does nothing.
            switch (fields[0]) {
                case "1":
                case "99":
                    // Fields 1 to 6 go to the constructor in the order the message carries them.
                    showBooking(new DirectInvitation(fields[1], fields[2], fields[3], fields[4], fields[5], fields[6]),
                            fromRequestButton);
                    break;
                case "11":
                    JSONObject push = new JSONObject(fields[1]);
                    // A push carries no neighborhood, so an empty one is passed, and the time
                    // comes from the message rather than the JSON.
                    DirectInvitation invitation = new DirectInvitation(push.getString("booking_id"),
                            push.getString("approx_address"), push.getString("lat"), push.getString("lon"), "", fields[2]);
                    invitation.setDeviceToken(push.getString("sender_id"));
                    showBooking(invitation, fromRequestButton);
                    break;
                case "2":
                    // A chat push carries JSON with "text"; a server message carries the text.
                    showOperatorMessage(fields[1].startsWith("{") ? new JSONObject(fields[1]).getString("text") : fields[1]);
                    break;
                case "4":
                    // Everything after the first separator is kept, so text containing the
                    // separator is shown whole: "4&&a&&b" shows "a&&b"; the +2 is the separator's
                    // length.
                    showOperatorMessage(message.substring(message.indexOf(AppUtils.MESSAGE_SEPARATOR) + 2));
                    break;
                case "75":
                    // A payment method that is not all digits counts as cash (0).
                    directInvitation = new DirectInvitation.SpeechAnnouncement(fields[1], fields[2],
                            InputValidator.isAllDigits(fields[3]) ? Integer.parseInt(fields[3]) : 0);
                    // The invitation stays in directInvitation until respondToDirectInvitation
                    // answers it; a new code 75 replaces it.
                    DialogUtils.showDirectInvitation(this, directInvitation, true);
                    break;
                case "97":
                    // The server no longer accepts this session (driver status 2 or 5).
                    dataProvider.resetSession();
                    goToLogin();
                    break;
            }
        } catch (JSONException e) {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * Lists the booking and announces the next pending invitation (dialog, whistle and speech).
     */
    private void showBooking(DirectInvitation invitation, boolean fromRequestButton) {
        bookingList.add(invitation.getKey());
        BookingSilo.getInstance(this).addBooking(invitation);
        // The answer to the request-rides button has arrived, so the button may ask again.
        if (fromRequestButton) {
            ((RequestButton) findViewById(R.id.btnRequestBookings)).setButtonEnable(true);
        }
        DialogUtils.showPendingInvitation(this, true);
    }

    private void showOperatorMessage(String text) {
        // Each operator message is stored among the recent ones, shown in a dialog and read aloud
        // after the normal whistle (voucherSound false).
        dataProvider.addRecentMessage(text);
        showMessage(text);
        speakWithSound(this, text, false);
    }

    public void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog's message view exists only after show(), so it is styled after that call.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        DialogUtils.styleButton(dialog, android.R.id.button1, R.drawable.green_button);
    }

    /**
     * Takes the listed booking at once (auto-accept), with the same ETA codes as acceptInvitation.
     */
    public void openBooking(String bookingKey, int etaCode) {
        DirectInvitation invitation = BookingSilo.getInstance(this).findBookingByKey(bookingKey);
        // The silo's copy is marked accepted and selected first; if the key is no longer listed,
        // acceptInvitation also finds nothing and returns.
        if (invitation != null) {
            invitation.setAccepted(true, this);
            invitation.setSelected(true);
        }
        acceptInvitation(bookingKey, etaCode);
    }

    /**
     * etaCode 1 is less than five minutes, 2 five to ten, any other more than fifteen.
     */
    public void acceptInvitation(String key, int etaCode) {
        DirectInvitation invitation = BookingSilo.getInstance(this).findBookingByKey(key);
        if (invitation == null) {
            return;
        }
        // The name carries the address text with its labels, which paymentMethodOf and the
        // messenger check search; the vehicle type is stored and sent as the neighborhood.
        String address = invitation.getName();
        String neighborhood = invitation.getVehicleType();
        BookingPreferences cache = dataProvider.getCache();
        // The cache is cleared first, so no field of an earlier booking survives where saveBooking
        // passes an empty value.
        cache.clearBookingData();
        cache.saveBooking(key, invitation, address, "", "", neighborhood, 0f, "", "",
                paymentMethodOf(address), "", 1, address.contains(DialogUtils.MESSENGER_LABEL), "");

        Intent intent = new Intent(this, CarreraActivity.class);
        intent.putExtra("passenger", "");
        intent.putExtra("address", address);
        intent.putExtra("address2", neighborhood);
        // For example etaCode 1 gives 5 minutes, 2 gives 10, and 3 or 0 gives 15.
        intent.putExtra("eta", etaCode == 1 ? 5 : etaCode == 2 ? 10 : 15);
        openCarrera(key, intent);
    }

    /**
     * Accepting a direct invitation puts the booking straight into the confirmation of the code.
     */
    public void respondToDirectInvitation(String key, boolean accept) {
        // Only the invitation on hand can be accepted; a refusal or a stale key just drops it
        // below.
        if (accept && directInvitation != null && key.equals(directInvitation.getKey())) {
            BookingPreferences cache = dataProvider.getCache();
            cache.clearBookingData();
            int paymentType = directInvitation.getPaymentType();
            cache.saveBookingRequest(key, directInvitation.getPassengerName(),
                    paymentType == 0 ? CASH_PAYMENT : String.valueOf(paymentType), "",
                    LocationService.getLatitude(), LocationService.getLongitude(), "", 1);

            Intent intent = new Intent(this, CarreraActivity.class);
            intent.putExtra("passenger", directInvitation.getPassengerName());
            intent.putExtra("directInvitation", true);
            openCarrera(key, intent);
        }
        // Cleared on every answer, so a second answer finds nothing to act on.
        directInvitation = null;
    }

    private void openCarrera(String key, Intent intent) {
        // Both the listed and the direct paths come through here, so oldBooking always names the
        // booking last taken and bookingFinished is reset for it.
        oldBooking = key;
        bookingFinished = false;
        startActivityForResult(intent, REQUEST_BOOKING);
    }

    /**
     * Payment method of a listed booking from the labels of its text, cash without one.
     */
    private static String paymentMethodOf(String address) {
        // The checks run in order, so a text with both a voucher or prepaid label and an
        // electronic payment label counts as voucher.
        if (address.contains(DialogUtils.VOUCHER_LABEL) || address.contains(DialogUtils.PREPAID_RIDE_LABEL)) {
            return String.valueOf(DirectInvitation.PaymentType.VOUCHER.getCode());
        }
        if (address.contains(DialogUtils.ELECTRONIC_PAYMENT_LABEL)) {
            return String.valueOf(DirectInvitation.PaymentType.CREDIT_CARD.getCode());
        }
        return CASH_PAYMENT;
    }

    /**
     * The passenger is on board: the route is recorded, availability is frozen and the units
     * field and the finish button are shown.
     */
    private void startTrip() {
        // Only the first start sets the clock and empties the route; a resume keeps both. After a
        // process restart the static field is 0 again, so both start anew.
        if (tripStartTime == 0) {
            tripStartTime = SystemClock.elapsedRealtime();
            LocationService.setLocationHistory("");
        }
        // Recording is turned on at every call; only endBooking and finishTrip turn it off.
        LocationService.setRecordingHistory(true);
        // The free/busy button stays disabled until endBooking enables it again.
        ActivityUiHelper.setButtonEnabled(false, R.id.btnlibre, this);
        // Units when the fare tables are stored, otherwise the fare itself.
        TappsistaApplication.getRegion(getApplicationContext()).configureBookingInput(this);
        currentScreen = AvailabilityController.showScreen(BOOKING_SCREEN, this, dataProvider);
        finishBookingButton.setVisibility(View.VISIBLE);
    }

    private void finishTrip() {
        LocationService.setRecordingHistory(false);
        // The typed units are stored in the cache before FinishBookingActivity opens.
        dataProvider.getCache().setUnitsBooking(unitsInput.getText().toString());
        // For example a start at 1,000,000 ms and a press at 1,754,500 ms give 754.5 seconds.
        openFinishBooking((SystemClock.elapsedRealtime() - tripStartTime) / 1000f);
    }

    /**
     * FinishBookingActivity reads the time only while it has none stored.
     */
    private void openFinishBooking(float bookingSeconds) {
        Intent intent = new Intent(this, FinishBookingActivity.class);
        intent.putExtra(BOOKING_TIME, bookingSeconds);
        startActivityForResult(intent, FinishBookingActivity.REQUEST_FINISH_BOOKING);
    }

    /**
     * Back to the list: the booking is forgotten and the driver is free again (cache status 1,
     * which the pushes and the ride requests need, and booking state 1).
     */
    private void endBooking() {
        // Zeroing the clock makes the next startTrip start a new one.
        tripStartTime = 0;
        LocationService.setRecordingHistory(false);
        unitsInput.setText("");
        finishBookingButton.setVisibility(View.GONE);
        dataProvider.getCache().clearBookingData();
        dataProvider.setTimeBooking(0);
        dataProvider.setStatusBooking(1);
        ActivityUiHelper.setButtonEnabled(true, R.id.btnlibre, this);
        // The same call the login path in onCreate makes.
        currentScreen = availabilityController.setBusyState(1);
    }

    /**
     * A fresh start in the middle of a booking goes back to its step (statusBooking 2 on the way
     * to the passenger, 3 on board, 4 finishing).
     */
    private void resumeBooking() {
        // Status 1 or any other value leaves the list showing.
        switch (dataProvider.getStatusBooking()) {
            case 2:
                // No extras are sent; the booking saved at acceptance is still in the cache.
                startActivityForResult(new Intent(this, CarreraActivity.class), REQUEST_BOOKING);
                break;
            case 3:
                startTrip();
                break;
            case 4:
                // The trip clock does not survive a process restart, so 0 is passed here.
                openFinishBooking(0f);
                break;
        }
    }

    private boolean hasFeature(String name) {
        List<DriverPreferencesTask.PreferenceItem> features = dataProvider.getAvailableFeatures();
        // A null feature list counts as no feature.
        if (features != null) {
            for (DriverPreferencesTask.PreferenceItem feature : features) {
                if (name.equals(feature.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateChargeBanner() {
        String chargeMessage = dataProvider.getChargeMessage();
        // Status 1 or no stored message hides the banner; any other status with a message shows it
        // in dark red.
        if (dataProvider.getChargeStatus() == 1 || chargeMessage == null) {
            ActivityUiHelper.hideChargeBanner(this);
        } else {
            ActivityUiHelper.showChargeBanner(this, chargeMessage, R.color.darkRed, android.R.color.white);
        }
    }

    private void goToLogin() {
        // The location service is stopped before leaving, so it does not run after logout.
        stopService(new Intent(this, LocationService.class));
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Tells the driver on the main screen that the passenger cancelled; nothing without one. The
     * dialog is posted to the UI thread, so this may be called from any thread.
     */
    public static void showCancelledByPassenger(final MainActivity activity) {
        if (activity != null) {
            // The key is read on the calling thread before the dialog is posted, so a later clear
            // of the cache does not change which booking the dialog names.
            final String bookingKey = activity.dataProvider.getCache().getBookingId();
            // Speech does not need the UI thread and starts before the dialog appears.
            speakText(activity, activity.getString(R.string.text_booking_user_canceled));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showBookingCanceled(activity, bookingKey);
                }
            });
        }
    }

    /**
     * Removes the invitation of the booking that just ended from the list.
     */
    public static void clearCurrentInvitation(Context context) {
        // A new AppPreferences is built from the context, so this works without a live main
        // screen.
        BookingSilo.getInstance(context).removeBookingByKey(new AppPreferences(context).getCache().getBookingId());
    }

    /**
     * Called when the menu opens over the main screen: the main screen stops counting as the
     * current activity until it resumes.
     */
    public static void clearCurrentActivity() {
        // The current activity is cleared only when it is a main screen, so another activity
        // already recorded is left alone.
        if (TappsistaApplication.getCurrentActivity() instanceof MainActivity) {
            TappsistaApplication.getInstance().setCurrentActivity(null);
        }
    }

    /**
     * Speaks the text. Until the engine is ready speak() fails; the last such text is spoken on
     * init.
     */
    public static synchronized void speakText(Context context, String text) {
        if (textToSpeech == null) {
            // The application context keeps the shared engine from holding any screen.
            textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    onSpeechReady(status);
                }
            });
        }
        // QUEUE_FLUSH drops whatever is being spoken, so each new text cuts off the one before.
        if (textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
            pendingSpeech = text;
        }
    }

    private static synchronized void onSpeechReady(int status) {
        // With any status other than SUCCESS, nothing is spoken and the language is left unset.
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(new Locale("spa", "ESP"));
            if (pendingSpeech != null) {
                textToSpeech.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null);
                // Cleared after the replay, so the text is spoken once.
                pendingSpeech = null;
            }
        }
    }

    /**
     * Plays the whistle (the voucher whistle when voucherSound) and then speaks the text. The
     * whistle blocks until it ends, so both run on their own thread.
     */
    public static void speakWithSound(Context context, final String text, final boolean voucherSound) {
        // The thread may outlive the caller, so it keeps only the application context.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed whistle is logged and the text is still spoken.
                try {
                    AddressUtils.playWhistle(appContext, voucherSound);
                } catch (Exception e) {
                    Log.e(logTag, "whistle: " + e);
                }
                speakText(appContext, text);
            }
        }).start();
    }

    /**
     * An invitation's text, with its address spelled out for speech.
     */
    public static void speakMessage(Context context, String text, boolean voucherSound) {
        speakWithSound(context, AddressUtils.expandAndNormalize(context, text), voucherSound);
    }

    public static synchronized void stopSpeech() {
        if (textToSpeech != null) {
            // A text still waiting for the engine is not cleared here and is spoken on init.
            textToSpeech.stop();
        }
    }

    /**
     * Logs the driver out at the server: params are the URL and the driver key. It keeps no
     * reference to any screen, since the menu finishes right after starting it.
     */
    public static class LogoutTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            List<BasicNameValuePair> arguments = new ArrayList<>();
            // params[1] is posted as "driver_key"; with fewer than two params this throws before
            // the try.
            arguments.add(new BasicNameValuePair("driver_key", params[1]));
            try {
                ServerController.postForm(params[0], arguments);
            } catch (Exception e) {
                // A failed post is only logged; the task always ends with null and tells no
                // caller.
                Log.e(logTag, "logout: " + e);
            }
            return null;
        }
    }
}
