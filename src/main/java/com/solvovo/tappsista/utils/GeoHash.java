/*
 * Computes a geohash by repeatedly halving a latitude interval and a longitude interval and
 * recording which half holds the point. Every five bits become one base-32 character, until twelve
 * characters are built.
 */
package com.solvovo.tappsista.utils;

/**
 * Encodes a position as a base-32 geohash of 12 characters, e.g. (4.6, -74.08) gives
 * "d2g64m2sfyhk".
 */
public class GeoHash {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final int PRECISION = 12;

    public String encode(double lat, double lon) {
        double[] latRange = {-90.0, 90.0};
        double[] lonRange = {-180.0, 180.0};
        StringBuilder hash = new StringBuilder();
        boolean evenBit = true;
        int bit = 0;
        int ch = 0;
        // Bits alternate between longitude and latitude, starting with longitude; every 5 bits
        // make one character.
        while (hash.length() < PRECISION) {
            double[] range = evenBit ? lonRange : latRange;
            double value = evenBit ? lon : lat;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            // A value exactly on the midpoint goes to the upper half, so 0° longitude gives a
            // first bit of 1.
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            evenBit = !evenBit;
            // Twelve characters take 60 bits, and because the axes alternate this gives 30
            // halvings for each axis.
            if (++bit == 5) {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
