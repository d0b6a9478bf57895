/*
 * Shared timing, distance and request-code constants for the location classes; the zero
 * MIN_TIME_MS and MIN_DISTANCE_M ask LocationManager for updates with no time or distance
 * throttling.
 */
package com.solvovo.tappsista.location;

public final class LocationConstants {	

	public static final int RESOLUTION_REQUEST_CODE = 9000;

	public static final int MILLIS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_SECONDS = 5;
	public static final int FASTEST_INTERVAL_SECONDS = 1;
	
	public static final long LOCATION_REQUEST_INTERVAL_MS = 5000;	
	public static final long LOCATION_FASTEST_INTERVAL_MS = 1000;
	
	public static long MIN_TIME_MS = 0;
	public static long MIN_DISTANCE_M = 0;
	public static long STALE_LOCATION_SECONDS = 3 * 60;
	
}
