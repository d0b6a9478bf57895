/*
 * Holds app-wide constants: one Restlet client created when the class loads, and a compile-time
 * switch for how fares are shown.
 */
package com.solvovo.tappsista.utils;

import org.restlet.Client;

public class AppConstants {

    /**
     * The one HTTP/HTTPS connector that every Restlet ClientResource in the app calls through.
     */
    public static final Client HTTP_CLIENT = new Client();

    /**
     * Shows distance and time instead of units for fare type 2 (distance and time rates).
     */
    public static final boolean DISTANCE_AND_TIME_ENABLED = true;
}
