/*
 * Carries a driver's booking details (booking key, driver key, position and security code) as
 * fields that Gson maps to and from the snake_case JSON names in the annotations; the accessors
 * only read and write.
 */
package com.solvovo.tappsista.models.booking;

import com.google.gson.annotations.SerializedName;

public class DriverBookingInfo {

    @SerializedName("booking_key")
    private String bookingKey;
    /**
     * If the JSON has no lat or lon, the field stays 0.0, which looks like a real coordinate.
     */
    @SerializedName("lat")
    private double lat;
    @SerializedName("lon")
    private double lon;
    @SerializedName("driver_key")
    private String driverKey;


    public String getBookingKey() {
        return bookingKey;
    }

    public void setBookingKey(String bookingKey) {
        this.bookingKey = bookingKey;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setDriverKey(String driverKey) {
        this.driverKey = driverKey;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    /**
     * Declared below the accessors, but still serialized as security_code.
     */
    @SerializedName("security_code")
    private String securityCode;

    public String getDriverKey() {
        return driverKey;
    }
}
