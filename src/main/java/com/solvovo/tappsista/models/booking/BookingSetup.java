/*
 * Holds a booking setup as plain mutable fields that Gson maps to and from JSON under the
 * snake_case names in the annotations, such as app_type and driver_key; the accessors only read or
 * write each field, with no checks.
 */
package com.solvovo.tappsista.models.booking;

import com.google.gson.annotations.SerializedName;

public class BookingSetup {

    @SerializedName("country")
    private String country;
    @SerializedName("app_type")
    private int     appType;
    @SerializedName("city")
    private String city;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDriverKey() {
        return driverKey;
    }

    public void setDriverKey(String driverKey) {
        this.driverKey = driverKey;
    }

    /**
     * Declared below its accessors, but Gson still maps it under driver_key.
     */
    @SerializedName("driver_key")
    private String driverKey;
}
