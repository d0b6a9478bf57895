/*
 * Keeps the best recent fix from the GPS, network and passive providers, and serves as
 * GpsLocationProvider's fallback. The constructor registers three identical listeners, which all
 * update lastLocation through isBetterLocation. getLocation seeds lastLocation from the position
 * saved in AppPreferences when no fix has come yet. stop() unregisters the listeners and saves the
 * last position back.
 */
package com.solvovo.tappsista.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;

public class LocationUpdater {

	Location lastLocation;	
	Context context;
	LocationManager locationManager;
	LocationListener gpsListener;
	LocationListener networkListener;
	LocationListener passiveListener;

	public LocationUpdater(Context context) {
		this.context = context;

		locationManager =(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		registerListeners();		
	}

	private void registerListeners() {			
		gpsListener = createListener();
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LocationConstants.MIN_TIME_MS, LocationConstants.MIN_DISTANCE_M, gpsListener);

		networkListener = createListener();		
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LocationConstants.MIN_TIME_MS, LocationConstants.MIN_DISTANCE_M, networkListener);

		passiveListener = createListener();
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, LocationConstants.MIN_TIME_MS, LocationConstants.MIN_DISTANCE_M, passiveListener);
	}

	private LocationListener createListener() {
		return new LocationListener() {			 

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}                   

			@Override
			public void onProviderDisabled(String provider) {

			}            

			@Override
			public void onLocationChanged(Location location) {       
				if (isBetterLocation(location, lastLocation)) {
					lastLocation = location;  					
				} else {
					// isBetterLocation returns false only when lastLocation is non-null, so here
					// the older fix is kept but takes the new fix's time, and its age counts from
					// the latest update.
					lastLocation.setTime(location.getTime());
				}
			}
		};
	}

	public Location getLocation() {
		if (lastLocation == null) {
			// Before any provider reports, the saved position is returned stamped with the current
			// time, so it counts as fresh.
			LatLng savedLatLng = new AppPreferences(context).getLastLocation(context);

			lastLocation = new Location("new ");
			lastLocation.setLatitude(savedLatLng.latitude);
			lastLocation.setLongitude(savedLatLng.longitude);
			lastLocation.setTime(System.currentTimeMillis());
		}

		return lastLocation;
	}

	// A new fix wins unless it is less accurate and too little time has passed for the accuracy gap
	protected boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
		boolean isBetter = true;

		// A new fix that is no more accurate must have elapsed seconds times 6.8 exceed both
		// accuracies. With accuracies of 10 and 20 m, 5000 ms apart gives 34 and the new fix wins,
		// while 2000 ms gives 13.6 and the old fix stays.
		if ((currentBestLocation != null) && !(currentBestLocation.getAccuracy() > newLocation.getAccuracy())) {
			double speedms = 6.8;
			long millis = newLocation.getTime() - currentBestLocation.getTime();
			double distanceBlame = speedms * millis / LocationConstants.MILLIS_PER_SECOND;

			if (!(Math.max(currentBestLocation.getAccuracy(), newLocation.getAccuracy()) < distanceBlame))
				isBetter = false;
		}

		return isBetter;
	}

	public void stop() throws Throwable{		
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(networkListener);	
		locationManager.removeUpdates(passiveListener);

		// The saved position seeds getLocation in the next instance.
		if (lastLocation != null)
			new AppPreferences(context).setLastLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
	}

	@Override
	public void finalize() throws Throwable {	
		super.finalize();
	}

}
