/*
 * Extends Invitation with the pickup position, the time received, a creation timestamp and the
 * flags that decide whether a booking can still be offered. Seen state is not stored here; it is
 * looked up by key in the shared UniqueStringSet. The silent-accept flag, the type and the sender
 * token are set after construction by whoever handles the booking. The nested types give the
 * payment codes, the stored booking-type tag and a direct-request class under this name.
 */
package com.solvovo.tappsista.utils;

import com.solvovo.tappsista.invitations.Invitation;

/**
 * A booking offered to the driver, as held by BookingSilo and shown in the invitation list. The
 * key is the booking id and the name the approximate pickup address. The pickup coordinates are
 * kept as received, as text.
 */
public class DirectInvitation extends Invitation {

    /**
     * getType() of a booking; any other type is a message shown in the list.
     */
    public static final int TYPE_BOOKING = 1;

    private String latitude;
    private String longitude;
    private String vehicleType;
    private String time;
    /**
     * Milliseconds since the epoch; it starts as the construction time and can be overwritten
     * through setCreatedAt.
     */
    private long createdAt;
    private boolean acceptedSilently;
    /**
     * Defaults to a booking, so an invitation only counts as a message after an explicit setType
     * with another value.
     */
    private int type = TYPE_BOOKING;
    private String deviceToken;

    /**
     * E.g. ("42", "Calle 5 # 3-2", "4.6", "-74.08", "", "10:15:00 a. m."). createdAt is the
     * construction time.
     */
    public DirectInvitation(String key, String approxAddress, String lat, String lon, String neighborhood, String time) {
        // The address goes to the base as the name, and the booking id goes as the key that isSeen
        // later looks up.
        super(approxAddress, 0, key);
        this.latitude = lat;
        this.longitude = lon;
        this.vehicleType = neighborhood;
        this.time = time;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * The pickup latitude as text.
     */
    public String getLatitude() {
        return latitude;
    }

    /**
     * The pickup longitude as text.
     */
    public String getLongitude() {
        return longitude;
    }

    /**
     * The neighbourhood field of the booking message, stored in the booking cache as "nbh".
     */
    public String getVehicleType() {
        return vehicleType;
    }

    /**
     * The time of day the booking was received, as shown to the driver.
     */
    public String getTime() {
        return time;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * True once the booking has been shown to the driver (UniqueStringSet holds its key).
     */
    public boolean isSeen() {
        // Nothing is cached here: the answer turns true as soon as any code adds this key to the
        // shared set.
        return UniqueStringSet.getInstance().contains(getKey());
    }

    /**
     * The second accepted flag: set when the invitation dialog shows the booking, without
     * notifying the silo. A booking is available only while both flags are false.
     */
    public boolean isAcceptedSilently() {
        return acceptedSilently;
    }

    public void setAcceptedSilently(boolean accepted) {
        this.acceptedSilently = accepted;
    }

    public boolean isMessage() {
        // Any value other than TYPE_BOOKING counts as a message, zero and negative values
        // included.
        return type != TYPE_BOOKING;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The GCM sender of the booking push, to which the acceptance is sent upstream. Null for
     * bookings that came with the location reply.
     */
    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * Payment methods of a booking, by the code the server sends as "payment_method" (cash is 0).
     */
    public enum PaymentType {
        /**
         * Each code is one more than its ordinal (CREDIT_CARD has ordinal 0 and code 1), so
         * comparisons must use getCode(), never ordinal(). Cash, code 0, matches no constant.
         */
        CREDIT_CARD(1), DEBIT_CARD(2), VOUCHER(3), DAVIDPLATA(4), MOBILE_WALLET(5);

        private int code;

        PaymentType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Booking types stored as "booking_type" in the booking cache.
     */
    public static class BookingType {
        /**
         * A booking taken from a direct request; the same tag as SpeechAnnouncement.TAG.
         */
        public static final String TAG = SpeechAnnouncement.TAG;
    }

    /**
     * A direct request from a passenger, answered yes or no (see utils.SpeechAnnouncement).
     */
    public static class SpeechAnnouncement extends com.solvovo.tappsista.utils.SpeechAnnouncement {

        /**
         * Only forwards to the utils class, so both names build the same announcement and both
         * reach the same inherited TAG.
         */
        public SpeechAnnouncement(String key, String passengerName, int paymentType) {
            super(key, passengerName, paymentType);
        }
    }
}
