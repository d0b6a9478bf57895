/*
 * Supplies the device location. It prefers the Play Services fused provider and switches to a
 * LocationUpdater fallback when Play Services is unavailable, its client is not connected, or the
 * connection fails with no resolution. The constructor builds and connects the GoogleApiClient at
 * once. onConnected registers for high-accuracy updates, and stop() unregisters them, disconnects
 * and stops any fallback. Each getLocation call also sets the GPS indicator colour from the
 * previous fix.
 */
package com.solvovo.tappsista.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.solvovo.tappsista.activities.CarreraActivity;
import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.utils.TappsistaApplication;

public class GpsLocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	Context context;
	Location lastLocation;
	/**
	 * Created by startFallback and then kept; from then on getLocation reads from it whenever the
	 * fused client is not ready.
	 */
	public LocationUpdater fallback;	
	public boolean usingFallback = false;

	public GpsLocationProvider(Context context) {
		this.context = context;

		locationRequest = LocationRequest.create();
		locationRequest.setInterval(LocationConstants.LOCATION_REQUEST_INTERVAL_MS);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setFastestInterval(LocationConstants.LOCATION_FASTEST_INTERVAL_MS);

		apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		apiClient.connect();
	}

	public boolean isPlayServicesAvailable() {
		return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
	}

	public Location getLocation() {
		updateGpsColor();

		Location location = null;

		// Play Services answers only while its client is connected; otherwise the fallback does.
		if (isPlayServicesAvailable() && apiClient.isConnected()) {
			location = LocationServices.FusedLocationApi.getLastLocation(apiClient);

			// The fused provider's cached fix is restamped with the current time, so the staleness
			// check always treats a fused answer as fresh.
			if (location != null)
				location.setTime(System.currentTimeMillis());
		} else {
			startFallback();
			location = fallback.getLocation();
		}

		// Stored even when null; the indicator then keeps its colour until a non-null fix comes.
		lastLocation = location;

		return location;
	}

	private void startFallback() {
		// Only the first call creates the updater, so its listeners are registered once.
		if (fallback == null) {
			fallback = new LocationUpdater(context);
			usingFallback = true;	
		}
	}

	// Colours the GPS indicator green while the last fix is recent, dark red once it is stale
	private void updateGpsColor() {
		Activity activity =  TappsistaApplication.getCurrentActivity();

		// Other activities are left alone, and the colour change is posted because views may only
		// be changed on the UI thread.
		if (activity instanceof MainActivity || activity instanceof CarreraActivity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView gps = (TextView)activity.findViewById(R.id.gps);
					if (lastLocation != null) {
						long milis = System.currentTimeMillis() - lastLocation.getTime();

						// With STALE_LOCATION_SECONDS at 180, a fix 179 s old shows green and one
						// 180 s old shows dark red.
						if (milis < LocationConstants.STALE_LOCATION_SECONDS * LocationConstants.MILLIS_PER_SECOND) {
							gps.setTextColor(activity.getResources().getColor(R.color.green));
						} else {
							gps.setTextColor(activity.getResources().getColor(R.color.darkRed));
						}
					}
				}
			});
		}

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (isPlayServicesAvailable())
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

		usingFallback = true;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {		 
		Activity activity = TappsistaApplication.getCurrentActivity();

		// A resolvable failure starts the Play Services resolution on the current activity, whose
		// result returns under RESOLUTION_REQUEST_CODE; only an unresolvable failure starts the
		// fallback.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, LocationConstants.RESOLUTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			startFallback();
		}
	}

	/**
	 * Pushed fixes are ignored; getLocation pulls the fused provider's last fix instead.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	/**
	 * Updates are removed only while connected, since the fused API needs a connected client for
	 * that.
	 */
	public void stop() throws Throwable {
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		}

		apiClient.disconnect();			

		if (fallback != null)
			fallback.stop();
	}

	@Override
	public void finalize() throws Throwable {	
		super.finalize();
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

}
