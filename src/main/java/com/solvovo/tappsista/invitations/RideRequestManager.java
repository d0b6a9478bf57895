/*
 * Asks the server for ride requests and turns new ones into on-screen invitations. requestRides
 * sends the driver key, last location and the keys held in UniqueStringSet to the ServerController
 * service, passing resultReceiver for the reply. The receiver parses the JSON reply. When status
 * is 1 and bookings are present, each booking with an id not yet in UniqueStringSet records
 * metrics, brings MainActivity forward and shows the invitation message. This happens only while
 * both the cached driver status and the booking status are 1.
 */
package com.solvovo.tappsista.invitations;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.ServerResultReceiver;
import com.solvovo.tappsista.utils.TappsistaApplication;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.UniqueStringSet;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideRequestManager {
  private static final String STATUS_KEY = "status";
  private static final String BOOKINGS_KEY = "bookings";

  /**
   * Built with new Handler(), so the manager must be created on a thread with a Looper, and
   * replies arrive on that thread. Any exception, including a bad element midway through the list,
   * is caught here, and the remaining bookings in that reply are not processed.
   */
  private final ServerResultReceiver resultReceiver = new ServerResultReceiver(new Handler()) {
    private final int mode = 1;

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      super.onReceiveResult(resultCode, resultData);
      try {
        final String response = resultData.getString("in_data");
        JSONObject jsonResponse = new JSONObject(response);

        if (jsonResponse.getInt(STATUS_KEY) == 1) {
          JSONArray bookings = jsonResponse.getJSONArray(BOOKINGS_KEY);

          if (hasBookings(bookings)) {
            processBookings(bookings);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  public void requestRides(AppPreferences appPreferences) {
    final LatLng lastLocation = appPreferences.getLastLocation(appPreferences.getContext());

    ArrayList<String> outData = new ArrayList<>();
    // Keys already in UniqueStringSet are sent as JSON array text, e.g.
    // shownBookingKeys:["a1","b2"].
    JSONArray shownBookingKeys = new JSONArray(UniqueStringSet.getInstance().getItems());

    // Each entry is a "name:value" string, and ServerController receives the whole list as
    // out_data.
    outData.add("driver_key:" + appPreferences.getDriverKey());
    outData.add("lat:" + lastLocation.latitude);
    outData.add("lon:" + lastLocation.longitude);
    outData.add("shownBookingKeys:" + shownBookingKeys);

    Intent intent = new Intent(appPreferences.getContext().getApplicationContext(), ServerController.class);

    intent.putStringArrayListExtra("out_data", outData);
    intent.putExtra("uri", "https://api.rides.example/api/v3/driver-app/drivers/requestrides");
    intent.putExtra("receiver", RideRequestManager.this.resultReceiver);
    intent.putExtra("http_verb", "POST");

    appPreferences.getContext().getApplicationContext().startService(intent);
  }

  private void processBookings(JSONArray bookings) throws Exception {

    Context context = TappsistaApplication.getCurrentActivity().getApplicationContext();
    AppPreferences appPreferences = new AppPreferences(context);

    for (int i = 0; i < bookings.length(); i++) {
      // Each array element is itself a JSON string that has to be parsed a second time.
      String bookingStr = (String) bookings.get(i);
      JSONObject booking = new JSONObject(bookingStr);

      // Re-read for each element; a booking is handled only when the cached status and the booking
      // status both equal 1.
      boolean processBooking = appPreferences.getCache().getStatus() == 1 && appPreferences.getStatusBooking() == 1;

      if (processBooking) {
        processBooking(booking, appPreferences);
      }
    }
  }

  private void processBooking(JSONObject booking, AppPreferences appPreferences) throws JSONException {
    final String bookingId = booking.getString("booking_id");

    // A booking goes ahead only when its id is non-null and not already in UniqueStringSet.
    if (isNewBooking(bookingId)) {
      String bookingName = booking.getString("approx_address");
      String latStr = booking.getString("lat");
      String lonStr = booking.getString("lon");
      String bookingDate = "";
      // The time is the device's current time in the default locale's format, and the date stays
      // empty.
      String bookingTime = DateFormat.getTimeInstance().format(new Date());

      recordPushMetrics(appPreferences);
      showActivity(appPreferences);
      notifyUser(bookingId, bookingDate, bookingName, latStr, lonStr, bookingTime, appPreferences);
    }
  }

  private static boolean hasBookings(JSONArray bookings) {
    return bookings != null && bookings.length() > 0;
  }

  private void recordPushMetrics(AppPreferences appPreferences) {
    try {
      appPreferences.recordPushMetrics();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showActivity(AppPreferences appPreferences) {
    // Uses an explicit component with FLAG_ACTIVITY_NEW_TASK so MainActivity can be started from a
    // non-activity context.
    Intent i = new Intent("intent.my.action");
    i.setComponent(new ComponentName(appPreferences.getContext().getPackageName(),
        MainActivity.class.getName()));
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    appPreferences.getContext().startActivity(i);
  }

  private void notifyUser(String bookingId, String bookingDate, String bookingName, String latStr, String lonStr, String bookingTime, AppPreferences appPreferences) {
    String message = buildBookingMessage(bookingId, bookingName, latStr, lonStr, bookingDate, bookingTime);
    showNotification(message, appPreferences);
  }

  // Builds the "&&"-separated invitation payload
  private String buildBookingMessage(String bookingId, String bookingName, String latStr, String lonStr, String bookingDate, String bookingTime) {
    // E.g. id 42, name "Calle 5", lat 4.65, lon -74.05 and time T give "1&&42&&Calle
    // 5&&4.65&&-74.05&&&&T". The empty date adds nothing to the name and leaves an empty field
    // before the time.
    return "1&&" + bookingId + "&&" + bookingName + bookingDate + "&&" + latStr + "&&" + lonStr + "&&" + bookingDate + "&&" + bookingTime;
  }

  private void showNotification(String message, AppPreferences appPreferences) {
    AppUtils.showMessage(appPreferences.getContext(), message, true);
  }

  private static boolean isNewBooking(String bookingId) {
    // A null id counts as not new, so that booking is skipped.
    return bookingId != null && !UniqueStringSet.getInstance().contains(bookingId);
  }
}
