// Stand-in for Google Maps' LatLng: a latitude/longitude pair, also under the obfuscated field names a and b.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;
    /** latitude. */
    public final double a;
    /** longitude. */
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.a = latitude;
        this.b = longitude;
    }
}
