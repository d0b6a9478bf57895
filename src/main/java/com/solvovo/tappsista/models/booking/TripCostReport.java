/*
 * Carries one trip's cost report for a driver and a booking: estimated and charged cost with their
 * unit counts, the trip distance and duration, and three error figures (average, median and
 * standard deviation). Gson maps each field by its snake_case JSON name, and the costs appear
 * there as total_estimated_cost and total_charged_cost, not under the field names. The accessors
 * only read and write; nothing here computes the errors or compares the charged and estimated
 * values.
 */
package com.solvovo.tappsista.models.booking;

import com.google.gson.annotations.SerializedName;

public class TripCostReport {
    public String getDriverKey() {
        return driverKey;
    }

    public void setDriverKey(String driverKey) {
        this.driverKey = driverKey;
    }

    public String getBookingKey() {
        return bookingKey;
    }

    public void setBookingKey(String bookingKey) {
        this.bookingKey = bookingKey;
    }

    public float getEstimatedCost() {
        return estimatedCost;
    }

    public void setEstimatedCost(float estimatedCost) {
        this.estimatedCost = estimatedCost;
    }

    public int getEstimatedUnits() {
        return estimatedUnits;
    }

    public void setEstimatedUnits(int estimatedUnits) {
        this.estimatedUnits = estimatedUnits;
    }

    public float getChargedCost() {
        return chargedCost;
    }

    public void setChargedCost(float chargedCost) {
        this.chargedCost = chargedCost;
    }

    public int getChargedUnits() {
        return chargedUnits;
    }

    public void setChargedUnits(int chargedUnits) {
        this.chargedUnits = chargedUnits;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public double getAverageError() {
        return averageError;
    }

    public void setAverageError(double averageError) {
        this.averageError = averageError;
    }

    public double getMedianError() {
        return medianError;
    }

    public void setMedianError(double medianError) {
        this.medianError = medianError;
    }

    public double getStdDeviationError() {
        return stdDeviationError;
    }

    public void setStdDeviationError(double stdDeviationError) {
        this.stdDeviationError = stdDeviationError;
    }

    @SerializedName("driver_key")
    private String driverKey;

    @SerializedName("booking_key")
    private String bookingKey;

    /**
     * Costs are floats, so amounts with cents can pick up small binary rounding.
     */
    @SerializedName("total_estimated_cost")
    private float estimatedCost;

    @SerializedName("estimated_units")
    private int estimatedUnits;

    @SerializedName("total_charged_cost")
    private float chargedCost;

    @SerializedName("charged_units")
    private int chargedUnits;

    /**
     * A number missing from the JSON leaves its field at zero, the same as a real zero reading.
     */
    @SerializedName("distance")
    private float distance;

    @SerializedName("duration")
    private float duration;

    /**
     * The three error figures are doubles, unlike the float costs, distance and duration.
     */
    @SerializedName("average_error")
    private double averageError;

    @SerializedName("median_error")
    private double medianError;

    @SerializedName("std_deviation_error")
    private double stdDeviationError;



}
