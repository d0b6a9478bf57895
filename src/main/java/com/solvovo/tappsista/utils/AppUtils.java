/*
 * Collects static helpers used across the app: broadcasting on-screen messages through two intent
 * actions, posting a notification, building styled alert dialogs, finding which of two driver
 * packages is installed, formatting prices and timestamps, picking text sizes from the screen-size
 * bucket, and reading device identity data. The message helpers encode a button message as the
 * type code, the separator and then the text, so a receiver can split on the separator to get the
 * type back. The class holds two pieces of mutable static state, the app version string and the
 * auto-accept flag, which other classes set and read directly. Each dialog helper calls show()
 * before it styles the message and button views, because those views are looked up on the shown
 * dialog.
 */
package com.solvovo.tappsista.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.Settings.Secure;
import android.support.v7.app.NotificationCompat;
import android.util.Patterns;
import android.widget.Button;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.activities.CameraActivity;
import com.solvovo.tappsista.activities.ChatActivity;
import com.solvovo.tappsista.activities.FareTableActivity;
import com.solvovo.tappsista.activities.FinishBookingActivity;
import com.solvovo.tappsista.activities.MenuTappsistaActivity;
import com.solvovo.tappsista.activities.RecentMessagesActivity;
import com.solvovo.tappsista.activities.WebViewActivity;
import com.solvovo.tappsista.invitations.WakeLocker;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app. appVersion and autoAcceptEnabled are process-wide
 * mutable state with no synchronization.
 */
public final class AppUtils {

    /**
     * Message type codes. In this file only MESSAGE_TYPE_BUTTON is used, as the prefix that
     * showButtonMessage and showPickupButtonMessage put before the separator.
     */
    public static final int MESSAGE_TYPE_TEXT = 1;
    public static final int MESSAGE_TYPE_ALERT = 2;
    public static final int MESSAGE_TYPE_NOTICE = 3;
    public static final int MESSAGE_TYPE_BUTTON = 4;

    /**
     * The char literal widens to its code point, so this holds 97.
     */
    public static final int CODE_97 = 'a';
    public static final int FLAG_ONE = 1;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_SIX = 6;

    /**
     * Primary text sizes per screen-size bucket, chosen by getPrimaryDimension; NORMAL_PRIMARY is
     * also the fallback when the bucket is undefined.
     */
    private static final float SMALL_PRIMARY = 30;
    private static final float NORMAL_PRIMARY = 35;
    private static final float LARGE_PRIMARY = 60;
    private static final float XLARGE_PRIMARY = 70;
    /**
     * Secondary text sizes per screen-size bucket, chosen the same way by getSecondaryDimension.
     */
    private static final float SMALL_SECONDARY = 55;
    private static final float NORMAL_SECONDARY = 60;
    private static final float LARGE_SECONDARY = 80;
    private static final float XLARGE_SECONDARY = 90;

    public static final int RETRY_LIMIT = 5;
    /**
     * Length of the wake-lock countdown in startInvitationCountdown: 5000 ms holds the lock for
     * about five seconds.
     */
    public static final int COUNTDOWN_MILLIS = 5000;

    // Base URL of the App Server.
    public static final String BASE_URL = "https://api.ridehail.example/api/v3/driver/";

    // Flag to display debug log messages.
    public static final boolean DEBUG_ENABLED = false;

    // Intent used to display a message in the screen.
    public static final String ACTION_DISPLAY_MESSAGE = "com.solvovo.tappsista.DISPLAY_MESSAGE";
    /**
     * Separate action for the pickup screen; showPickupMessage and showPickupButtonMessage put the
     * same "Message" extra layout on it as the ACTION_DISPLAY_MESSAGE helpers do.
     */
    public static final String ACTION_DISPLAY_MESSAGE_PICKUP = "com.solvovo.tappsista.DISPLAY_MESSAGE_PICKUP";

    // TAG used to log debug info.
    public static final String LOG_TAG = "Utilities";

    public static final int SPLASH_DELAY_MS = 2000;

    public static final String SUPPORT_PHONE_NUMBER = "000000000000";

    /**
     * Joins a type code and its text, e.g. type 4 and "Hi" give "4&&Hi", so the text itself should
     * not contain "&&" if a receiver splits on it.
     */
    public static final String MESSAGE_SEPARATOR = "&&";

    /**
     * Booking status values; isAvailable treats any status other than STATE_ACTIVE as free.
     */
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_PENDING = 2;

    /**
     * These reuse the numbers 1 and 2 of STATE_ACTIVE and STATE_PENDING, so a stored int alone
     * does not tell which pair it belongs to.
     */
    public static final int STATE_DONE = 1;
    public static final int STATE_FAILED = 2;

    public static final int PRIORITY_LOW = 1;
    public static final int TIMEOUT_SECONDS = 75;
    public static final int PRIORITY_HIGH = 2;

    public static final int MAX_ATTEMPTS = 99;

    /**
     * Process-wide switch read and written directly by other classes, with no synchronization; it
     * is false again on each new process.
     */
    public static boolean autoAcceptEnabled = false;

    /**
     * Placeholder that getAppVersion returns until setAppVersion is called.
     */
    private static String appVersion = "---";

    public static final int REQUEST_CODE_A = 3;
    public static final int REQUEST_CODE_B = 11;
    public static final int REQUEST_CODE_C = 12;
    public static final int REQUEST_CODE_D = 13;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    
    /**
     * Package names checked by findInstalledDriverPackage, built from char arrays when the class
     * loads. This one is public and not final, so other code can reassign it before a lookup.
     */
    public static String DRIVER_PACKAGE_PRIMARY = new String(new char[] { 'c', 'o', 'm', '.', 's', 'm', 'a', 'r', 
        		't', 't', 'a', 'x', 'i', '.', 'd', 'r', 'i', 'v', 'e', 'r', '.', 'a', 'n', 'd', 'r', 'o', 'i', 'd' });
    
    /**
     * Second candidate package, checked only when the primary one is not installed.
     */
    private static String DRIVER_PACKAGE_SECONDARY = new String(new char[] { 'c', 'o', 'm', '.', 't', 'a', 'x', 'e',
        'x', 'p', 'r', 'e', 's', 's', '.', 'd', 'r', 'i', 'v', 'e', 'r', '.', 'a', 'n', 'd', 'r', 'o', 'i', 'd' });
    
    /**
     * Obtains the possible driver app packages.
     * @return the List of possible driver app packages.
     */
    public static List<String> getDriverPackages() {
    	// Builds a fresh list on each call, using an anonymous ArrayList subclass with an instance
    	// initializer. The primary package is added first, so it wins in
    	// findInstalledDriverPackage when both are installed.
    	return new ArrayList<String>() {
			
			// Needed because the anonymous subclass inherits Serializable from ArrayList.
			private static final long serialVersionUID = 1L;

			{
				add(DRIVER_PACKAGE_PRIMARY);
				add(DRIVER_PACKAGE_SECONDARY);
			}
		};
    }
    
    /**
     * Notifies UI to display a message.
     * 
     * @param context
     *            application's context.
     * @param message
     *            message to be displayed.
     */
    public static void showMessage(Context context, String message) {
        // Delegates with requestButton false, so no RequestButton extra is added.
        showMessage(context, message, false);
    }

    /**
     * Notifies UI to display a message.
     * 
     * @param context
     *            application's context.
     * @param message
     *            message to be displayed.
     */
    public static void showMessage(Context context, String message,
            boolean requestButton) {
        Intent intent = new Intent(ACTION_DISPLAY_MESSAGE);
        intent.putExtra("Message", message);
        // The extra is put only when true, so for a plain message a receiver sees the extra
        // missing rather than set to false.
        if (requestButton) {
            intent.putExtra("RequestButton", true);
        }
        // Sends a broadcast that any receiver registered for ACTION_DISPLAY_MESSAGE gets; if none
        // is registered, nothing is shown.
        context.sendBroadcast(intent);
    }
    
    public static void showButtonMessage(Context context, String message) {
        Intent intent = new Intent(ACTION_DISPLAY_MESSAGE);
        // Prefixes the text with the button type code and the separator, e.g. "Pay now" becomes
        // "4&&Pay now"; the int joins the strings as text.
        intent.putExtra("Message", AppUtils.MESSAGE_TYPE_BUTTON
                + AppUtils.MESSAGE_SEPARATOR + message);
        context.sendBroadcast(intent);
    }
    
    public static void showPickupMessage(Context context, String message) {
        Intent intent = new Intent(ACTION_DISPLAY_MESSAGE_PICKUP);
        intent.putExtra("Message", message);
        context.sendBroadcast(intent);
    }
    
    public static void showPickupButtonMessage(Context context, String message) {
        Intent intent = new Intent(ACTION_DISPLAY_MESSAGE_PICKUP);
        // Same button encoding as showButtonMessage, but sent on the pickup action.
        intent.putExtra("Message", AppUtils.MESSAGE_TYPE_BUTTON
                + AppUtils.MESSAGE_SEPARATOR + message);
        context.sendBroadcast(intent);
    }

    /**
     * Reads the input two characters at a time as one hex byte and appends it as a char, e.g.
     * "4142" gives "AB". Callers must pass only hex digits, because a non-hex pair raises
     * NumberFormatException out of this method, and a null input throws NullPointerException.
     */
    public static String hexToString(String string) {
        StringBuilder output = new StringBuilder("");

        try {
            for (int i = 0; i < string.length(); i += 2) {
                // With an odd length the last substring runs past the end; the exception is
                // caught, and the result holds the pairs read so far, e.g. "414" gives "A".
                String str = string.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return output.toString();
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    /**
     * Sets the value that getAppVersion returns for the rest of the process.
     */
    public static void setAppVersion(String versionName) {
        appVersion = versionName;
    }

    /**
     * Searches the packages of possible driver apps.
     * @param packageManager {@link android.content.pm.PackageManager}
     * @return The driver package installed, or null if none is.
     */
    public static String findInstalledDriverPackage(PackageManager packageManager) {
    	String installedDriverPackage = null;
    	// Packages are tried in list order, primary first.
    	Iterator<String> packages = getDriverPackages().iterator();
		while (packages.hasNext()) {
			String packageDriver = packages.next();
			try {
	            // getPackageInfo throws NameNotFoundException for a package that is not installed,
	            // so reaching the next line means this one is. The loop stops at the first hit,
	            // and null is returned when neither package is found.
	            packageManager.getPackageInfo(packageDriver, PackageManager.GET_ACTIVITIES);
	            installedDriverPackage = packageDriver;
	            break;
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
		}
		return installedDriverPackage;
    }

    /**
     * Posts a notification that opens the given activity when clicked.
     * 
     * @param context
     *            application's context.
     * @param msg
     *            text of the notification.
     * @param notificationIntentClass
     *            activity started from the notification.
     */
    public static void showNotification(Context context, String msg,
            Class<?> notificationIntentClass) {
        long when = System.currentTimeMillis();
        String contentTitle = context.getString(R.string.app_name);

        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the front and
        // drops the activities above it, instead of stacking a new copy.
        Intent notificationIntent = new Intent(context, notificationIntentClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and no flags, an equal PendingIntent that already exists is reused
        // rather than replaced.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Auto-cancel removes the notification once it is tapped; the app name serves as both
        // ticker and title.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.ic_notification).setWhen(when)
                .setTicker(contentTitle).setAutoCancel(true)
                .setContentTitle(contentTitle).setContentText(msg).build();

        // Adds the default vibration; the bitwise OR keeps any defaults the builder already set.
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // Every call uses id 0, so each new notification replaces the previous one instead of
        // adding another.
        notificationManager.notify(0, notification);
    }

    /**
     * Copies the raw resource into memory one byte at a time and decodes it with the platform
     * default charset. The IOException catch is empty, so after a read failure the bytes read so
     * far are returned.
     */
    public static String readRawResource(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            int i = inputStream.read();
            while (i != -1) {
                byteStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
        }
        return byteStream.toString();
    }

    public static void showLocationDisabledDialog(final Activity activity,
            final Intent intent, final int requestCode) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                activity);
        // Not cancelable, so the only way out is the OK button. That button starts the given
        // intent for a result with requestCode, and the outcome comes back to the activity's
        // onActivityResult.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder
                .setMessage(R.string.location_disable)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                ((TappsistaApplication) activity.getApplication())
                                        .trackEvent(
                                                "Button",
                                                "Button: Alert Location Disable SplashActivity");
                                activity.startActivityForResult(intent,
                                        requestCode);
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

        // The message and button views exist only after show(), so the styling must come after
        // that call.
        TextView textView = (TextView) alertDialog
                .findViewById(android.R.id.message);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);

        Button button = (Button) alertDialog
                .findViewById(android.R.id.button1);
        // button1 is the dialog's positive button, the OK set above.
        button.setBackgroundResource(R.drawable.green_button);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        button.setTextSize(25);
    }

    /**
     * Alert Dialog
     * 
     * @param context
     * @param mensaje
     */
    public static void showAlertDialog(Context context, String mensaje) {
        // Shows a dialog that cannot be cancelled; its OK button has no listener, so tapping it
        // only closes the dialog. It is styled after show() in the same way as
        // showLocationDisabledDialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(mensaje).setPositiveButton(
                R.string.button_ok, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        TextView textView = (TextView) alertDialog
                .findViewById(android.R.id.message);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        Button button = (Button) alertDialog
                .findViewById(android.R.id.button1);
        button.setBackgroundResource(R.drawable.green_button);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        button.setTextSize(25);
    }

    /**
     * Alert Dialog for Assist call
     * 
     * @param context the application's context.
     * @param phoneNumber the phone number to call dialog.
     */
    public static void showCallDialog(final Context context,
            final String phoneNumber, final boolean showFallback) {

        PackageManager pm = context.getPackageManager();
        // The call dialog is offered only on devices with telephony. Otherwise, when showFallback
        // is true, the number is shown in a plain alert so the user can dial it from another
        // phone; when it is false, nothing is shown.
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // Any exception while building or styling the dialog is swallowed, so a failure shows
            // no dialog and reports nothing to the caller.
            try {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        context);
                alertDialogBuilder.setCancelable(true);
                // The title is the localized prefix, a space and the phone number.
                String dialogMessage = context
                        .getString(R.string.call_title_alert)
                        .concat(" " + phoneNumber);
                alertDialogBuilder
                        .setTitle(dialogMessage)
                        .setMessage(R.string.call_message_alert)
                        .setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(R.string.call_string,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        // ACTION_CALL places the call straight away instead of
                                        // opening the dialer, which requires the CALL_PHONE
                                        // permission.
                                        Intent intent = new Intent(
                                                Intent.ACTION_CALL);
                                        intent.setData(Uri.parse("tel:"
                                                + phoneNumber));
                                        context.startActivity(intent);
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

                TextView textView = (TextView) alertDialog
                        .findViewById(android.R.id.message);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(20);

                DialogUtils.styleDialogButtons(alertDialog);
            } catch (Exception e) {

            }
        } else if (showFallback) {
            // Builds three lines: the phone-off text, the support message and the phone number.
            String message = context.getString(R.string.phone_off).concat(
                    "\n"
                            + context
                                    .getString(R.string.support_number_message))
                    .concat("\n" + phoneNumber);
            showAlertDialog(context, message);
        }

    }

    /**
     * Opens a new WebViewActivity to open a web page.
     * 
     * @param activity
     *            the activity from which the WebView will be launched.
     * @param url
     *            url to be displayed in the WebView.
     */
    public static void openWebView(Activity activity, String url) {
        // The component is built from the application context, while starting it from the activity
        // keeps it in the current task.
        Intent intent = new Intent(activity.getApplicationContext(),
                WebViewActivity.class);
        intent.putExtra("URL", url);
        activity.startActivity(intent);
    }

    public static boolean isAvailable(AppPreferences preferences) {
        // Any status other than STATE_ACTIVE, including STATE_PENDING, counts as available.
        return preferences.getStatusBooking() != STATE_ACTIVE;
    }

    public static boolean isAppInBackground() {
        // Each listed activity keeps its own static visibility flag. The app counts as in the
        // background only when all of these flags are false; an activity not listed here never
        // affects the result.
        return !WebViewActivity.isInForeground
                && !RecentMessagesActivity.visible
                && !CameraActivity.isActive && !FinishBookingActivity.isActive
                && !FareTableActivity.active && !ChatActivity.isActive && !MenuTappsistaActivity.isForeground;
    }

    public static void incrementBookingsAlert(final AppPreferences appPreferences) {
        appPreferences.incrementBookingsAlert();
    }

    public static void incrementBookingsList(AppPreferences appPreferences) {
        appPreferences.incrementBookingsList();
    }

    /**
     * Formats the price given as a parameter with two decimals, dropping a ".00" fraction.
     * @param price the price to be formatted.
     * @return the price formatted.
     */
    public static String formatPrice(float price) {
    	// "0.00" always gives two decimals, and a locale comma is turned into a dot. A whole price
    	// drops ".00": 12.0 becomes "12" and 0 becomes "0", while 12.5 stays "12.50".
    	DecimalFormat decimalFormat = new DecimalFormat("0.00");
    	String currentPrice = decimalFormat.format(price).replace(",", ".");        
        // The "0.00" pattern has no grouping and exactly two decimals, so ".00" can only be the
        // fraction. DecimalFormat rounds half-even, so 2.125 gives "2.12".
        return currentPrice.contains(".00")
        		? currentPrice.replace(".00", "")
        		: currentPrice;
    }

    public static String getCurrentTimestamp() {
        Date currentDate = new Date();
        // Day/month/year followed by 24-hour time, in the device's default time zone and locale.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return dateFormat.format(currentDate);
    }

    public static void startInvitationCountdown(Context context) {
        // The lock is released in onFinish, COUNTDOWN_MILLIS later. onTick does nothing, so the
        // 3000 ms interval has no effect. CountDownTimer posts to the calling thread's Looper, so
        // this should run on a thread that has one, normally the main thread.
        WakeLocker.acquire(context);
        new CountDownTimer(COUNTDOWN_MILLIS, 3000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                WakeLocker.release();
            }
        }.start();
    }

    /**
     * Retrieves the unique id of the current device.
     * @param context the app's context.
     * @return the device's id.
     */
    public static String getAndroidId(Context context) {
    	// Reads ANDROID_ID from the secure settings through the content resolver.
    	return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    }
    
    /**
     * Obtains the size for the primary text in the app.
     * @param context the app's context.
     * @return the size for the current screen layout.
     */
	public static float getPrimaryDimension(Context context) {
		// Masks screenLayout down to its size bits and maps each bucket to a size, e.g. a large
		// screen gives 60. An undefined size matches no branch and keeps the NORMAL default of 35.
		float dimension = NORMAL_PRIMARY;
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
				Configuration.SCREENLAYOUT_SIZE_SMALL) {
            dimension = SMALL_PRIMARY;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
        		Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            dimension = NORMAL_PRIMARY;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
        		Configuration.SCREENLAYOUT_SIZE_LARGE) {
            dimension = LARGE_PRIMARY;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
        		Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            dimension = XLARGE_PRIMARY;
		}
		return dimension;
	}

	/**
     * Obtains the size for the secondary text in the app.
     * @param context the app's context.
     * @return the size for the current screen layout.
     */
	public static float getSecondaryDimension(Context context) {
		// Same mapping as getPrimaryDimension but with the secondary sizes, e.g. small gives 55
		// and xlarge gives 90.
		float dimension = NORMAL_SECONDARY;
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
				Configuration.SCREENLAYOUT_SIZE_SMALL) {
            dimension = SMALL_SECONDARY;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
        		Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            dimension = NORMAL_SECONDARY;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
        		Configuration.SCREENLAYOUT_SIZE_LARGE) {
            dimension = LARGE_SECONDARY;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
        		Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            dimension = XLARGE_SECONDARY;
		}
		return dimension;
	}
	
	/**
	 * Obtains the main device email of the device.
	 * @param context the app's context.
	 * @return the device email retrieved.
	 */
	public static String getDeviceEmail(Context context) {
	    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	    // Returns the name of the first account that matches the email pattern, or an empty string
	    // if none does; with several matches the winner depends on the order AccountManager
	    // returns.
	    Account[] accounts = AccountManager.get(context).getAccounts();
	    String deviceEmail = "";
	    for (Account account : accounts) {
	        if (emailPattern.matcher(account.name).matches()) {
	            deviceEmail = account.name;
	            break;
	        }
	    }
		return deviceEmail;
	}
	
	/**
	 * Retrieves the drawable object from its name.
	 * @param context the context to get the Resources instance.
	 * @param drawableName name of the resource.
	 * @return the found drawable.
	 */
	public static Drawable getDrawableByName(Context context, String drawableName) {
		Resources resources = context.getResources();
		// getIdentifier returns 0 for an unknown name, and getDrawable then throws
		// Resources.NotFoundException.
		return resources.getDrawable(resources.getIdentifier(drawableName, "drawable", context.getPackageName()));   
   }
	
	/**
     * Obtains the city value given its corresponding code.
     * @param cityCode the city's code.
     * @return the city's value.
     */
    public static String getCityValueByCode(Context context, String cityCode) {
        // addressByCityCodes and addressByCityValues must stay index-aligned. The value is taken
        // at the position where the code matched; a code not in the list is returned as it is.
        String[] addressCities = context.getResources().getStringArray(R.array.addressByCityCodes);
        // Starts at -1 because it is incremented before the comparison, so the first element gets
        // index 0.
        int cityIndex = -1;
        for (String city : addressCities) {
            cityIndex++;
            if (city.equals(cityCode)) {
                // The values array is loaded only after a match.
                return context.getResources().getStringArray(R.array.addressByCityValues)[cityIndex];
            }
        }
        return cityCode;
    }
}
