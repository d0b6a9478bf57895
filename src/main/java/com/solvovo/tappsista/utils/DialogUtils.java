/*
 * Builds and tracks the app's invitation, alert, confirmation and booking-cancelled dialogs,
 * keeping at most one reference of each kind in static fields so later calls can check, replace or
 * dismiss them. Bookings come from BookingSilo: showPendingInvitation takes the next available key
 * and opens showInvitationDialog, and several close and timeout handlers call
 * showPendingInvitation again, so queued bookings are shown one after another. One static
 * CountDownTimer reference, dialogTimer, is shared by the alert, the invitation dialog and the
 * cancellation notice, so starting one replaces the reference to the previous timer without
 * cancelling it. showDirectInvitation and showInvitationDialog both store their dialog in
 * directInvitationDialog, so neither opens while the other's dialog is still assigned.
 */
package com.solvovo.tappsista.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.invitations.BookingSilo;
import com.solvovo.tappsista.invitations.Invitation;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.GcmUpstreamSender;

import java.util.Locale;

public class DialogUtils {

    /**
     * The labels are searched for as plain text inside a booking's name; showInvitationDialog
     * strips them from the shown text and uses them to choose styling and speech.
     */
    public static final String VOUCHER_LABEL = "CON VALE:";

    public static final String ELECTRONIC_PAYMENT_LABEL = "PAGO ELECTRÓNICO:";
    public static final String PREPAID_RIDE_LABEL = "CARRERA PREPAGADA";
    public static final String MESSENGER_LABEL = "MENSAJERÍA:";
    /**
     * Used as the whole lifetime of the invitation dialog: 3000 ms, after which it closes by
     * itself.
     */
    public static final int DIALOG_DELAY_MS = 3000;

    /**
     * Shared by direct invitations and booking invitations; while non-null, both show methods
     * return without building anything.
     */
    private static Dialog directInvitationDialog;
    private static Dialog confirmationDialog;
    private static Dialog endlineDialog;
    private static android.app.AlertDialog alertDialog;
    /**
     * Only the most recently started timer is referenced here. Reassigning it leaves the earlier
     * timer running, and the cancel calls in handlers reach only the latest one.
     */
    private static CountDownTimer dialogTimer;
    /**
     * Divided by 4, this gives 10000 ms for the alert and the cancellation notice. It is used
     * whole, 40000 ms, only for direct invitations.
     */
    private static final int INVITATION_TIMEOUT_MS = 40000; // 40 seconds
    private static final int TICK_MS = 1000; // 1 second

    public static void showPendingInvitation(MainActivity activity, boolean speak) {
        // A null key means nothing is queued, and nothing is shown.
        String invitationKey = BookingSilo.getInstance(activity).getNextAvailableKey();
        if (invitationKey != null) {
            // The key is recorded even when showInvitationDialog then returns early, for example
            // because another invitation dialog is assigned.
            UniqueStringSet.getInstance().add(invitationKey);
            // Passing validateQuota as false skips the credit check before the dialog is built.
            // The check just before show() still applies.
            DialogUtils.showInvitationDialog(activity, invitationKey, speak, false);
        }
    }



    /**
     * Show AlertDialog on main activity
     **/
    public static void showInvitationAlert(final Context context, int invitationKey) {
        // Dismisses any previous alert before its reference is replaced.
        if (alertDialog != null)
            alertDialog.dismiss();
        alertDialog = new android.app.AlertDialog.Builder(context).create();

        // The booking is fetched by int position with getBookingAt, unlike the string keys used by
        // the other methods.
        final DirectInvitation invitation = BookingSilo.getInstance(context).getBookingAt(invitationKey);
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

        if (!invitation.getName().contains("http")) { // If doesn't contains url, close listener
            alertDialog.setMessage(invitation.getName());
            // Only the branch without a URL speaks the message aloud.
            MainActivity.speakText(context, invitation.getName());
            alertDialog.setButton(context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    invitation.setAccepted(true, context);
                    alertDialog.dismiss();
                    alertDialog = null;
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification id 0 is the one every handler in this class cancels.
                    notificationManager.cancel(0);
                    try {
                        // When the context is not a MainActivity, the cast throws and is caught,
                        // so the queue of pending invitations is simply not continued from here.
                        MainActivity activity = (MainActivity) context;
                        if (BookingSilo.getInstance(context).hasAvailableBooking())
                            DialogUtils.showPendingInvitation(activity, true);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else { // If contains url, show open url
            // The message is the text before the first "http". For example, the name "News httpX"
            // shows "News " and keeps "httpX" as the URL.
            alertDialog.setMessage(invitation.getName().subSequence(0, invitation.getName().indexOf("http")));
            alertDialog.setButton(context.getResources().getString(R.string.button_open), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    invitation.setAccepted(true, context);
                    alertDialog.dismiss();
                    alertDialog = null;
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(0);
                    try {

                        // The URI runs from the first "http" to the end of the name, so any text
                        // after the link becomes part of it. If no app can open it, the exception
                        // is printed and the handler goes on.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(invitation.getName().substring(invitation.getName().indexOf("http"))));
                        context.startActivity(browserIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        MainActivity activity = (MainActivity) context;
                        if (BookingSilo.getInstance(context).hasAvailableBooking())
                            DialogUtils.showPendingInvitation(activity, true);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The second button closes: it also accepts and dismisses, but never opens the URL.
            alertDialog.setButton2(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    invitation.setAccepted(true, context);
                    alertDialog.dismiss();
                    alertDialog = null;
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(0);
                    try {
                        MainActivity activity = (MainActivity) context;
                        if (BookingSilo.getInstance(context).hasAvailableBooking())
                            DialogUtils.showPendingInvitation(activity, true);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        // show() can throw when the activity's window is no longer valid; the error is only
        // printed.
        try {
            if (alertDialog != null) {
                if (!alertDialog.isShowing())
                    alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After 10 s, the booking is marked accepted but the alert stays open. The button handlers
        // do not cancel this timer, so it still fires after a button was pressed.
        dialogTimer = new CountDownTimer(INVITATION_TIMEOUT_MS / 4, TICK_MS) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                /* Invitation timeout */
                invitation.setAccepted(true, context);
            }
        }.start();
        // The cancel listener, for example on Back, stops whatever timer dialogTimer holds at that
        // moment, which may be one started since by another dialog.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (dialogTimer != null)
                    dialogTimer.cancel();
                if (alertDialog != null)
                    if (alertDialog.isShowing())
                        alertDialog.dismiss();
                alertDialog = null;
            }
        });
    }

    public static void showDirectInvitation(final MainActivity activity, final DirectInvitation.SpeechAnnouncement invitation, boolean speak) {
        // A null invitation or an already assigned invitation dialog makes this a no-op.
        if (directInvitationDialog != null || invitation == null)
            return;

        AppPreferences appPreferences = new AppPreferences(activity.getApplicationContext());
        if (appPreferences.hasInsufficientCredit()) {
            activity.showMessage(activity.getString(R.string.message_credit_not_enough));
            return;
        }


        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_direct_invitation, (ViewGroup) activity.findViewById(R.id.direct_invitation));
        directInvitationDialog = new Dialog(activity);
        directInvitationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog, but Back still cancels it. No cancel
        // listener clears the field here, so after Back it stays assigned until the 40 s timer
        // clears it.
        directInvitationDialog.setCanceledOnTouchOutside(false);
        directInvitationDialog.setContentView(layout);
        TextView passengerName = (TextView) layout.findViewById(R.id.txv_passenger_name);
        passengerName.setText(invitation.getPassengerName());


        TextView payment = (TextView) layout.findViewById(R.id.payment);
        // Any payment type outside these five codes leaves the payment view as the layout defines
        // it.
        if (invitation.getPaymentType() == DirectInvitation.PaymentType.VOUCHER.getCode() || invitation.getPaymentType() == DirectInvitation.PaymentType.MOBILE_WALLET.getCode() || invitation.getPaymentType() == DirectInvitation.PaymentType.DAVIDPLATA.getCode()) {

            payment.setBackgroundResource(R.drawable.vale_bg);
            payment.setText(activity.getResources().getString(R.string.vale_text));
            payment.setTextColor(Color.BLACK);

        } else if (invitation.getPaymentType() == DirectInvitation.PaymentType.CREDIT_CARD.getCode() || invitation.getPaymentType() == DirectInvitation.PaymentType.DEBIT_CARD.getCode()) {
            // ELECTRONIC PAYMENT (PAGO ELECTRONICO)
            payment.setBackgroundResource(R.drawable.electronic_bg);
            payment.setText(activity.getResources().getString(R.string.electronic_text));
            payment.setTextColor(Color.WHITE);

        }


        if (speak) {
            MainActivity.speakMessage(activity, invitation.getSpeechText(activity), true);
        }
        final Button btnAcceptInvitation = (Button) layout.findViewById(R.id.btn_accept_invitation);
        final Button btnCancelInvitation = (Button) layout.findViewById(R.id.btn_cancel_invitation);
        btnAcceptInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TappsistaApplication) activity.getApplication()).trackEvent("InvitationAlert", "InvitationAlert: Accept Invitation");
                // The answer is sent before the dialog is dismissed. Clearing the field lets the
                // next invitation open.
                activity.respondToDirectInvitation(invitation.getKey(), true);
                if (directInvitationDialog != null) {
                    directInvitationDialog.dismiss();
                    directInvitationDialog = null;
                }
            }
        });
        btnCancelInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TappsistaApplication) activity.getApplication()).trackEvent("InvitationAlert", "InvitationAlert: Close Invitation");
                activity.respondToDirectInvitation(invitation.getKey(), false);
                if (directInvitationDialog != null) {
                    directInvitationDialog.dismiss();
                    directInvitationDialog = null;
                }
            }
        });

        // This timer is not stored in dialogTimer, so no handler cancels it. After 40 s it
        // dismisses this dialog and clears the field, if the field still holds it.
        final Dialog shownDialog = directInvitationDialog;
        new CountDownTimer(INVITATION_TIMEOUT_MS, TICK_MS) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // The identity check keeps this timer from closing a newer dialog that was
                // assigned after this one closed.
                if (directInvitationDialog != null && directInvitationDialog == shownDialog) {
                    directInvitationDialog.dismiss();
                    directInvitationDialog = null;
                }
            }
        }.start();
        try {
            if (directInvitationDialog != null) {
                // Credit is rechecked just before showing. If it fails, the dialog stays unshown
                // but assigned, so the check at the top of this method rejects new direct
                // invitations until the 40 s timer clears it.
                if (!appPreferences.hasInsufficientCredit() && !directInvitationDialog.isShowing()) {
                    directInvitationDialog.show();
                    // The countdown starts only when the dialog is actually shown.
                    AppUtils.startInvitationCountdown(activity.getApplicationContext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showInvitationDialog(final MainActivity activity, final String key, boolean speak, boolean validateQuota) {
        final Invitation invitation = BookingSilo.getInstance(activity).findBookingByKey(key);
        // The early return happens before any preference or counter is touched.
        if (directInvitationDialog != null || invitation == null)
            return;
        AppPreferences appPreferences = new AppPreferences(activity.getApplicationContext());

        if (validateQuota && appPreferences.hasInsufficientCredit()) {
            activity.showMessage(activity.getString(R.string.message_credit_not_enough));
            return;
        }
        // Recent bookings are kept unique by exact name.
        if (!appPreferences.getRecentBookings().contains(invitation.getName()))
            appPreferences.addRecentBooking(invitation.getName());
        // The counter grows for every dialog built, including one later withheld by the credit
        // check before show().
        AppUtils.incrementBookingsAlert(new AppPreferences(activity.getApplicationContext()));

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_invitation, (ViewGroup) activity.findViewById(R.id.invitation));
        directInvitationDialog = new Dialog(activity);

        directInvitationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        directInvitationDialog.setContentView(layout);

        TextView text = (TextView) layout.findViewById(R.id.text1);

        String bookingText = invitation.getName();
        layout.setBackgroundResource(android.R.color.white);

        View service = layout.findViewById(R.id.service);

        // serviceTxt is the same view as service, and paymentTxt the same view as payment; the
        // plain View references are used only for backgrounds.
        TextView serviceTxt = (TextView) layout.findViewById(R.id.service);

        View payment = layout.findViewById(R.id.payment);

        TextView paymentTxt = (TextView) layout.findViewById(R.id.payment);


        String invitationIcon = "regular_cash_icon";
        //StringBuilder for speech messages
        StringBuilder speechBuilder = new StringBuilder();
        // replaceFirst treats each label as a regular expression. None of the current labels
        // contains special characters, so each removes only its first literal occurrence.
        if (bookingText.contains(MESSENGER_LABEL)) { // MESSENGER
            invitationIcon = invitationIcon.replaceFirst("regular", "delivery");
            bookingText = bookingText.replaceFirst(MESSENGER_LABEL, "");

            service.setBackgroundResource(R.drawable.delivery_bg);

            String deliveryText = activity.getResources().getString(R.string.delivery_text);

            serviceTxt.setText(deliveryText);
            // The payment text turns white whenever the booking is a delivery, even if no payment
            // branch below matches.
            paymentTxt.setTextColor(Color.WHITE);

            speechBuilder.append(deliveryText);
        }

        // For example, "MENSAJERÍA: CON VALE: Calle 5" becomes " CON VALE: Calle 5", then "  Calle
        // 5". It is shown as "Calle 5", and the speech is the delivery text, then the voucher
        // text, then "  Calle 5".
        if (bookingText.contains(PREPAID_RIDE_LABEL) || bookingText.contains(VOUCHER_LABEL)) { // VOUCHER (VALE)
            invitationIcon.replace("cash", "vale");
            bookingText = bookingText.replaceFirst(PREPAID_RIDE_LABEL, "");
            bookingText = bookingText.replaceFirst(VOUCHER_LABEL, "");

            payment.setBackgroundResource(R.drawable.vale_bg);

            String valeText = activity.getResources().getString(R.string.vale_text);

            paymentTxt.setText(valeText);
            paymentTxt.setTextColor(Color.BLACK);

            speechBuilder.append(valeText);
        } else if (bookingText.contains(ELECTRONIC_PAYMENT_LABEL)) { // ELECTRONIC PAYMENT (PAGO ELECTRONICO)
            invitationIcon.replace("cash", "electronic");
            bookingText = bookingText.replaceFirst(ELECTRONIC_PAYMENT_LABEL, "");

            payment.setBackgroundResource(R.drawable.electronic_bg);

            String electronicPaymentText =  activity.getResources().getString(R.string.electronic_text);

            paymentTxt.setText(electronicPaymentText);
            paymentTxt.setTextColor(Color.WHITE);

            speechBuilder.append(electronicPaymentText);
        }


        text.setText(bookingText.trim());
        if (speak) {
            // The voucher choice reads the original name, not the stripped text, so the result is
            // the same either way.
            if (invitation.getName().contains(PREPAID_RIDE_LABEL) || invitation.getName().contains(VOUCHER_LABEL)) {
                MainActivity.speakMessage(activity, speechBuilder.toString() + bookingText, true);
            } else {
                MainActivity.speakMessage(activity, speechBuilder.toString() + bookingText, false);
            }
        }

        // The booking is marked accepted silently as soon as the dialog is built, before any
        // button is pressed. A failed cast is caught and printed.
        try {
            ((DirectInvitation) invitation).setAcceptedSilently(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button btn5 = (Button) layout.findViewById(R.id.btnm5);
        // btn10 is the view with id btne5, and dismiss the one with id btnm10. The handlers below
        // follow these variable names.
        Button btn10 = (Button) layout.findViewById(R.id.btne5);
        Button dismiss = (Button) layout.findViewById(R.id.btnm10);
        btn5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TappsistaApplication) activity.getApplication()).trackEvent("InvitationAlert", "InvitationAlert: Less than 5 minutes");
                dialogTimer.cancel();
                ((TappsistaApplication) activity.getApplication()).trackEvent("InvitationAlert", "InvitationAlert: Accept Invitation");
                if (directInvitationDialog != null) {
                    directInvitationDialog.dismiss();
                    directInvitationDialog = null;
                }
                // Code 1 goes with the "5" eta sent upstream below; btn10 uses code 2 and "10".
                activity.acceptInvitation(key, 1);

                // The booking is looked up again after acceptInvitation. If it is gone, marking it
                // and the upstream message are skipped.
                DirectInvitation invitation = BookingSilo.getInstance(activity).findBookingByKey(key);

                if (invitation != null) {
                    invitation.setAccepted(true, activity);
                    invitation.setSelected(true);
                    String deviceToken = invitation.getDeviceToken();
                    // The upstream message is sent only when the booking has a non-empty device
                    // token. It carries the action, the eta and the booking key.
                    if (deviceToken != null && !deviceToken.isEmpty()) {
                        Bundle data = new Bundle();
                        data.putString("action", "invitation_accepted");
                        data.putString("eta", "5");
                        data.putString("booking_key", invitation.getKey());
                        GcmUpstreamSender.send(data, deviceToken);
                    }
                }
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
            }
        });
        btn10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TappsistaApplication) activity.getApplication()).trackEvent("InvitationAlert", "InvitationAlert: Between 5 and 10 minutes");
                dialogTimer.cancel();
                ((TappsistaApplication) activity.getApplication()).trackEvent("InvitationAlert", "InvitationAlert: Accept Invitation");
                if (directInvitationDialog != null)
                    directInvitationDialog.dismiss();
                // The field is cleared even when it was already null.
                directInvitationDialog = null;
                activity.acceptInvitation(key, 2);
                DirectInvitation invitation = BookingSilo.getInstance(activity).findBookingByKey(key);
                if (invitation != null) {
                    invitation.setAccepted(true, activity);
                    invitation.setSelected(true);
                }
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
                if (invitation != null) {
                    String deviceToken = invitation.getDeviceToken();
                    if (deviceToken != null && !deviceToken.isEmpty()) {
                        Bundle data = new Bundle();
                        data.putString("action", "invitation_accepted");
                        data.putString("eta", "10");
                        data.putString("booking_key", invitation.getKey());
                        GcmUpstreamSender.send(data, deviceToken);
                    }
                }
            }
        });

        dismiss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TappsistaApplication) activity.getApplication()).trackEvent("InvitationAlert", "InvitationAlert: Close Invitation");
                // Closing neither answers the invitation nor continues with pending bookings.
                if (dialogTimer != null)
                    dialogTimer.cancel();
                if (directInvitationDialog != null)
                    directInvitationDialog.dismiss();
                directInvitationDialog = null;
            }
        });
        // The dialog closes itself after 3 s. When speak is false, the booking is marked accepted.
        // When speak is true and more bookings are available, the next one is shown, so the queue
        // advances every 3 s without a choice.
        dialogTimer = new CountDownTimer(DIALOG_DELAY_MS, TICK_MS) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                /* Invitation timeout */

                if (directInvitationDialog != null) {
                    directInvitationDialog.dismiss();
                    directInvitationDialog = null;
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(0);
                    DirectInvitation invitation = BookingSilo.getInstance(activity).findBookingByKey(key);
                    // This lookup shadows the outer invitation and reflects the silo as it is when
                    // the timer ends.
                    if (invitation != null && !speak)
                        invitation.setAccepted(true, activity);
                    if (BookingSilo.getInstance(activity).hasAvailableBooking() && speak && invitation != null)
                        DialogUtils.showPendingInvitation(activity, true);
                }
            }
        }.start();

        // Back stops the shared timer and clears the field, but does not continue with pending
        // bookings.
        directInvitationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (dialogTimer != null)
                    dialogTimer.cancel();
                if (directInvitationDialog != null)
                    if (directInvitationDialog.isShowing())
                        directInvitationDialog.dismiss();
                directInvitationDialog = null;
            }
        });
        try {
            if (directInvitationDialog != null) {
                // Credit is rechecked whatever validateQuota was. On failure, the dialog stays
                // assigned but unshown until the 3 s timer clears it and perhaps continues the
                // queue.
                if (!appPreferences.hasInsufficientCredit() && !directInvitationDialog.isShowing()) {
                    directInvitationDialog.show();
                    AppUtils.startInvitationCountdown(activity.getApplicationContext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses a previous confirmation before replacing the reference. If the key is not found,
     * the layout's default text stays.
     */
    public static void showConfirmation(String key, final Activity activity) {
        dismissConfirmation();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.confirmation, (ViewGroup) activity.findViewById(R.id.confirmationn));

        confirmationDialog = new Dialog(activity);
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(layout);
        TextView text = (TextView) layout.findViewById(R.id.text22);
        // If the key is not found, the layout's text stays as it is.
        DirectInvitation invitation = BookingSilo.getInstance(activity).findBookingByKey(key);
        if (invitation != null) {
            text.setText(invitation.getName());
        }
        try {
            if (confirmationDialog != null) {
                if (!confirmationDialog.isShowing())
                    confirmationDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no confirmation is assigned, so repeated calls are harmless.
     */
    public static void dismissConfirmation() {
        if (confirmationDialog != null) {
            if (confirmationDialog.isShowing())
                confirmationDialog.dismiss();
            confirmationDialog = null;
        }
    }

    /**
     * Unlike cancelTimerAndDismissAll, this leaves dialogTimer running. A running cancellation
     * timer, for example, still removes its booking and may show the next one.
     */
    public static void dismissAllDialogs() {
        if (directInvitationDialog != null) {
            if (directInvitationDialog.isShowing())
                directInvitationDialog.dismiss();
            directInvitationDialog = null;
        }
        if (confirmationDialog != null) {
            if (confirmationDialog.isShowing())
                confirmationDialog.dismiss();
            confirmationDialog = null;
        }
        if (endlineDialog != null) {
            if (endlineDialog.isShowing())
                endlineDialog.dismiss();
            endlineDialog = null;
        }
        if (alertDialog != null) {
            if (alertDialog.isShowing())
                alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public static void showBookingCanceled(final MainActivity activity, final String key) {
        // The confirmation is dismissed here without checking whether it is showing.
        if (confirmationDialog != null) {
            confirmationDialog.dismiss();
            confirmationDialog = null;
        }
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.endline, (ViewGroup) activity.findViewById(R.id.endlinen));

        // A notice still open for an earlier cancellation is dismissed; its timer still removes
        // its booking, but leaves this notice alone.
        if (endlineDialog != null)
            endlineDialog.dismiss();
        endlineDialog = new Dialog(activity);
        final Dialog notice = endlineDialog;
        endlineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        endlineDialog.setContentView(layout);
        TextView title = (TextView) layout.findViewById(R.id.title3);
        TextView text = (TextView) layout.findViewById(R.id.text3);
        Button dismiss = (Button) layout.findViewById(R.id.butdism3);
        dismiss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (endlineDialog != null) {
                    endlineDialog.dismiss();
                    endlineDialog = null;
                }
                // The timer is not cancelled, so after 10 s its onFinish still runs
                // removeBookingByKey and the pending check again.
                DirectInvitation invitation = BookingSilo.getInstance(activity).findBookingByKey(key);
                if (invitation != null)
                    BookingSilo.getInstance(activity).removeBooking(invitation);
                if (BookingSilo.getInstance(activity).hasAvailableBooking())
                    DialogUtils.showPendingInvitation(activity, true);
            }
        });
        title.setText(R.string.text_booking_canceled);
        text.setText(R.string.text_booking_user_canceled);
        // 40000 / 4 = 10000 ms. Each tick shows whole seconds left, for example 9500 ms shows "9".
        // Locale.US keeps the digits ASCII.
        dialogTimer = new CountDownTimer(INVITATION_TIMEOUT_MS / 4, TICK_MS) {
            public void onTick(long millisUntilFinished) {
                TextView seconds = (TextView) layout.findViewById(R.id.seconds3);
                seconds.setText(String.format(Locale.US, "%d", millisUntilFinished / 1000));
            }

            public void onFinish() {
                if (endlineDialog != null && endlineDialog == notice) {
                    endlineDialog.dismiss();
                    endlineDialog = null;
                }
                // The booking is removed whether or not this notice is still the current one.
                BookingSilo.getInstance(activity).removeBookingByKey(key);
                if (BookingSilo.getInstance(activity).hasAvailableBooking())
                    DialogUtils.showPendingInvitation(activity, true);
            }
        }.start();
        try {
            if (endlineDialog != null) {
                if (!endlineDialog.isShowing())
                    endlineDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isDialogShowing() {
        // A dialog that is assigned but not shown, such as one withheld by the credit check, does
        // not count.
        return (directInvitationDialog != null && directInvitationDialog.isShowing()) ||
                (confirmationDialog != null && confirmationDialog.isShowing()) ||
                (endlineDialog != null && endlineDialog.isShowing()) ||
                (alertDialog != null && alertDialog.isShowing());
    }

    public static void cancelTimerAndDismissAll() {
        // Only the timer referenced now is cancelled. The 40 s direct-invitation timers and
        // earlier replaced timers keep running.
        if (dialogTimer != null) {
            dialogTimer.cancel();
            dialogTimer = null;
        }
        if (directInvitationDialog != null) {
            directInvitationDialog.dismiss();
            directInvitationDialog = null;
        }
        if (confirmationDialog != null) {
            confirmationDialog.dismiss();
            confirmationDialog = null;
        }
        if (endlineDialog != null) {
            endlineDialog.dismiss();
            endlineDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public static void styleButton(Dialog dialog, int whichButton, int color) {
        // The margins are 3 pixels, and weight 1 shares the row's spare width. Replacing the
        // layout params assumes the button sits in a LinearLayout.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) layoutParams).setMargins(3, 3, 3, 3);
        ((LinearLayout.LayoutParams) layoutParams).weight = 1;
        // color is a drawable resource id used as a background, not a color value. The text size
        // of 20 is in scale-independent pixels.
        dialog.findViewById(whichButton).setBackgroundResource(color);
        ((Button) dialog.findViewById(whichButton)).setTextColor(Color.WHITE);
        ((Button) dialog.findViewById(whichButton)).setTextSize(20);
        dialog.findViewById(whichButton).setLayoutParams(layoutParams);
    }

    public static void styleDialogButtons(Dialog dialog) {
        // In an AlertDialog, button1 is the positive button and button2 the negative one. They can
        // be found only once the dialog's content exists, for example after show().
        styleButton(dialog, android.R.id.button1, R.drawable.green_button);
        styleButton(dialog, android.R.id.button2, R.drawable.red_button);
    }
}
