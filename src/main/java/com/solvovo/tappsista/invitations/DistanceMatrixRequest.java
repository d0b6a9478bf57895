/*
 * Asks the Distance Matrix service, through the ServerController service, for road distances from
 * the driver to the bookings, then hands the JSON back to BookingSilo. Sent and answered requests
 * are counted in static counters shared by all instances, and requestDistancesIfNeeded sends
 * nothing while five are outstanding. Each instance keeps the bookings it sent in request order,
 * so response elements can be matched by position.
 */
package com.solvovo.tappsista.invitations;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.utils.DirectInvitation;
import com.solvovo.tappsista.utils.ServerResultReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class DistanceMatrixRequest implements ServerResultReceiver.ResultListener {

    private Context context;
    /**
     * Each instance has its own, so a result reaches the instance that sent the request.
     */
    private ServerResultReceiver receiver;
    private ArrayList<DirectInvitation> bookings = new ArrayList<DirectInvitation>();
    /**
     * Static, so the cap counts across every instance; a request whose response never arrives
     * keeps holding a slot.
     */
    private static int requestCount = 0;
    private static int responseCount = 0;


    /**
     * The receiver's Handler is bound to the constructing thread's Looper, so results arrive on
     * that thread.
     */
    public DistanceMatrixRequest(Context context) {
        if (receiver == null) {
            receiver = new ServerResultReceiver(new Handler());
        }
        receiver.setListener(this);
        this.context = context;
    }

    public void requestDistancesIfNeeded(LatLng driver, TreeSet<DirectInvitation> bookings) {
        // Nothing is sent for a null or empty set, or while five requests await answers, e.g. 7
        // sent and 2 answered.
        if (bookings == null || bookings.size() < 1 || requestCount - responseCount >= 5) {
            return;
        }

        requestCount++;
        sendDistanceRequest(driver, bookings);
    }

    /**
     * Parameters go into out_data as name:value strings, for ServerController to use with the GET
     * URI.
     */
    public void sendDistanceRequest(LatLng driverPosition, TreeSet<DirectInvitation> bookings) {
        ArrayList<String> params = new ArrayList<String>();

        params.add("origins:" + driverPosition.latitude + "," + driverPosition.longitude);
        // buildDestinationsParam also refills this.bookings, which onResult later passes to
        // BookingSilo.
        params.add("destinations:" + buildDestinationsParam(bookings));
        params.add("mode:driving");
        params.add("language:en");
        params.add("sensor:true");

        if (receiver == null) {
            receiver = new ServerResultReceiver(new Handler());
            receiver.setListener(this);
        }

        Intent msgIntent = new Intent(context, ServerController.class);
        msgIntent.putExtra("receiver", receiver);
        msgIntent.putExtra("uri", "https://maps.googleapis.com/maps/api/distancematrix/json?");
        msgIntent.putExtra("http_verb", "GET");
        msgIntent.putStringArrayListExtra("out_data", params);

        // startService runs the request asynchronously, and the result returns through receiver to
        // onResult.
        context.startService(msgIntent);
    }

    /**
     * Builds "lat,lng|lat,lng" from each booking's pickup-address and phone-number values,
     * skipping any that are null. Kept bookings are recorded in the same order, replacing those of
     * an earlier request, so response element i matches this.bookings.get(i).
     */
    private String buildDestinationsParam(TreeSet<DirectInvitation> bookings) {
        this.bookings.clear();
        Iterator<DirectInvitation> bookingIterator = bookings.iterator();
        // next() throws NoSuchElementException on an empty set; requestDistancesIfNeeded rejects
        // empty sets before reaching this.
        DirectInvitation firstBooking = bookingIterator.next();
        String param = "";

        if (firstBooking.getLatitude() == null || firstBooking.getLongitude() == null) {
            param = "";
        } else {
            param = firstBooking.getLatitude() + "," + firstBooking.getLongitude();
            this.bookings.add(firstBooking);
        }

        while (bookingIterator.hasNext()) {
            DirectInvitation next = bookingIterator.next();
            if (next.getLatitude() == null || next.getLongitude() == null) {
                continue;
            }

            // The separator is added only after existing content, so a first booking without
            // coordinates leaves no leading '|'. E.g. 4.6,-74.1 and 4.7,-74.0 give
            // 4.6,-74.1|4.7,-74.0.
            param = (param.isEmpty() ? "" : param + "|") + next.getLatitude() + "," + next.getLongitude();
            this.bookings.add(next);
        }

        return param;
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Counted for every result code, so a failed request also frees its slot in the cap.
        responseCount++;
        switch (resultCode) {
            case ServerController.HTTP_OK:
                String httpResponse = resultData.getString("in_data");
                if (httpResponse != null) {
                    // getInstance also resets BookingSilo's static context to this request's
                    // context.
                    BookingSilo.getInstance(context).onDistanceMatrixResponse(httpResponse, this.bookings);
                    BookingSilo.getInstance(context).notifyBookingsChanged();
                }

                break;
            default:
                break;
        }
    }
}
