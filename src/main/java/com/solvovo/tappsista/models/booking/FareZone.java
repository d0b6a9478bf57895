/*
 * Pairs a start charge with the list of points that bounds its zone; both are set once in the
 * constructor and read through getters.
 */
package com.solvovo.tappsista.models.booking;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A zone with a start charge, e.g. an airport or a bus terminal, given by its polygon.
 */
public class FareZone {

    private int fare;
    private String type;
    private List<LatLng> polygon;

    public FareZone(int fare, String type, List<LatLng> polygon) {
        this.fare = fare;
        this.type = type;
        this.polygon = polygon;
    }

    public int getFare() {
        return fare;
    }

    /**
     * The list is returned as passed in, so changes a caller makes to it show in this zone.
     */
    public List<LatLng> getPolygon() {
        return polygon;
    }
}
