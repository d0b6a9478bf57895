/*
 * Feeds the booking list from the BookingSilo singleton and redraws it whenever the silo notifies
 * its observers. Each row shows the booking name with its service and payment markers stripped,
 * plus an icon chosen from those markers. A gesture detector on the row's text view handles two
 * gestures. A mostly horizontal fling removes the booking. A confirmed single tap opens a message
 * dialog, opens the booking, or shows the invitation alert, depending on the booking type and on
 * whether a dialog is already showing.
 */
package com.solvovo.tappsista.invitations;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.DialogUtils;
import com.solvovo.tappsista.utils.DirectInvitation;
import com.solvovo.tappsista.utils.TappsistaApplication;
import com.solvovo.tappsista.utils.AppUtils;

import java.util.Observable;
import java.util.Observer;

public class InvitationAdapter extends BaseAdapter implements Observer {

  /**
   * Used for inflation, silo lookups and dialogs. For type 1 bookings the tap handler casts it to
   * MainActivity, so it must be that activity there.
   */
  private Context context;

  public InvitationAdapter(Context context) {
    super();
    this.context = context;
    // Registering here makes update() refresh the list on every silo notification.
    BookingSilo.getInstance(context).addObserver(this);
  }

  @Override
  public int getCount() {
    // The count and items are read live from the silo on each call, so list positions index
    // straight into it.
    return BookingSilo.getInstance(context).getBookingCount();
  }

  @Override
  public Object getItem(int i) {
    return BookingSilo.getInstance(context).getBookingAt(i);
  }

  @Override
  public long getItemId(int i) {
    // The position doubles as the id, so an id moves to another booking after a removal.
    return i;
  }

  @TargetApi(8)
  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    // A recycled row is reused and only inflated when none is passed in. Binding runs on every
    // call, so the listeners are reset for the current position and invitation.
    if (view == null) {
      view = View.inflate(context, R.layout.list_item, null);
    }

    final DirectInvitation invitation = BookingSilo.getInstance(context).getBookingAt(i);

    return bindView(invitation, i, view);
  }

  private View bindView(final DirectInvitation invitation, final int position, View view) {
    String name = invitation.getName();
    TextView button = (TextView) view.findViewById(R.id.message);

    // The icon name is prefix plus postfix. E.g. a name containing "MENSAJERÍA:" and "CON VALE:"
    // yields "delivery_vale_icon1"; with no marker it stays "regular_cash_icon1". The vale check
    // takes precedence over electronic payment.
    String prefix = "regular";
    String postfix = "_cash_icon" + 1;
    if (name.contains("MENSAJERÍA:")) {
      prefix = prefix.replaceFirst("regular", "delivery");
      name = name.replaceFirst("MENSAJERÍA:", "");
    }

    if (name.contains("CARRERA PREPAGADA") || name.contains("CON VALE:")) {
      postfix = postfix.replace("cash", "vale");
      name = name.replaceFirst("CARRERA PREPAGADA", "")
          .replaceFirst("CON VALE:", "");
    } else if (name.contains("PAGO ELECTRÓNICO:")) {
      postfix = postfix.replace("cash", "electronic");
      name = name.replaceFirst("PAGO ELECTRÓNICO:", "");
    }

    ImageView imageView = (ImageView) view.findViewById(R.id.service_payment);
    imageView.setImageDrawable(AppUtils.getDrawableByName(context, prefix + postfix));


    // The displayed text is the trimmed, cleaned name and the detail text joined by one space.
    String nameInvitation = String.format("%s %s", name.trim(), invitation.getDetailText());


    button.setText(nameInvitation);

    // Setting a click listener marks the view clickable, so it keeps receiving the touch stream
    // that the gesture detector reads.
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

      }
    });

    ViewConfiguration configuration = ViewConfiguration.get(context);

    // The horizontal distance threshold is the paging touch slop above SDK 7 and the plain touch
    // slop otherwise; vertical drift is checked against touchSlop.
    int slop;
    if (AppUtils.getSdkVersion() > 7) {
      slop = configuration.getScaledPagingTouchSlop();
    } else {
      slop = configuration.getScaledTouchSlop();
    }
    final int minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    final int touchSlop = configuration.getScaledTouchSlop();

    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

      @Override
      public boolean onDoubleTap(MotionEvent motionEvent) {
        return super.onDoubleTap(motionEvent);
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean toHandle = false;

        // A mostly horizontal fling in either direction removes the booking
        if (!(Math.abs(e1.getY() - e2.getY()) > touchSlop)) {

          // Each direction needs distance beyond slop and speed above the minimum fling velocity.
          // E.g. with a slop of 16 px, a 10 px swipe does nothing.
          if (e1.getX() - e2.getX() > slop && Math.abs(velocityX) > minFlingVelocity) {

            Toast.makeText(context, R.string.booking_cancelled, Toast.LENGTH_SHORT).show();

            BookingSilo.getInstance(context).removeBooking(invitation);

            ((TappsistaApplication) context.getApplicationContext()).trackEvent("InvitationAlert", "InvitationAlert: Remove Booking from ListView");

          } else if (e2.getX() - e1.getX() > slop && Math.abs(velocityX) > minFlingVelocity) {

            Toast.makeText(context, R.string.booking_cancelled, Toast.LENGTH_SHORT).show();

            BookingSilo.getInstance(context).removeBooking(invitation);

            ((TappsistaApplication) context.getApplicationContext()).trackEvent("InvitationAlert", "InvitationAlert: Remove Booking from ListView");
          }
          // The result is only taken when vertical drift is within touchSlop; otherwise the fling
          // is reported as not handled.
          toHandle = super.onFling(e1, e2, velocityX, velocityY);
        }

        return toHandle;
      }

      @Override
      public void onLongPress(MotionEvent motionEvent) {
        super.onLongPress(motionEvent);
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

        ((TappsistaApplication) context.getApplicationContext()).trackEvent("InvitationAlert", "InvitationAlert: Click ListView Bookings Position = " + position);

        AppPreferences prefs = new AppPreferences(context.getApplicationContext());

        boolean isDialogShowing = false;

        // If the check throws, isDialogShowing stays false and the tap proceeds as if no dialog
        // were open.
        try {
          isDialogShowing = DialogUtils.isDialogShowing();
        } catch (Exception ex) {
          ex.printStackTrace();
        }


        // Messages whose type is not 1 get a read-only dialog, checked before and regardless of
        // isDialogShowing.
        if (invitation.isMessage() && invitation.getType() != 1) {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);

          builder.setMessage(invitation.getName() + "\nTipo: Mensaje\nHora:" + invitation.getTime());
          builder.setMessage(invitation.getName() + "\nTipo: Mensaje\nHora:" + invitation.getTime());
          builder.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          });

          android.app.AlertDialog dialog = builder.create();

          // The styling below comes after show() because the message and button views are looked
          // up in the displayed dialog.
          dialog.show();

          TextView textView = (TextView) dialog.findViewById(android.R.id.message);
          textView.setTypeface(null, Typeface.BOLD);
          textView.setTextColor(Color.WHITE);
          textView.setTextSize(20);

          // Both buttons get equal weight 1 and 3 px margins on every side.
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          params.setMargins(3, 3, 3, 3);
          params.weight = 1;

          dialog.findViewById(android.R.id.button1).setBackgroundResource(R.drawable.green_button);
          ((Button) dialog.findViewById(android.R.id.button1)).setTextColor(Color.WHITE);
          ((Button) dialog.findViewById(android.R.id.button1)).setTextSize(20);
          dialog.findViewById(android.R.id.button1).setLayoutParams(params);
          dialog.findViewById(android.R.id.button2).setBackgroundResource(R.drawable.red_button);
          ((Button) dialog.findViewById(android.R.id.button2)).setTextColor(Color.WHITE);
          ((Button) dialog.findViewById(android.R.id.button2)).setTextSize(20);
          dialog.findViewById(android.R.id.button2).setLayoutParams(params);

        } else if (!isDialogShowing) {
          // For type 1 with auto-accept on, MainActivity opens the booking by this invitation's
          // key with 1; otherwise the invitation dialog is shown for that key.
          if (invitation.getType() == 1) {

            if (AppUtils.autoAcceptEnabled) {
              String bookingKey = BookingSilo.getInstance(context).getNextAvailableKey();
              String bookingText = "";
              String face = "";
              Invitation booking = BookingSilo.getInstance(context).findBookingByKey(bookingKey);
              if (booking != null) {
                bookingText = booking.getName();

                face = "";
                if (bookingText.contains("CARRERA PREPAGADA") || bookingText.contains("CON VALE:")) {
                  face += "vale ";
                }
                if (bookingText.contains("PAGO ELECTRÓNICO:")) {
                  face += "electronic ";
                }
                if (bookingText.contains("MENSAJERÍA:")) {
                  face += "delivery ";
                }
              }
              ((MainActivity) context).openBooking(invitation.getKey(), 1);
            } else {
              DialogUtils.showInvitationDialog(((MainActivity) context), invitation.getKey(), false, true);
            }

          } else {
            // Other types show the alert for this list position and then mark the invitation
            // accepted.
            DialogUtils.showInvitationAlert(context, position);
            invitation.setAccepted(true, context);
          }
        }

        return super.onSingleTapConfirmed(motionEvent);
      }
    };

    // A new detector is built on each bind and is fed every touch event on the text view.
    final GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);

    button.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
      }
    });

    return view;
  }

  @Override
  public void update(Observable observable, Object o) {
    // Called through the silo's notifications; it redraws the rows from the silo's current
    // contents.
    notifyDataSetChanged();
  }
}
