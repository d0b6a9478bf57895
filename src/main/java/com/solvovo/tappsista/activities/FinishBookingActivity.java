/*
 * Shows the driver the end of a trip and reports it to the server. onCreate reads the cached
 * booking, collects the extra charges into charges and extraDescription, computes the fare, and
 * then fills the views for the payment type through updatePaymentView. The finish button calls
 * submitBooking, which sends the booking to ServerController through finishReceiver. Replies come
 * back to onResult, which either retries after three seconds on HTTP 500 or status 10, finishes
 * the activity, or switches the payment to cash and redraws. The optional rating goes out through
 * sendRating on ratingReceiver and reaches the same onResult, where only isRequestPending tells
 * the two replies apart.
 */
package com.solvovo.tappsista.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.countries.CountryHelper;
import com.solvovo.tappsista.invitations.AddressUtils;
import com.solvovo.tappsista.models.booking.StringPair;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.models.contentProviders.BookingPreferences;
import com.solvovo.tappsista.services.TaximeterService;
import com.solvovo.tappsista.utils.AppConstants;
import com.solvovo.tappsista.utils.BookingDetailAdapter;
import com.solvovo.tappsista.utils.DialogUtils;
import com.solvovo.tappsista.utils.InputValidator;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.ServerResultReceiver;
import com.solvovo.tappsista.utils.TappsistaApplication;
import com.solvovo.tappsista.utils.SpeechAnnouncement;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Final screen of a trip. It shows the fare and extra charges, sends the finish request and an
 * optional passenger rating, and retries the finish call for up to five attempts. Most state is
 * static so it outlives a recreated instance; it is reset only when onCreate runs without saved
 * state or in a new process.
 */
public class FinishBookingActivity extends BaseActivity implements ServerResultReceiver.ResultListener {

    /**
     * View references are looked up again in each onCreate; unlike the static fields below, they
     * belong to one instance only.
     */
    private RelativeLayout serviceBackground;
    private TextView serviceText;
    private RelativeLayout paymentBackground;
    private TextView paymentText;
    private TextView deliveryVoucher;
    private Button chargesButton;
    private TextView bookingValueMoney;
    /**
     * Built anew for each instance because the field is not static. Its listener is set in
     * onCreate and onResume and cleared in onPause and onDestroy, so finish replies reach an
     * instance only between those calls.
     */
    private ServerResultReceiver finishReceiver;
    /**
     * Receiver handed to the rating request; onCreate sets this activity as its listener.
     */
    private final ServerResultReceiver ratingReceiver = new ServerResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Does nothing beyond the base implementation, so replies are delivered the same way
            // as for finishReceiver.
            super.onReceiveResult(resultCode, resultData);
        }
    };
    String logTag = "FinishBookingActivity";

    /**
     * Retries already made in the current cycle, from 0 to 4. The progress title shows retryCount
     * + 1 of 5, and the counter goes back to 0 after the fifth failed attempt or on any status
     * other than 10.
     */
    private static int retryCount;
    /**
     * Taximeter units read from the cache. In regions where isBookingComplete is false,
     * computeBookingFare adds them into the fare and sets this field to 0, so the finish request
     * then reports units as 0.0.
     */
    private static float units;
    /**
     * Fare that is shown, spoken and sent as cost. It stays 0 when isFreeBooking is true, because
     * the fare is never computed in that case.
     */
    private static float bookingValue;
    /**
     * Extra charges set by loadCharges; each stays 0 when its adder skips it. Tip, home pickup,
     * night/holiday, airport and terminal make up sumExtraCharges, and messaging is kept apart
     * from them.
     */
    private static float tipValue;
    private static float homePickupValue;
    private static float nightHolidayValue;
    private static float airportValue;
    private static float terminalValue;
    private static float messagingValue;
    /**
     * Trip time from preferences or the intent; the payment views divide it by 60 for the minutes
     * label.
     */
    private static float bookingTime;
    /**
     * Rows shown by showCharges, one per charge that loadCharges added. An empty list also hides
     * the charges button where isBookingComplete is false, and for free cash bookings.
     */
    private static List<StringPair> charges;
    /**
     * Allows the finish announcement only once per booking. Whichever of showFinishOkMessage or
     * showBlankNotice runs first clears it.
     */
    private static boolean showFinishMessage;
    /**
     * Set when a request is sent. onResult ignores every result while this is false, and it
     * is cleared on codes 200 and 500 only.
     */
    private static boolean awaitingResponse;
    /**
     * Shared across instances and read by the static sumExtraCharges path. setBookingState and
     * setBookingTime load it again when it is still null.
     */
    private static AppPreferences appPreferences;
    /**
     * The booking cache from appPreferences; sendRating and submitBooking read the booking id from
     * it. If it is null, onCreate reloads every booking value, even when saved state exists.
     */
    private static BookingPreferences bookingPreferences;
    /**
     * Static so that onResult updates the title of the dialog showProgress made last, even after
     * recreation. onDestroy dismisses it and clears the field.
     */
    private static ProgressDialog progressDialog;
    /**
     * Star count taken from the rating bar and cut to an int. The background thread in sendRating
     * reads it from here.
     */
    private static int rating;
    /**
     * Lets the rating dialog open once per booking. It is reset to true only where onCreate loads
     * the booking.
     */
    private static boolean rateEnabled;
    /**
     * Static so that a new instance can close a dialog opened by the previous one.
     */
    private static Dialog ratingDialog;
    /**
     * Result extra that finishWithResult sets to true.
     */
    public static final String EXTRA_FROM_FINISH_BOOKING = "FinishBookingActivity.fromFinishBookingActivity";
    public static final int REQUEST_FINISH_BOOKING = 54;
    /**
     * Compared for exact equality with the RatingBar's float value in showRatingDialog.
     */
    protected static final float RATING_ONE = 1.0f;
    protected static final float RATING_TWO = 2.0f;
    protected static final float RATING_THREE = 3.0f;
    protected static final float RATING_FOUR = 4.0f;
    protected static final float RATING_FIVE = 5.0f;
    /**
     * True while an instance is between onCreate or onResume and onPause or onDestroy.
     */
    public static boolean isActive;
    /**
     * One of the PAYMENT_ constants. onCreate parses it from the cached string, and onResult and
     * submitBooking may change it to PAYMENT_CASH. submitBooking sends whatever value it holds at
     * that moment.
     */
    private static int paymentMethod;

    /**
     * Flag to check if a request is on progres which needs waiting for
     * something, if we need to repeat after a 500 result from server.
     */
    private static boolean isRequestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_finish_booking);

        serviceBackground = (RelativeLayout) findViewById(R.id.service_bg);
        serviceText = (TextView) findViewById(R.id.service);
        paymentBackground = (RelativeLayout) findViewById(R.id.payment_bg);
        paymentText = (TextView) findViewById(R.id.payment);
        deliveryVoucher = (TextView) findViewById(R.id.delivery_voucher);

        // The hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Always true for a new instance, since the field belongs to the instance.
        if (finishReceiver == null) {
            finishReceiver = new ServerResultReceiver(new Handler());
        }
        // Both receivers report to this activity; onResult tells their replies apart by
        // isRequestPending.
        finishReceiver.setListener(this);
        ratingReceiver.setListener(this);

        // A rating dialog kept in the static field was built on the previous instance's window, so
        // it is closed and dropped here. rateEnabled stays false afterwards, so the rating cannot
        // be opened again for this booking.
        if (ratingDialog != null) {
            if (ratingDialog.isShowing()) {
                ratingDialog.dismiss();
            }
            ratingDialog = null;
        }

        // Only a fresh start loads charges, computes the fare and speaks it, and so does a restore
        // in a new process, whose static values are gone. On recreation in the same process the
        // static values from the previous instance are reused and nothing is announced again.
        if (savedInstanceState == null || bookingPreferences == null) {
            // A new list, because the adders below append to it; a leftover list would show its
            // rows again.
            charges = new ArrayList<StringPair>();
            // The cache is also kept in bookingPreferences for the request senders; units, payment
            // string and booking type are read from it right after.
            appPreferences = ((TappsistaApplication) getApplication()).getDataProvider();
            bookingPreferences = appPreferences.getCache();
        	units = appPreferences.getCache().getUnitsBooking();
        	String paymentString = appPreferences.getCache().getPaymentMethod();
            String bookingType = appPreferences.getCache().getBookingType();
            // The null check comes first, so a missing booking type leaves the layout's service
            // text.
            if (bookingType != null && bookingType.equals(SpeechAnnouncement.TAG)) {
            	serviceText.setText(getString(R.string.solvovo_connect));
            }
            // Only digit strings are parsed: "3" gives PAYMENT_VOUCHER and "5" gives
            // PAYMENT_WALLET. Any other string falls back to cash.
            if (InputValidator.isAllDigits(paymentString)) {
                paymentMethod = Integer.parseInt(paymentString);
            } else {
            	paymentMethod = PAYMENT_CASH;
            }
            
            // We have to get the time spent in the taxi for the finish booking.
            if (appPreferences.getTimeBooking() == 0) {
            	// The extra is read only when preferences hold 0. setBookingTime below stores the
            	// value, so a later start of this screen reads the stored value instead.
            	bookingTime = getIntent().getExtras().getFloat("MainActivity.BOOKING_TIME");
            } else {
            	bookingTime = appPreferences.getTimeBooking();
            }
            // A fresh booking treats the next reply as a finish reply unless sendRating clears
            // this flag first.
            isRequestPending = true;
            rateEnabled = true;
            retryCount = 0;
            awaitingResponse = false;
            // Lets the first successful finish reply speak and show its message once.
            showFinishMessage = true;
            tipValue = 0;
            homePickupValue = 0;
            nightHolidayValue = 0;
            airportValue = 0;
            terminalValue = 0;
            bookingValue = 0;
            messagingValue = 0;
            // Cleared before loadCharges appends one key and a semicolon for each charge.
            extraDescription = "";
            // Must come before computeBookingFare. Where isBookingComplete is false, that method
            // sums tipValue, messagingValue and homePickupValue, which are set here.
            loadCharges();
            
            // isFreeBooking checks the stored payment string for "0", the same string that parses
            // to PAYMENT_CASH above. For such bookings bookingValue stays 0 and nothing is spoken.
            if (!isFreeBooking()) {
            	// computeBookingFare may also write bookingValue and set units to 0 along the way;
            	// its return value then replaces bookingValue.
            	bookingValue = computeBookingFare();
            	String messageText = getResources().getString(R.string.booking_value_is) +
            			" " + CountryHelper.formatFare(bookingValue, appPreferences);
            	messageText = messageText + " " + getResources().getString(R.string.finish_booking_passenger_wait);
            	// The text goes through normalizeAddress before speaking and passes false as the
            	// last argument, where showFinishOkMessage and showBlankNotice pass true.
            	MainActivity.speakWithSound(this, AddressUtils.normalizeAddress(this, messageText), false);
            }
        }

        // Runs on every onCreate, so the stored state is STATE_FINISHED whenever this screen is
        // built.
        setBookingState(STATE_FINISHED);
        // Storing the time means a later start of this screen reads it from preferences rather
        // than from the intent.
        setBookingTime(bookingTime);
        chargesButton = (Button) findViewById(R.id.button_Charges);
        chargesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Open Charges FinishBookingActivity");
                showCharges();
            }
        });

        TextView unitsBookingTextView = (TextView) findViewById(R.id.textView_unitsBooking);
        // The (int) cast truncates, so 12.7 units show as "12"; Locale.US keeps the digits ASCII.
        unitsBookingTextView.setText(String.format(Locale.US, "%d", (int) units));

        bookingValueMoney = (TextView) findViewById(R.id.textView_BookingValue_Money);
        // Shows 0 in the local format for free bookings, which the cash view may then hide.
        bookingValueMoney.setText(CountryHelper.formatFare(bookingValue, appPreferences));

        Button finishBookingButton = (Button) findViewById(R.id.button_finishBooking);
        finishBookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Finish Booking");
                // Cash shows no progress dialog because submitBooking finishes the activity at
                // once on the first attempt.
                if (paymentMethod != PAYMENT_CASH) {
                    showProgress("Intentos de conexión: " + (retryCount + 1) + " de 5", "Finalizando...");
                }
                submitBooking();
            }
        });

        Button userRatingButton = (Button) findViewById(R.id.button_user_rating);
        userRatingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Show user rating");
                // rateEnabled turns false once the dialog has been shown, so later taps do
                // nothing.
                if (rateEnabled) {
                    showRatingDialog();
                }
            }
        });
        
        // Must run after chargesButton is assigned, because the payment handlers may hide it.
        // The taximeter below is stopped on every onCreate, recreation included. It reads units
        // from the preferences rather than from the static field, which may have been zeroed.
        updatePaymentView();
        // Report the screen
        ((TappsistaApplication) getApplication())
				.trackScreen(FinishBookingActivity.class.getName());
        // Stop the taximeter and report the trip
        TaximeterService.stop(getApplicationContext(), appPreferences.getDriverKey(),
                appPreferences.getCache().getBookingId(),
				 (int) appPreferences.getCache().getUnitsBooking(), appPreferences.getMinimumFare(),
				 FareCalculator.calculateBaseFare(appPreferences, getApplicationContext()));
    }

    /**
     * The adders run in this order, which sets the order of the rows and of the keys in
     * extraDescription; a tip plus an airport charge gives "PROPINA;AEROPUERTO;". An exception in
     * one adder skips the adders after it but keeps what the earlier ones added.
     */
    private void loadCharges() {
        try {
            addTipCharge();
            addHomePickupCharge();
            addNightHolidayCharge();
            addAirportCharge();
            addTerminalCharge();
            addMessagingCharge();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Counted only when the booking is marked as messaging and the stored charge is non-zero.
     * messagingValue also switches the service view to delivery and shows the delivery notice for
     * non-cash payments. It is not part of the sum from sumExtraCharges.
     */
    private void addMessagingCharge() {
    	if (appPreferences.getCache().isStatusMessaging()) {
    		if (appPreferences.getMessagingService() != 0) {
    			float messagingChargeValue = appPreferences.getMessagingService();
    			String messagingChargeTypeString = getResources().getString(
    					R.string.finish_booking_charges_messagingCharge);
    			charges.add(new StringPair(messagingChargeTypeString, CountryHelper.formatFare(
    					messagingChargeValue, appPreferences)));
    			messagingValue = appPreferences.getMessagingService();
    			// The key is added to extraDescription even though the amount stays out of
    			// sumExtraCharges.
    			extraDescription = extraDescription + MESSAGING_KEY + ";";
    		}
    	}
    }

    private void addTipCharge() {
        // tipValue is taken from the cache even when it is 0. A zero tip adds no row but still
        // overwrites the field.
        tipValue = appPreferences.getCache().getTip();
        if (tipValue != 0) {
        	String tipValueTypeString = getResources().getString(R.string.finish_booking_charges_tip);
        	charges.add(new StringPair(tipValueTypeString, CountryHelper.formatFare(tipValue, appPreferences)));
        	extraDescription =  extraDescription + TIP_KEY + ";";
        }
    }

    private void addHomePickupCharge() {
        // A stored 0 means no charge, and homePickupValue then keeps the 0 set in onCreate.
        if (appPreferences.getHomePickUp() != 0) {
        	homePickupValue = appPreferences.getHomePickUp();
        	String homeChargeValueTypeString = getResources().getString(R.string.finish_booking_charges_homePickUp);
        	charges.add(new StringPair(homeChargeValueTypeString, CountryHelper.formatFare(homePickupValue, appPreferences)));
        	extraDescription =  extraDescription + HOME_PICKUP_KEY + ";";
        }
    }

    private void addNightHolidayCharge() {
    	// Needs both a complete-booking region and an active night/holiday setting; the amount
    	// itself comes from preferences.
    	if (TappsistaApplication.getRegion(getApplicationContext()).isBookingComplete(this)
    			&& appPreferences.isNightHolidayActive()) {
    		nightHolidayValue = appPreferences.getNightHolidayCharge();
    		String homeChargeValueTypeString = getResources().getString(R.string.finish_booking_charges_nightHolidayCharge);
    		charges.add(new StringPair(homeChargeValueTypeString, CountryHelper.formatFare(nightHolidayValue, appPreferences)));
    		extraDescription =  extraDescription + NIGHT_HOLIDAY_KEY + ";";
    	}
    }

    /**
     * The value returned by findAirportFare is used as the charge amount; zero means no
     * airport charge.
     */
    private void addAirportCharge() {
    	// Either a complete-booking region or taxi type 2 enables the lookup. With neither,
    	// airportValue keeps the 0 set in onCreate.
    	if (TappsistaApplication.getRegion(getApplicationContext()).isBookingComplete(this) ||
			appPreferences.getTaxiType() == 2) {
    		airportValue = FareCalculator.findAirportFare(appPreferences);
    		if (airportValue != 0) {
    			String airportChargeValueTypeString = getResources().getString(
    					R.string.finish_booking_charges_airport);
    			charges.add(new StringPair(airportChargeValueTypeString, CountryHelper.formatFare(
    					airportValue, appPreferences)));
    			extraDescription =  extraDescription + AIRPORT_KEY + ";";
    		}
    	}
    }

    /**
     * Same rule as the airport charge, using findTerminalFare; zero means no terminal charge.
     */
    private void addTerminalCharge() {
    	if (TappsistaApplication.getRegion(getApplicationContext()).isBookingComplete(this) ||
        		appPreferences.getTaxiType() == 2) {
            // The amount comes from FareCalculator, as for the airport charge.
            terminalValue = FareCalculator.findTerminalFare(appPreferences);
            if (terminalValue != 0) {
            	String terminalChargeValueTypeString = getResources().getString(
            			R.string.finish_booking_charges_terminal);
            	charges.add(new StringPair(terminalChargeValueTypeString, CountryHelper.formatFare(
                    terminalValue, appPreferences)));
                extraDescription =  extraDescription + TERMINAL_KEY + ";";
            }
        }
    }

    /**
     * Returns the corresponding fare to show in the finish booking screen,
     * depending on the zone of operation.
     * 
     * @return the booking value.
     */
    private float computeBookingFare() {
    	float fare = 0;
    	// Checked again here, so a free booking returns 0 even when this method is called on its
    	// own.
    	if (!isFreeBooking()) {
    		if (TappsistaApplication.getRegion(getApplicationContext()).isBookingComplete(this)) {
    			// Complete-booking regions turn units into money through FareCalculator.
    			fare = FareCalculator.calculateFare(units, appPreferences, this);
    		} else {
    			// Other regions treat units as an amount. Units 8000, tip 1000, messaging 0 and
    			// home pickup 500 give 9500, which roundFare turns into the returned fare. Night,
    			// airport and terminal charges are not added here.
    			bookingValue = units + tipValue + messagingValue
    					+ homePickupValue;
    			// Set to 0 after being folded into the fare, so the finish request reports units
    			// as 0.0. The screen count shows "0" before the payment views hide it.
    			units = 0;
    			fare = TappsistaApplication.getRegion(getApplicationContext()).roundFare(
    					bookingValue);
    		}
    	}
    	return fare;
    }
    
    /**
     * Sets the service view from messagingValue, then lets one handler per payment method set the
     * payment view. A method number with no case leaves the views as they are. onResult calls this
     * again after switching to cash.
     */
    public void updatePaymentView() {
    	if (messagingValue != 0) {
    		paymentLabels[0] = "delivery";
			serviceBackground
					.setBackgroundResource(R.drawable.delivery_bg);
			// For delivery bookings this replaces any service text that onCreate set from the
			// booking type.
			String deliveryText = getResources().getString(R.string.delivery_text);
			serviceText.setText(deliveryText);
    	}
    	// A failure inside a handler is only logged, and the screen keeps whatever was set before
    	// it.
    	try {
	        switch (paymentMethod) {
	        // efectivo
	            case PAYMENT_CASH:
	                showCashPayment();
	                break;
	            case PAYMENT_ELECTRONIC:
	                showCardPayment();
	                break;
	            case PAYMENT_ELECTRONIC_ALT:
	            	showElectronicPaymentTwo();
	            	break;
	            case PAYMENT_VOUCHER:
	                showVoucherPayment();
	                break;
	            case PAYMENT_WALLET:
	            	showElectronicPaymentThree();
	            	break;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
	 * Supported payment types:
	 * 
	 * PAYMENT_CASH -> cash
	 * PAYMENT_ELECTRONIC -> electronic payment
	 * PAYMENT_ELECTRONIC_ALT -> electronic payment
	 * PAYMENT_VOUCHER -> vale
	 * PAYMENT_WALLET -> electronic payment
	 * 
	 */
    
    private void showElectronicPaymentThree() {
    	// Serves PAYMENT_WALLET with the same electronic look and layout rules as the two other
    	// electronic handlers.
    	String electronicLabel = getResources().getString(
                R.string.finish_booking_type_electronic_payment);

        SpannableString ss1 = new SpannableString(electronicLabel);
        ss1.setSpan(new RelativeSizeSpan(1f), 0, getResources().getString(
                R.string.finish_booking_type_electronic_payment).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new RelativeSizeSpan(.8f), getResources().getString(
                R.string.finish_booking_type_electronic_payment).length(), electronicLabel.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The delivery notice is only ever made visible here; showCashPayment is what hides it
        // again.
        if (messagingValue != 0) {
			deliveryVoucher.setVisibility(View.VISIBLE);
		}
        paymentLabels[1] = "electronic";
        paymentBackground.setBackgroundResource(R.drawable.electronic_bg);
        String electronicText = getResources().getString(R.string.electronic_text);
        paymentText.setText(electronicText);

        TextView unitsBookingLabelTextView = (TextView) findViewById(R.id.textView_units_label);
        TextView unitsBookingTextView = (TextView) findViewById(R.id.textView_unitsBooking);
        // Where isBookingComplete is false the units were folded into the fare, so the units label
        // and count are hidden. The charges button is hidden too when there is nothing to list.
        if (!TappsistaApplication.getRegion(getApplicationContext()).isBookingComplete(this)) {

            unitsBookingLabelTextView.setVisibility(View.INVISIBLE);
            unitsBookingTextView.setVisibility(View.INVISIBLE);

            if (charges.size() == 0) {
                chargesButton.setVisibility(View.INVISIBLE);
            }
        }
        // Show distance and time for fare type 2 when the flag is enabled.
        if (appPreferences.getTaxiType() == 2 && 
				AppConstants.DISTANCE_AND_TIME_ENABLED) {
        	float textSize = unitsBookingTextView.getTextSize();
    		unitsBookingLabelTextView.setVisibility(View.VISIBLE);
    		// colored text for distance travel
    		unitsBookingLabelTextView.setTextColor(getResources().getColor(R.color.blue));
    		unitsBookingLabelTextView.setTextSize(textSize);
    		
    		unitsBookingTextView.setVisibility(View.VISIBLE);
    		// colored text for time travel
    		unitsBookingTextView.setTextColor(getResources().getColor(R.color.blue));
    		unitsBookingTextView.setTextSize(textSize);
    		// travel distance in km
    		float unitsBooking = FareCalculator.calculateDistance(appPreferences);
    		unitsBooking = unitsBooking / 1000;
    		unitsBookingLabelTextView.setText(String.format(Locale.US, "%s km", formatDecimal(unitsBooking)));
    		// travel time in minutes
    		float bookingMinutes = bookingTime / 60;
    		unitsBookingTextView.setText(String.format(Locale.US, "%s min", formatDecimal(bookingMinutes)));
    	}
	}

	/**
	 * Same layout rules as the electronic handlers, with the voucher background and text.
	 */
	private void showVoucherPayment() {
    	if (messagingValue != 0) {
			deliveryVoucher.setVisibility(View.VISIBLE);
		}
    	paymentLabels[1] = "vale";
		paymentBackground.setBackgroundResource(R.drawable.vale_bg);
		String valeText = getResources().getString(R.string.vale_text);
		paymentText.setText(valeText);
		
		TextView unitsBookingLabelTextView = (TextView) findViewById(R.id.textView_units_label);
		TextView unitsBookingTextView = (TextView) findViewById(R.id.textView_unitsBooking);
		if (!TappsistaApplication.getRegion(getApplicationContext()).isBookingComplete(this)) {
			unitsBookingLabelTextView.setVisibility(View.INVISIBLE);
			unitsBookingTextView.setVisibility(View.INVISIBLE);

			if (charges.size() == 0) {
				chargesButton.setVisibility(View.INVISIBLE);
			}
		}
		// Show distance and time for fare type 2 when the flag is enabled.
		if (appPreferences.getTaxiType() == 2
				&& AppConstants.DISTANCE_AND_TIME_ENABLED) {
			float textSize = unitsBookingTextView.getTextSize();
			unitsBookingLabelTextView.setVisibility(View.VISIBLE);
			// colored text for distance travel
			unitsBookingLabelTextView.setTextColor(getResources().getColor(
					R.color.blue));
			unitsBookingLabelTextView.setTextSize(textSize);

			unitsBookingTextView.setVisibility(View.VISIBLE);
			// colored text for time travel
			unitsBookingTextView.setTextColor(getResources().getColor(
					R.color.blue));
			unitsBookingTextView.setTextSize(textSize);
			// travel distance in km
			float unitsBooking = FareCalculator.calculateDistance(appPreferences);
			unitsBooking = unitsBooking / 1000;
			unitsBookingLabelTextView.setText(String.format(Locale.US,
					"%s km", formatDecimal(unitsBooking)));
			// travel time in minutes
			float bookingMinutes = bookingTime / 60;
			unitsBookingTextView.setText(String.format(Locale.US,
					"%s min", formatDecimal(bookingMinutes)));
		}
	}

	/**
	 * Serves PAYMENT_ELECTRONIC_ALT and matches showElectronicPaymentThree step for step.
	 */
	private void showElectronicPaymentTwo() {
		String electronicLabel = getResources().getString(
                R.string.finish_booking_type_electronic_payment);

        SpannableString ss1 = new SpannableString(electronicLabel);
        ss1.setSpan(new RelativeSizeSpan(1f), 0, getResources().getString(
                R.string.finish_booking_type_electronic_payment).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new RelativeSizeSpan(.8f), getResources().getString(
                R.string.finish_booking_type_electronic_payment).length(), electronicLabel.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (messagingValue != 0) {
			deliveryVoucher.setVisibility(View.VISIBLE);
		}
        paymentLabels[1] = "electronic";
        paymentBackground.setBackgroundResource(R.drawable.electronic_bg);
        String electronicText = getResources().getString(R.string.electronic_text);
        paymentText.setText(electronicText);

        TextView unitsBookingLabelTextView = (TextView) findViewById(R.id.textView_units_label);
        TextView unitsBookingTextView = (TextView) findViewById(R.id.textView_unitsBooking);
        if (!TappsistaApplication.getRegion(getApplicationContext()).isBookingComplete(this)) {

            unitsBookingLabelTextView.setVisibility(View.INVISIBLE);
            unitsBookingTextView.setVisibility(View.INVISIBLE);

            if (charges.size() == 0) {
                chargesButton.setVisibility(View.INVISIBLE);
            }
        }
        // Show distance and time for fare type 2 when the flag is enabled.
        if (appPreferences.getTaxiType() == 2 && 
				AppConstants.DISTANCE_AND_TIME_ENABLED) {
        	float textSize = unitsBookingTextView.getTextSize();
    		unitsBookingLabelTextView.setVisibility(View.VISIBLE);
    		// colored text for distance travel
    		unitsBookingLabelTextView.setTextColor(getResources().getColor(R.color.blue));
    		unitsBookingLabelTextView.setTextSize(textSize);
    		
    		unitsBookingTextView.setVisibility(View.VISIBLE);
    		// colored text for time travel
    		unitsBookingTextView.setTextColor(getResources().getColor(R.color.blue));
    		unitsBookingTextView.setTextSize(textSize);
    		// travel distance in km
    		float unitsBooking = FareCalculator.calculateDistance(appPreferences);
    		unitsBooking = unitsBooking / 1000;
    		unitsBookingLabelTextView.setText(String.format(Locale.US, "%s km", formatDecimal(unitsBooking)));
    		// travel time in minutes
    		float bookingMinutes = bookingTime / 60;
    		unitsBookingTextView.setText(String.format(Locale.US, "%s min", formatDecimal(bookingMinutes)));
    	}
	}

	/**
	 * Serves PAYMENT_ELECTRONIC with the same electronic look and layout rules.
	 */
	private void showCardPayment() {
		String electronicLabel = getResources().getString(
                R.string.finish_booking_type_electronic_payment);

        SpannableString ss1 = new SpannableString(electronicLabel);
        ss1.setSpan(new RelativeSizeSpan(1f), 0, getResources().getString(
                R.string.finish_booking_type_electronic_payment).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new RelativeSizeSpan(.8f), getResources().getString(
                R.string.finish_booking_type_electronic_payment).length(), electronicLabel.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (messagingValue != 0) {
			deliveryVoucher.setVisibility(View.VISIBLE);
		}
        paymentLabels[1] = "electronic";
        paymentBackground.setBackgroundResource(R.drawable.electronic_bg);
        String electronicText = getResources().getString(R.string.electronic_text);
        paymentText.setText(electronicText);

        TextView unitsBookingLabelTextView = (TextView) findViewById(R.id.textView_units_label);
        TextView unitsBookingTextView = (TextView) findViewById(R.id.textView_unitsBooking);
        if (!TappsistaApplication.getRegion(getApplicationContext()).isBookingComplete(this)) {

            unitsBookingLabelTextView.setVisibility(View.INVISIBLE);
            unitsBookingTextView.setVisibility(View.INVISIBLE);

            if (charges.size() == 0) {
                chargesButton.setVisibility(View.INVISIBLE);
            }
        }
        // Show distance and time for fare type 2 when the flag is enabled.
        if (appPreferences.getTaxiType() == 2 && 
				AppConstants.DISTANCE_AND_TIME_ENABLED) {
        	float textSize = unitsBookingTextView.getTextSize();
			unitsBookingLabelTextView.setVisibility(View.VISIBLE);
			// colored text for distance travel
			unitsBookingLabelTextView.setTextColor(getResources().getColor(
					R.color.blue));
			unitsBookingLabelTextView.setTextSize(textSize);
			
			unitsBookingTextView.setVisibility(View.VISIBLE);
			// colored text for time travel
			unitsBookingTextView.setTextColor(getResources().getColor(
					R.color.blue));
			unitsBookingTextView.setTextSize(textSize);
			// travel distance in km
			float unitsBooking = FareCalculator.calculateDistance(appPreferences);
			unitsBooking = unitsBooking / 1000;
			unitsBookingLabelTextView.setText(String.format(Locale.US,
					"%s km", formatDecimal(unitsBooking)));
			// travel time in minutes
			float bookingMinutes = bookingTime / 60;
			unitsBookingTextView.setText(String.format(Locale.US,
					"%s min", formatDecimal(bookingMinutes)));
		}
	}

	/**
	 * The only handler that sets the delivery notice to GONE. This matters when onResult switches
	 * a delivery booking to cash.
	 */
	private void showCashPayment() {
		deliveryVoucher.setVisibility(View.GONE);
		paymentLabels[1] = "cash";
		paymentBackground.setBackgroundResource(R.drawable.cash_bg);
		String cashText = getResources().getString(R.string.cash_text);
		paymentText.setText(cashText);

		if (!TappsistaApplication.getRegion(getApplicationContext()).isBookingComplete(this)) {
			TextView unitsBookingLabelTextView = (TextView) findViewById(R.id.textView_units_label);
			TextView unitsBookingTextView = (TextView) findViewById(R.id.textView_unitsBooking);

			unitsBookingLabelTextView.setVisibility(View.INVISIBLE);
			unitsBookingTextView.setVisibility(View.INVISIBLE);

			if (charges.size() == 0) {
				chargesButton.setVisibility(View.INVISIBLE);
			}
		}

		TextView unitsBookingLabelTextView = (TextView) findViewById(R.id.textView_units_label);
		TextView unitsBookingTextView = (TextView) findViewById(R.id.textView_unitsBooking);

		TextView bookingValueLabelTextView = (TextView) findViewById(R.id.textView_BookingValue);
		TextView bookingValueMoneyTextView = (TextView) findViewById(R.id.textView_BookingValue_Money);
		// isFreeBooking reads the stored string, not paymentMethod, so a booking the server moved
		// to cash keeps its value visible. A stored "0" hides units and value unless distance and
		// time are shown in their place.
		if (isFreeBooking() && 
				(appPreferences.getTaxiType() != 2 || 
				!AppConstants.DISTANCE_AND_TIME_ENABLED)) {
			unitsBookingLabelTextView.setVisibility(View.INVISIBLE);
			unitsBookingTextView.setVisibility(View.INVISIBLE);
			bookingValueLabelTextView.setVisibility(View.INVISIBLE);
			bookingValueMoneyTextView.setVisibility(View.INVISIBLE);

			if (charges.size() == 0) {
				chargesButton.setVisibility(View.INVISIBLE);
			}
		}
        // Show distance and time for fare type 2 when the flag is enabled.
        if (appPreferences.getTaxiType() == 2 && 
        		AppConstants.DISTANCE_AND_TIME_ENABLED) {
			float textSize = unitsBookingTextView.getTextSize();
			unitsBookingLabelTextView.setVisibility(View.VISIBLE);
			// colored text for distance travel
			unitsBookingLabelTextView.setTextColor(getResources().getColor(R.color.blue));
			unitsBookingLabelTextView.setTextSize(textSize);
			
			unitsBookingTextView.setVisibility(View.VISIBLE);
			// colored text for time travel
			unitsBookingTextView.setTextColor(getResources().getColor(R.color.blue));
			unitsBookingTextView.setTextSize(textSize);
			// travel distance in km
			float unitsBooking = FareCalculator.calculateDistance(appPreferences);
			unitsBooking = unitsBooking / 1000;
			unitsBookingLabelTextView.setText(String.format(Locale.US, "%s km", formatDecimal(unitsBooking)));
			// travel time in minutes
			float bookingMinutes = bookingTime / 60;
			unitsBookingTextView.setText(String.format(Locale.US, "%s min", formatDecimal(bookingMinutes)));
		}
	}

    /**
     * Shows the rows in charges. The title appears only for paid bookings, tapping a row does
     * nothing, and errors while building the dialog are only logged.
     */
    protected void showCharges() {
        try {
        	BookingDetailAdapter adapter = new BookingDetailAdapter(this, charges);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (!isFreeBooking()) {
                builder.setTitle(R.string.included_charges);
            }

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog;
            alertDialog = builder.create();
            alertDialog.show();
            // Styled after show(), because an AlertDialog creates its buttons only when it is
            // shown.
            DialogUtils.styleButton(alertDialog, android.R.id.button1, R.drawable.green_button);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Replies from both receivers arrive here. Codes other than 200 and 500 are ignored, and
     * because awaitingResponse then stays true, the next reply is still handled.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        if (awaitingResponse) {
            switch (resultCode) {
                case 200:
                    // Cleared first, so later replies are ignored until a new request sets the
                    // flag again.
                    awaitingResponse = false;
                    // isRequestPending is true after submitBooking and false after sendRating. A
                    // rating's reply only closes the dialogs, as for code 500 below.
                    if (!isRequestPending) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (ratingDialog != null && ratingDialog.isShowing()) {
                            ratingDialog.dismiss();
                        }
                        break;
                    }
                    try {
                        // The body is expected under "in_data" as JSON with an int "status". A
                        // missing key or invalid JSON goes to the catch below.
                        String in_data = resultData.getString("in_data");
                        JSONObject jo = new JSONObject(in_data);
                        int status = jo.getInt("status");
                        // Status 10 is the only value that retries. Every other status ends the
                        // retry cycle and closes the progress dialog before the status checks
                        // below run.
                        if (status != 10) {
                            retryCount = 0;
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } else {
                            // Trace: the first failure moves retryCount from 0 to 1 and the title
                            // to "2 de 5". After the fifth failed attempt retryCount is 4, and the
                            // else branch gives up.
                            if (retryCount != 4) {
                                retryCount++;
                                if (progressDialog != null
                                        && progressDialog.isShowing()) {
                                    progressDialog.setTitle("Intentos de conexión: " + (retryCount + 1)
                                            + " de 5");
                                }
                                // The retry runs after 3000 ms on the Timer's own thread, not the
                                // main thread. Because retryCount is then above 0, a cash retry
                                // does not call finishWithResult again.
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        submitBooking();
                                        // One retry per timer: its thread ends with it.
                                        timer.cancel();
                                    }
                                }, 3000);

                            } else {
                                if (progressDialog != null
                                        && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(getApplicationContext(),
                                        R.string.connection_error,
                                        Toast.LENGTH_SHORT).show();
                                // Reset so that a retry from the dialog starts a new cycle at
                                // attempt 1 of 5.
                                retryCount = 0;
                                // Only non-cash bookings are offered a manual retry.
                                if (paymentMethod != PAYMENT_CASH) {
                                    showRetryDialog(R.string.dialog_retry_finish_booking_connection);
                                }
                            }
                        }
                        // Success. Non-cash bookings get the spoken amount and a dialog whose
                        // closing finishes the activity.
                        if (status == 1) {
                        	if (paymentMethod != PAYMENT_CASH) {
                        		showFinishOkMessage();
                        	}
                        }
                        // Statuses 2, 3 and 4 all finish at once with the same result.
                        if (status == 2) {
                            finishWithResult();
                        }
                        if (status == 3) {
                            finishWithResult();
                        }
                        if (status == 4) {
                            finishWithResult();
                        }
                        // An invalid voucher is reported; closing the notice finishes the booking
                        // and clears its preferences.
                        if (status == 5) {
                            showMessageDialog(getString(R.string.invalid_voucher));
                        }
                        // wallet status messages
                        if (status == 6) {
                        	// A missing remaining_value throws into the catch below before
                        	// anything is shown. Otherwise the amount is shown, spoken and put in
                        	// the fare view, and the method becomes cash. Nothing is resent; the
                        	// next tap on finish sends payment_method 0 and, since retryCount was
                        	// reset above, finishes at once.
                        	float walletRemainingMoney = (float) jo.getDouble("remaining_value");
                        	String walletRemainingString = CountryHelper.formatFare(walletRemainingMoney, appPreferences);
                        	// alert dialog
                        	showErrorText(getResources().getString(R.string.mobile_wallet_not_enough)
                        			+ " " + walletRemainingString);
                        	// speak it out
                        	String messageBody = getResources().getString(R.string.mobile_wallet_not_enough)
                        			+ " " + walletRemainingString;
                        	MainActivity.speakWithSound(this, AddressUtils.normalizeAddress(this, messageBody), false);
                        	// change manually to cash payment
                        	paymentMethod = PAYMENT_CASH;
                        	bookingValueMoney.setText(CountryHelper.formatFare(walletRemainingMoney, appPreferences));
                        	updatePaymentView();
                        }
                        // Switches to cash without changing the fare view, and the spoken text
                        // skips normalizeAddress.
                        if (status == 7) {
                        	// show notice to paid in cash
                        	showErrorText(getResources().getString(R.string.invalid_card_change_to_cash));
                        	// speak it out
                        	String messageBody = getResources().getString(R.string.invalid_card_change_to_cash);
                        	MainActivity.speakWithSound(this, messageBody, false);
                        	// change manually to cash payment
                        	paymentMethod = PAYMENT_CASH;
                        	updatePaymentView();
                        }
                        // Same switch to cash as status 7, with the rejected-transaction text.
                        if (status == 8
                        		|| status == 9) {
                        	// show notice to paid in cash
                        	showErrorText(getResources().getString(R.string.transaction_rejected_change_to_cash));
                        	// speak it out
                        	String messageBody = getResources().getString(R.string.transaction_rejected_change_to_cash);
                        	MainActivity.speakWithSound(this, messageBody, false);
                        	// change manually to cash payment
                        	paymentMethod = PAYMENT_CASH;
                        	updatePaymentView();
                        }
                    } catch (Exception ex) {
                        // awaitingResponse is already false and retryCount keeps its value, so
                        // nothing more happens until the driver taps finish again.
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                    }
                    break;

                // For a finish request this is the same retry cycle as status 10; a rating reply
                // only closes the dialogs.
                case 500:
                    awaitingResponse = false;
                    if (!isRequestPending) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (ratingDialog != null && ratingDialog.isShowing()) {
                            ratingDialog.dismiss();
                        }
                    } else {
                        if (retryCount != 4) {
                            retryCount++;
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setTitle("Intentos de conexión: " + (retryCount + 1)
                                        + " de 5");
                            }
                            // Same three-second retry on a Timer thread as for status 10.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    submitBooking();
                                    // One retry per timer: its thread ends with it.
                                    timer.cancel();
                                }
                            }, 3000);

                        } else {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(getApplicationContext(),
                                    R.string.connection_error,
                                    Toast.LENGTH_SHORT).show();
                            retryCount = 0;
                            if (paymentMethod != PAYMENT_CASH) {
                                showRetryDialog(R.string.dialog_retry_finish_booking_connection);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Used for statuses 2 to 4, when the message dialog closes, and on the first cash submit. It
     * stores state 1, clears the cached booking and returns RESULT_OK with the extra set to true.
     */
    private void finishWithResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_FROM_FINISH_BOOKING, true);
        setBookingState(1);
        setResult(Activity.RESULT_OK, resultIntent);
        appPreferences.getCache().clearBookingData();
        finish();
    }

    /**
     * Speaks the amount and opens the message dialog only once per booking; a later status 1 does
     * nothing.
     */
    private void showFinishOkMessage() {
        String messageBody = getResources().getString(R.string.finish_ok_value) + " "
                + CountryHelper.formatFare(bookingValue, appPreferences);
        if (showFinishMessage) {
            MainActivity.speakWithSound(this, AddressUtils.normalizeAddress(this, messageBody), true);
            // The info text goes only into the dialog, not into the spoken message.
            messageBody = messageBody + getResources().getString(R.string.finish_ok_message_info);
            showMessageDialog(messageBody);
            showFinishMessage = false;
        }
    }

    private void showMessageDialog(String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(message);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setNeutralButton(R.string.button_ok, null);
		AlertDialog alert = builder.create();
		// The listener is on dismiss rather than on the button, so closing the dialog in any way
		// finishes the booking.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finishWithResult();				
			}
		});
		alert.show();
		// The message view exists only after show(), so the styling comes after it.
		TextView alertMessage = (TextView) alert
				.findViewById(android.R.id.message);
		alertMessage.setTypeface(null, Typeface.BOLD);
		alertMessage.setTextColor(Color.WHITE);
		alertMessage.setTextSize(20);

		DialogUtils.styleButton(alert, android.R.id.button3, R.drawable.green_button);
	}

    /**
     * Used on the cash path in place of the spoken amount. It also clears showFinishMessage for
     * this booking.
     */
    private void showBlankNotice() {
    	if (showFinishMessage) {
            // Speak an empty message
            MainActivity.speakWithSound(this, "", true);
            showFinishMessage = false;
        }
    }

    protected void showRatingDialog() {
        // Builds a new dialog on every call and keeps it in the static field so that onResult,
        // onCreate and onDestroy can close it.
        ratingDialog = new Dialog(this);
        ratingDialog.setContentView(R.layout.rating_user);
        ratingDialog.setTitle(R.string.text_rating_user);
        ratingDialog.setCanceledOnTouchOutside(false);
        // Neither the back key nor an outside touch closes it; only the two buttons do.
        ratingDialog.setCancelable(false);

        final EditText ratingComments = (EditText) ratingDialog
                .findViewById(R.id.edit_rating_comments);
        final CheckBox otherComments = (CheckBox) ratingDialog
                .findViewById(R.id.checkBox_rating_other);
        final CheckBox darkRedUserComments = (CheckBox) ratingDialog
                .findViewById(R.id.checkBox_rating_darkRed_user);
        final CheckBox drunkUserComments = (CheckBox) ratingDialog
                .findViewById(R.id.checkBox_rating_drunk_user);
        final CheckBox carPoolingUserComments = (CheckBox) ratingDialog
                .findViewById(R.id.checkBox_rating_car_pooling);

        final RatingBar ratingBar = (RatingBar) ratingDialog
                .findViewById(R.id.ratingBar_user);

        // Starts with only the comment box; the four check boxes appear for one or two stars.
        ratingComments.setVisibility(View.VISIBLE);
        otherComments.setVisibility(View.GONE);
        darkRedUserComments.setVisibility(View.GONE);
        drunkUserComments.setVisibility(View.GONE);
        carPoolingUserComments.setVisibility(View.GONE);

        ratingBar
                .setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar,
                            float rating, boolean fromUser) {
                        // Only user changes count. A value such as 2.5, if the bar allows half
                        // steps, matches neither test and leaves the boxes as they were.
                        if (fromUser) {
                            if (rating == RATING_ONE || rating == RATING_TWO) {
                                otherComments.setVisibility(View.VISIBLE);
                                darkRedUserComments.setVisibility(View.VISIBLE);
                                drunkUserComments.setVisibility(View.VISIBLE);
                                carPoolingUserComments.setVisibility(View.VISIBLE);
                            }
                            if (rating == RATING_THREE || rating == RATING_FOUR || rating == RATING_FIVE) {
                                otherComments.setVisibility(View.GONE);
                                darkRedUserComments.setVisibility(View.GONE);
                                drunkUserComments.setVisibility(View.GONE);
                                carPoolingUserComments.setVisibility(View.GONE);
                            }
                        }
                    }
                });

        Button cancelRatingButton = (Button) ratingDialog
                .findViewById(R.id.button_cancel_rating);
        cancelRatingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Reject user rating");
                // Closing without sending leaves rateEnabled false, so this booking cannot be
                // rated again from this screen.
                if (ratingDialog != null && ratingDialog.isShowing()) {
                    ratingDialog.dismiss();
                }
            }
        });

        Button saveRatingButton = (Button) ratingDialog
                .findViewById(R.id.button_rating);
        saveRatingButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Accept user rating");
                // The dialog closes before the values are read; its views still hold what was
                // entered.
                if (ratingDialog != null && ratingDialog.isShowing()) {
                    ratingDialog.dismiss();
                }

                try {
                    // Truncated, so 3.5 stars are sent as 3.
                    rating = (int) ratingBar.getRating();
                    String resultComments = ratingComments.getText()
                            .toString();

                    // Nothing is sent when there are no stars and no text. Each checked box adds
                    // ", " and its label, so a blank comment with one box checked becomes ", "
                    // followed by that label.
                    if (rating > 0 || !resultComments.equals("")) {
                        if (darkRedUserComments.isChecked()) {
                            resultComments = resultComments + ", "
                                    + darkRedUserComments.getText().toString();
                        }
                        if (drunkUserComments.isChecked()) {
                            resultComments = resultComments + ", "
                                    + drunkUserComments.getText().toString();
                        }
                        if (carPoolingUserComments.isChecked()) {
                            resultComments = resultComments + ", "
                                    + carPoolingUserComments.getText().toString();
                        }

                        // Rebuild the comments as UTF-8
                        if (Build.VERSION.SDK_INT < 9) {
                            try {
                                resultComments = new String(resultComments.getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            resultComments = new String(resultComments.getBytes(), Charset.forName("UTF-8"));
                        }
                        sendRating(resultComments);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The field was just assigned, so the dialog is shown here every time.
        if (ratingDialog != null) {
            if (!ratingDialog.isShowing()) {
                ratingDialog.show();
            }
        }
        // Disabled once the dialog is shown, whether or not a rating is later sent.
        rateEnabled = false;
    }

    /**
     * Runs on a new thread and reads rating there from the static field. Clearing isRequestPending
     * changes how onResult handles a 500 for the finish request.
     */
    protected void sendRating(final String comment) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Set before awaitingResponse, so the next reply handled is treated as a
                    // rating reply.
                    isRequestPending = false;
                    awaitingResponse = true;
                    // The booking id comes from the static cache, not from the dialog.
                    String tokenStr = bookingPreferences.getBookingId();
                    String ratingStr = String.valueOf(rating);
                    ArrayList<String> outData = new ArrayList<String>();
                    // Each entry is a "name:value" string, for example "rate:4".
                    outData.add("booking_key:" + tokenStr);
                    outData.add("rate:" + ratingStr);
                    outData.add("comment:" + comment);
                    Intent intent = new Intent(FinishBookingActivity.this,
                            ServerController.class);
                    // The reply goes to ratingReceiver and from there to onResult.
                    intent.putExtra("receiver", ratingReceiver);
                    intent.putExtra("uri", "https://api.ridehail.example/api/v3/driverapp/bookings/ratepassenger");
                    intent.putExtra("http_verb", "POST");
                    intent.putStringArrayListExtra("out_data", outData);
                    startService(intent);
                } catch (Exception e) {
                    // With both flags cleared, onResult ignores any late reply.
                    isRequestPending = false;
                    awaitingResponse = false;
                }
            }
        }).start();
    }

    /**
     * Called from the finish button, the retry timer and the retry dialog. It sets both flags so
     * the next reply is handled as a finish reply, then sends the booking with its fare and
     * extras. For cash on the first attempt it finishes without waiting.
     */
    protected void submitBooking() {
        try {
            isRequestPending = true;
            awaitingResponse = true;

            // Timer retries run this on a background thread and read the same static id.
            String tokenStr = bookingPreferences.getBookingId();
            ArrayList<String> outData = new ArrayList<String>();
            outData.add("booking_key:" + tokenStr);
            // Voucher code for voucher payments
            if (paymentMethod == PAYMENT_VOUCHER) {
            	String voucherCode = appPreferences.getVoucherCode();
                if (voucherCode != null) {
                    // Codes are sent upper-cased, so "ab12" goes out as "AB12".
                    outData.add("voucher_confirm:" + voucherCode.toUpperCase());
                } else {
                    outData.add("voucher_confirm:");
                    // for paying booking in cash
                    paymentMethod = PAYMENT_CASH;
                }
            } else {
                outData.add("voucher_confirm:");
            }
            // cost is bookingValue. extra is the sum from sumExtraCharges, which leaves out
            // messagingValue.
            outData.add("cost:" + AppUtils.formatPrice(bookingValue));
            // Sent as the float's string, such as "units:12.5", or "units:0.0" where the fare
            // absorbed the units.
            outData.add("units:" + units);
            outData.add("extra:" + sumExtraCharges());
            // Extras descriptions
            outData.add("extra_desc:" + extraDescription);
            outData.add("payment_method:" + paymentMethod);
            Intent intent = new Intent(this, ServerController.class);
            // Replies go through finishReceiver to onResult.
            intent.putExtra("receiver", finishReceiver);
            intent.putExtra("uri", "https://api.ridehail.example/api/v3/driverapp/bookings/finishbooking");
            intent.putExtra("http_verb", "POST");
            intent.putStringArrayListExtra("out_data", outData);
            // startService returns at once, and the reply arrives later through onResult.
            startService(intent);

            // Cash bookings finish right away without waiting for the server
            if (retryCount == 0 && paymentMethod == PAYMENT_CASH) {
                showBlankNotice();
                finishWithResult();
            }

        } catch (Exception e) {
            // With both flags cleared, onResult ignores any later reply.
            isRequestPending = false;
            awaitingResponse = false;
        }
    }

    /**
     * Returns the sum of the extra charges.
     */
    public static float sumExtraCharges() {
        // Tip 1000, home pickup 500, night 0, airport 4000 and terminal 0 give 5500.
        return tipValue + homePickupValue + nightHolidayValue
                + airportValue + terminalValue;
    }
    
    /**
     * Offers only a yes button; closing the dialog another way leaves the booking open until
     * finish is tapped again. onResult resets retryCount before calling this, so a retry starts at
     * attempt 1 of 5.
     */
    private void showRetryDialog(int messageId) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(messageId);
		builder.setIcon(R.drawable.ic_launcher);

		builder.setPositiveButton(R.string.dialog_retry_button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showProgress("Intentos de conexión: " + (retryCount + 1)
								+ " de 5", "Finalizando...");
						submitBooking();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
		TextView alertMessage = (TextView) alert
				.findViewById(android.R.id.message);
		alertMessage.setTypeface(null, Typeface.BOLD);
		alertMessage.setTextColor(Color.WHITE);
		alertMessage.setTextSize(20);

		DialogUtils.styleDialogButtons(alert);
	}

    /**
     * A plain notice with an OK button that only closes it. Unlike showMessageDialog, closing it
     * does not finish the booking.
     */
    private void showErrorResource(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(messageId);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setNeutralButton(R.string.button_ok, null);
        AlertDialog alertDialog;
        alertDialog = builder.create();
        alertDialog.show();
        TextView alertMessage = (TextView) alertDialog.findViewById(android.R.id.message);
        alertMessage.setTypeface(null, Typeface.BOLD);
        alertMessage.setTextColor(Color.WHITE);
        alertMessage.setTextSize(20);
        DialogUtils.styleButton(alertDialog, android.R.id.button3, R.drawable.green_button);
    }
    
    /**
     * Same as showErrorResource but with text built at run time, as onResult does for statuses 6
     * to 9.
     */
    private void showErrorText(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setNeutralButton(R.string.button_ok, null);
        AlertDialog alertDialog;
        alertDialog = builder.create();
        alertDialog.show();
        TextView alertMessage = (TextView) alertDialog.findViewById(android.R.id.message);
        alertMessage.setTypeface(null, Typeface.BOLD);
        alertMessage.setTextColor(Color.WHITE);
        alertMessage.setTextSize(20);
        DialogUtils.styleButton(alertDialog, android.R.id.button3, R.drawable.green_button);
    }

    /**
     * Replaces the static reference each time. onResult updates and dismisses whichever
     * dialog was created last.
     */
    public void showProgress(String title, String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // A freshly built dialog is never showing yet, so this always shows it.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Closes both static dialogs so they do not outlive this window, then detaches this instance
     * from finishReceiver.
     */
    @Override
    protected void onDestroy() {
        isActive = false;
        if (ratingDialog != null) {
            if (ratingDialog.isShowing()) {
                ratingDialog.dismiss();
            }
            ratingDialog = null;
        }

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        // Stop receiving results
        try {
            finishReceiver.setListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
    	// Restores STATE_FINISHED and reattaches the listener that onPause removed.
    	setBookingState(STATE_FINISHED);
        isActive = true;
        finishReceiver.setListener(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
    	// On the way out the state that finishWithResult saved stays.
    	if (!isFinishing()) {
    		setBookingState(STATE_FINISHED);
    	}
        isActive = false;
        finishReceiver.setListener(null);
        finishReceiver.setListener(null);
        super.onPause();
    }

	/**
	 * True when the stored payment string is "0". It reads the cache, so later changes to
	 * paymentMethod do not affect it.
	 */
	private boolean isFreeBooking() {
		return appPreferences.getCache().getPaymentMethod().equals("0");
	}
	
	/**
	 * Formats a number with up to two decimals.
	 */
	private String formatDecimal(float input) {
		// Up to two decimals with no trailing zeros: 15.5 gives "15.5" and 12.0 gives "12". The
		// decimal separator comes from the default locale, not Locale.US.
		DecimalFormat decFormat = new DecimalFormat("###.##");
		return decFormat.format(input);
	}

	/**
	 * Built by loadCharges and sent as extra_desc.
	 */
	private static String extraDescription;
	/**
	 * Sent to the server as written, so changing a key changes the extra_desc values.
	 */
	private static final String TIP_KEY = "PROPINA";
	private static final String HOME_PICKUP_KEY = "PUERTA A PUERTA";
	private static final String NIGHT_HOLIDAY_KEY = "NOCTURNO/DOMINGO/FESTIVO";
	private static final String AIRPORT_KEY = "AEROPUERTO";
	private static final String TERMINAL_KEY = "TERMINAL";
	private static final String MESSAGING_KEY = "MENSAJERIA";
	
	/**
	 * STATE_RUNNING and STATE_FINISHED both equal 4.
	 */
	private static final int STATE_RUNNING = 4;
    /**
     * Payment numbers as parsed in onCreate and sent as payment_method; 4 has no case in
     * updatePaymentView.
     */
    private static final int PAYMENT_CASH = 0;
    private static final int PAYMENT_ELECTRONIC = 1;
    private static final int PAYMENT_ELECTRONIC_ALT = 2;
    private static final int PAYMENT_VOUCHER = 3;
    private static final int STATE_FINISHED = 4;
    private static final int PAYMENT_WALLET = 5;
    
    /**
     * Index 0 names the service and index 1 the payment; updatePaymentView and the payment
     * handlers write them.
     */
    private String[] paymentLabels = {"regular", "cash"};
	
	/**
	 * Loads the preferences if called before onCreate set them, for instance after process death when
	 * saved state skips the initialisation in onCreate.
	 */
	private void setBookingState(int state) {
		if (appPreferences == null) {
			appPreferences = ((TappsistaApplication) getApplication()).getDataProvider();
		}
		appPreferences.setStatusBooking(state);
	}
	
	private void setBookingTime(float bookingTime) {
		// Uses the same lazy load as setBookingState, since onCreate calls this outside the
		// guarded block.
		if (appPreferences == null) {
			appPreferences = ((TappsistaApplication) getApplication()).getDataProvider();
		}
		appPreferences.setTimeBooking(bookingTime);
	}
	
	 @Override
	 protected void onStart() {
	   super.onStart();
	   // Report the activity start to analytics
	   GoogleAnalytics.getInstance(this).reportActivityStart(this);
	 }

	 @Override
	 protected void onStop() {
	   super.onStop();
	   // Report the activity stop to analytics
	   GoogleAnalytics.getInstance(this).reportActivityStop(this);
	 }
	
}
