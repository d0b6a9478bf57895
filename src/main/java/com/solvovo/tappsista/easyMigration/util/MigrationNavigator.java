/*
 * Sends the driver from this app to the app whose package is PACKAGE_NAME, and shows the dialogs
 * around that move. openEasyTaxiApp tries these in order: a deep link carrying two IDs, the app's
 * launch intent, the store app, and finally the store's web page in an in-app web view.
 * openEasyTaxiOrStore takes the same route without the deep link. Both dialogs appear only on a
 * live activity, and the download dialog's positive button leads into openEasyTaxiOrStore.
 */
package com.solvovo.tappsista.easyMigration.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.thefinestartist.finestwebview.FinestWebView;

public class MigrationNavigator {
    private static final String PACKAGE_NAME = "br.com.easytaxista";

    /**
     * Each fallback is tried only when the one before it cannot run, so at most one target is
     * opened per call.
     */
    public static void openEasyTaxiApp(Activity activity, String solvovoId, String amplitudeDeviceId) {
        final Uri querySchemeUri = new Uri.Builder()
                .scheme("easytaxi")
                .authority("driver")
                .path("solvovo")
                .appendQueryParameter("solvovo_id", solvovoId)
                .appendQueryParameter("amplitude_device_id", amplitudeDeviceId)
                .build();
        PackageManager packageManager = activity.getPackageManager();
        Intent intentWithQuery = new Intent(Intent.ACTION_VIEW, querySchemeUri);
        // resolveActivity is checked first, so startActivity is not called for a scheme no
        // installed app handles, which would throw ActivityNotFoundException.
        if (canResolveIntent(intentWithQuery, packageManager)) {
            activity.startActivity(intentWithQuery);
        } else {
            // getLaunchIntentForPackage returns null when the package is not installed, and
            // canResolveIntent treats null as unresolvable.
            Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(PACKAGE_NAME);
            if (canResolveIntent(launchIntentForPackage, packageManager)) {
                activity.startActivity(launchIntentForPackage);
            } else {
                // The IDs are joined raw into one referrer string, and the builder then encodes it
                // as a single parameter value, so its inner '=' and '&' become %3D and %26.
                String referrerParams = "utm_source=solvovo&utm_content=" + solvovoId + "&utm_medium=" + amplitudeDeviceId;
                Uri storeUri = new Uri.Builder()
                        .scheme("market")
                        .authority("details")
                        .appendQueryParameter("id", PACKAGE_NAME)
                        .appendQueryParameter("referrer", referrerParams)
                        .build();
                // No resolve check is made here; a missing store app surfaces as
                // ActivityNotFoundException, and the catch opens the web page with the same
                // encoded query, so id and referrer carry over.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, storeUri));
                } catch (ActivityNotFoundException e) {
                    // No store app: the same store page on the web.
                    openWebPage(activity, "https://play.google.com/store/apps/details?" + storeUri.getEncodedQuery());
                }
            }
        }
    }

    /**
     * Same chain as openEasyTaxiApp minus the deep link, and the store link carries only the
     * package id, with no referrer.
     */
    public static void openEasyTaxiOrStore(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(PACKAGE_NAME);
        if (canResolveIntent(launchIntent, packageManager)) {
            activity.startActivity(launchIntent);
        } else {
            Uri storeUri = new Uri.Builder()
                    .scheme("market")
                    .authority("details")
                    .appendQueryParameter("id", PACKAGE_NAME)
                    .build();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, storeUri));
            } catch (ActivityNotFoundException e) {
                openWebPage(activity, "https://play.google.com/store/apps/details?" + storeUri.getEncodedQuery());
            }
        }
    }

    /**
     * Returns false for a null intent, so callers can pass getLaunchIntentForPackage's result
     * straight in.
     */
    private static boolean canResolveIntent(Intent intent, PackageManager packageManager) {
        return intent != null && intent.resolveActivity(packageManager) != null;
    }

    /**
     * Opens the URL in the FinestWebView library's in-app screen over the given activity, not in
     * an external browser.
     */
    public static void openWebPage(Activity activity, String url) {
        new FinestWebView.Builder(activity).show(url);
    }

    /**
     * Skips a null or finishing activity, since showing a dialog on a finishing activity's window
     * can fail. The listener is attached only to the single positive button.
     */
    public static void showAgreementDialog(Activity activity, DialogInterface.OnClickListener listener) {
        if (activity != null && !activity.isFinishing()) {
            // Below API 21 the default dialog theme is used; from API 21 the AppCompat DayNight
            // dialog style is passed as the theme.
            AlertDialog.Builder builder = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                    new AlertDialog.Builder(activity) :
                    new AlertDialog.Builder(activity, android.support.design.R.style.Theme_AppCompat_DayNight_Dialog);
            builder.setTitle(R.string.tap_mig_look_out)
                    .setMessage(R.string.tap_mig_must_agree)
                    .setPositiveButton(R.string.tap_mig_got_it, listener)
                    .create()
                    .show();
        }
    }

    /**
     * Same guard as showAgreementDialog; Cancel only dismisses, while the positive button opens
     * the app or the store and then dismisses.
     */
    public static void showDownloadDialog(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                    new AlertDialog.Builder(activity) :
                    new AlertDialog.Builder(activity, android.support.design.R.style.Theme_AppCompat_DayNight_Dialog);
            builder.setTitle(R.string.tap_mig_now_easy)
                    .setMessage(R.string.tap_mig_download_easy)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.tap_mig_go_easy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the activity passed to showDownloadDialog, which the anonymous
                            // listener captures.
                            openEasyTaxiOrStore(activity);
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns a constant, so no setting or remote value affects it.
     */
    public static boolean isMigrationEnabled() {
        return true;
    }
}
