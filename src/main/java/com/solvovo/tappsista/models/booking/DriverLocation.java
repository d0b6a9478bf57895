/*
 * Holds one driver position report: driver key, latitude, longitude, address and an int status,
 * mapped by Gson under the annotated JSON names. Only the address setter does more than assign.
 */
package com.solvovo.tappsista.models.booking;

import com.google.gson.annotations.SerializedName;
import com.solvovo.tappsista.utils.StringNormalizer;

public class DriverLocation {

    public String getDriverKey() {
        return driverKey;
    }

    public void setDriverKey(String driverKey) {
        this.driverKey = driverKey;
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

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // Accents are removed only on this path; Gson fills fields by reflection, so an address
        // read from JSON keeps its accents.
        this.address = StringNormalizer.removeAccents(address);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @SerializedName("driver_key")
    private String driverKey;

    @SerializedName("lat")
    private double lat;
    @SerializedName("lon")
    private double lon;
    @SerializedName("address")
    private String address;
    @SerializedName("status")
    private int status;


}
