/*
 * Keeps the driver's current bookings in one shared, observable set ordered by DistanceComparator,
 * and drives their lifetime. addBooking inserts a new booking or refreshes a known one's
 * timestamp, starts an expiry countdown, asks DistanceMatrixRequest for road distances and hides
 * the request button. Expiry, removal and clearing notify observers; once the set empties, the
 * stored recent bookings are cleared and the request button is shown again. Distance Matrix
 * results are written back onto stored bookings by key. Methods read the static context and
 * preferences set by the latest getInstance call, so getInstance must run before any method that
 * reads preferences.
 */
package com.solvovo.tappsista.invitations;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.activities.ActivityUiHelper;
import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.DirectInvitation;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingSilo extends Observable {

    private static BookingSilo instance;
    /**
     * Iterates nearest first, measured from the driver's last saved location; when every booking
     * goes stale, the set is replaced with a new empty one.
     */
    private TreeSet<DirectInvitation> bookings;
    private static Context context;
    private static AppPreferences appPreferences;
    private static String TAG = "MessageSilo";
    /**
     * Caps how many times one booking's countdown is restarted, and also multiplies the TTL into
     * the whole-set staleness limit.
     */
    private static int MAX_REPEATS = 48;

    /**
     * Every call replaces the static context and appPreferences, so the latest caller's context is
     * the one all methods use. The instance itself is created only once.
     */
    public static synchronized BookingSilo getInstance(Context context) {
        BookingSilo.context = context;
        BookingSilo.appPreferences = new AppPreferences(BookingSilo.context);
        if (instance == null) {
            instance = new BookingSilo();
        }
        return instance;
    }

    public BookingSilo() {
        this.bookings = new TreeSet<DirectInvitation>(new DistanceComparator());
    }


    public boolean hasAvailableBooking() {
        return getNextAvailableKey() != null;
    }

    /**
     * Returns the key of the nearest booking that is neither accepted nor silently accepted, or
     * null when none qualifies or the set is empty.
     */
    public String getNextAvailableKey() {
        for (DirectInvitation booking : this.bookings) {
            if (!booking.isAccepted() && !booking.isAcceptedSilently()) {
                return booking.getKey();
            }
        }

        return null;
    }

    /**
     * Linear scan by key rather than a TreeSet lookup; a null key or no match returns null.
     */
    public DirectInvitation findBookingByKey(String key) {
        if (key == null) {
            return null;
        }

        for (DirectInvitation booking : this.bookings) {
            if (key.equals(booking.getKey())) {
                return booking;
            }
        }

        return null;
    }

    /**
     * Returns whether the booking is closer than a limit that starts at the configured radius and
     * shrinks as more bookings are held.
     */
    public boolean isWithinRange(DirectInvitation booking) {

        float maxDistance;

        float searchDistance = appPreferences.getLocationRadius();
        boolean isSeenBooking = booking.isSeen();

        // A booking already seen gets twice the configured radius, e.g. 2000 becomes 4000.
        if (isSeenBooking) {
            searchDistance *= 2;
        }

        Log.i(TAG, "Filtering distance: " + String.valueOf(searchDistance));

        // A radius of exactly 5000, whether configured or after doubling, is replaced by the value
        // getZoneFares maps the driver's city name to.
        if (searchDistance == 5000.0F) {
            searchDistance = TappsistaApplication.getRegion(context).getZoneFares(appPreferences).get(appPreferences.getDriverCityName());
        }

        // The more bookings are shown, the closer the radius moves towards 300 m
        if (searchDistance != 0) {
            // Capped at 5, so from five bookings on the limit is exactly 300 m. E.g. 2 bookings
            // with a 2000 m radius give alpha 0.4 and a limit of 2000 × 0.6 + 300 × 0.4 = 1320 m.
            int bookingCount = Math.min(getBookingCount(), 5);
            float alphaFactor = (float) bookingCount / 5;
            maxDistance = searchDistance * (1 - alphaFactor) + 300 * alphaFactor;
        } else {
            // A zero radius falls back to a fixed 5000 m that is not scaled by booking count.
            maxDistance = 5000.0F;
        }

        // Uses the same degree-sum approximation as the set's ordering, against the last saved
        // driver location; the comparison is strict, so a booking exactly at the limit is out of
        // range.
        double distance = DistanceComparator.distanceMeters(booking, DistanceComparator.currentDriverLocation());
        return distance < maxDistance;
    }

    /**
     * A known key only has its createdAt moved forward, which delays its expiry because the
     * countdown measures elapsed time from createdAt.
     */
    public void addBooking(final DirectInvitation booking) {
        Log.i(TAG, "will execute add() with key: " + booking.getKey() + " and timestamp:" + booking.getCreatedAt());

        final int deltaTtl;
        DirectInvitation existingBooking = findBookingByKey(booking.getKey());

        if (existingBooking == null) {
            this.bookings.add(booking);

            // The second lookup only feeds the log line.
            if (findBookingByKey(booking.getKey()) != null) {
                DirectInvitation bookingNew = findBookingByKey(booking.getKey());
                Log.i(TAG, "added booking with key: " + bookingNew.getKey() + " and timestamp:" + bookingNew.getCreatedAt() + " getLocationPeriod: " + String.valueOf(appPreferences.getLocationPeriod()));
            }

            // TTL in ms is the location period plus one, times 1000, e.g. a period of 9 gives
            // 10000 ms.
            deltaTtl = (appPreferences.getLocationPeriod() + 1) * 1000;
            scheduleExpiry(booking, 0, deltaTtl);
        } else {
            existingBooking.setCreatedAt(booking.getCreatedAt());
        }

        notifyBookingsChanged();
        // Requests road distances for the whole set, not only the new booking, from the driver's
        // live location.
        new DistanceMatrixRequest(context).requestDistancesIfNeeded(new LatLng(LocationService.getLatitude(), LocationService.getLongitude()), this.bookings);

        // Hides the request button while bookings exist; refreshEmptyState shows it again once the
        // set is empty.
        updateScreen();
        AppUtils.incrementBookingsList(appPreferences);
    }

    /**
     * Each countdown runs the full TTL and ignores ticks. On finish, the booking is removed if its
     * createdAt is at least one TTL old; otherwise the countdown restarts with times + 1. A
     * booking whose createdAt keeps being refreshed is still removed when times reaches 48.
     */
    private void scheduleExpiry(final DirectInvitation booking, final int times, final int time_to_remove){
        Log.i(TAG, "Executes run clock with key: " + booking.getKey() + " times: " + String.valueOf(times) + "time_to_remove: " + String.valueOf(time_to_remove));

        // CountDownTimer delivers onFinish through a Handler on the creating thread's Looper, so
        // the caller needs a thread with a Looper.
        new CountDownTimer(time_to_remove, 3000L) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Looked up again by key because the booking may have been removed during the
                // countdown; a missing key skips straight to the staleness check.
                DirectInvitation bookingRemove = findBookingByKey(booking.getKey());
                if (bookingRemove != null) {
                    long elapsedTime = System.currentTimeMillis() - bookingRemove.getCreatedAt();

                    if (elapsedTime >= time_to_remove || times >= MAX_REPEATS ) {
                        removeBooking(bookingRemove);
                        refreshEmptyState();
                    } else {
                        scheduleExpiry(bookingRemove, times + 1, time_to_remove);
                    }
                }

                // True once every booking is older than 48 × TTL, e.g. 480000 ms for a 10000 ms TTL.
                // The set is then swapped for an empty one, observers are notified and the
                // request button shows again.
                if (allBookingsStale(time_to_remove)) {
                    Log.i(TAG, "Clearing entire screen");
                    bookings = new TreeSet<DirectInvitation>(new DistanceComparator());
                    notifyBookingsChanged();
                    refreshEmptyState();
                }
            }
        }.start();
    }

    /**
     * Stops at the first booking within the limit. An empty set returns false.
     */
    private boolean allBookingsStale(int time_to_remove) {
        boolean isStale = false;
        for (DirectInvitation booking : this.bookings) {
            int highestReach = MAX_REPEATS * time_to_remove;
            long currentTime = System.currentTimeMillis();
            int elapsedTime = (int) (currentTime - booking.getCreatedAt());
            isStale = elapsedTime > highestReach;
            if (!isStale) {
                break;
            }
        }
        return isStale;
    }

    /**
     * Acts only when the current activity is MainActivity; runOnUiThread runs the change at once
     * if already on the UI thread, or posts it otherwise.
     */
    private void updateScreen() {
        final Activity activity = TappsistaApplication.getCurrentActivity();
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The status is read when the runnable runs, not when it is posted.
                    int statusBooking = appPreferences.getStatusBooking();
                    ActivityUiHelper.updateRequestButton(activity, View.GONE, statusBooking);
                }
            });

        }
    }

    /**
     * Does nothing while any booking remains; when empty, it clears the stored recent bookings and
     * shows the request button on MainActivity.
     */
    public void refreshEmptyState() {
        if (this.bookings.size() == 0) {
            appPreferences.clearRecentBookings();

            final Activity activity = TappsistaApplication.getCurrentActivity();
            if (activity instanceof MainActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int statusBooking = appPreferences.getStatusBooking();
                        ActivityUiHelper.updateRequestButton(activity, View.VISIBLE, statusBooking);
                    }
                });
            }
        }
    }

    /**
     * TreeSet.remove locates the element with DistanceComparator, comparing keys and distances
     * rather than calling equals.
     */
    public void removeBooking(DirectInvitation booking) {
        if (booking != null) {
            Log.i(TAG, "removing booking from screen with key: " + booking.getKey() + " INSIDE FUNCTION ");
            this.bookings.remove(booking);

            notifyBookingsChanged();
            refreshEmptyState();
        }
    }

    /**
     * A null or unknown key does nothing and sends no notification.
     */
    public void removeBookingByKey(String key) {
        DirectInvitation booking = findBookingByKey(key);
        if (booking != null) {
            this.bookings.remove(booking);

            notifyBookingsChanged();
            refreshEmptyState();
        }
    }

    /**
     * Like findBookingByKey, this returns null when no key matches.
     */
    public DirectInvitation lookupBookingByKey(String key) {
        DirectInvitation match = null;

        Iterator<DirectInvitation> iterator = this.bookings.iterator();
        while (iterator.hasNext()) {
            DirectInvitation next = iterator.next();
            // Calls equals on the stored booking's key, so a null argument never matches.
            if (next.getKey().equals(key)) {
                match = next;
                break;
            }
        }

        return match;
    }

    /**
     * Empties the set in place and notifies, but does not call refreshEmptyState, so the button
     * and the stored recent bookings stay as they are.
     */
    public void clearBookings() {
        this.bookings.clear();
        notifyBookingsChanged();
    }

    public void notifyBookingsChanged() {
        // setChanged must come first, because Observable.notifyObservers does nothing unless the
        // changed flag is set.
        setChanged();
        notifyObservers();
    }

    /**
     * Only the first row's elements are used, matched by position to the given list. Any parse
     * error, such as a missing rows or status field, is printed and ignored, leaving earlier
     * values in place.
     */
    public void onDistanceMatrixResponse(String response, ArrayList<DirectInvitation> bookings) {
        try {
            JSONObject result = new JSONObject(response);
            JSONArray rows = result.getJSONArray("rows");
            String status = result.getString("status");

            // A top-level status other than OK leaves every booking untouched.
            if (status.equalsIgnoreCase("OK")) {
                applyDistanceRows(rows.getJSONObject(0).getJSONArray("elements"), bookings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Element i goes to bookings.get(i), found again in the set by key, so bookings removed since
     * the request are skipped. More elements than bookings throws IndexOutOfBoundsException, which
     * the caller catches, ending the loop.
     */
    private void applyDistanceRows(JSONArray elements, ArrayList<DirectInvitation> bookings) throws Exception {
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.getJSONObject(i);
            DirectInvitation booking = bookings.get(i);
            DirectInvitation existing = this.lookupBookingByKey(booking.getKey());
            String status = element.getString("status");

            if (status.equalsIgnoreCase("OK") && existing != null) {
                applyDistanceElement(element, existing);
            }
        }
    }

    /**
     * Copies distance in metres and duration in seconds, each as a number and as display text; a
     * missing object throws, ending the update for that element and the ones after it.
     */
    private void applyDistanceElement(JSONObject element, DirectInvitation booking) throws Exception {
        JSONObject distanceElement = element.getJSONObject("distance");
        JSONObject timeElement = element.getJSONObject("duration");

        int distanceValue = distanceElement.getInt("value");
        String distanceText = distanceElement.getString("text");
        int timeValue = timeElement.getInt("value");
        String timeText = timeElement.getString("text");

        booking.setDistanceValue(distanceValue);
        booking.setDistanceText(distanceText);
        booking.setDurationValue(timeValue);
        booking.setDurationText(timeText);
    }

    public boolean isEmpty() {
        return this.bookings.isEmpty();
    }

    /**
     * Removes and re-adds so the booking is placed by its current distance; add returns false if
     * an element comparing equal is still present.
     */
    public boolean replaceBooking(DirectInvitation booking) {
        this.bookings.remove(booking);
        return this.bookings.add(booking);
    }

    public int getBookingCount() {
        return this.bookings.size();
    }

    /**
     * Walks the ordered set, so position 0 is the nearest booking; an out-of-range position
     * returns null, and each call costs O(n).
     */
    public DirectInvitation getBookingAt(int position) {
        DirectInvitation result = null;
        int index = 0;
        Iterator<DirectInvitation> iterator = this.bookings.iterator();
        while (iterator.hasNext()) {
            result = iterator.next();
            if (index == position) {
                return result;
            }
            index++;
        }
        return null;
    }

}
