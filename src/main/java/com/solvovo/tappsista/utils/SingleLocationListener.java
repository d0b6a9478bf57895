/*
 * Takes the first location fix, stores it in latLng and loads the country configuration for that
 * point. The next update after that unregisters this listener. The caller has to register it with
 * a LocationManager for any of this to happen.
 */
package com.solvovo.tappsista.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;

public class SingleLocationListener implements LocationListener {
    private AppPreferences appPreferences;
    private Context context;
    /**
     * (0,0) marks "no fix yet"; the field is public so callers can read the stored fix.
     */
    public LatLng latLng = new LatLng(0, 0);

    public SingleLocationListener(AppPreferences appPreferences, Context context) {
        this.appPreferences = appPreferences;
        this.context = context;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A latitude of exactly 0 counts as no fix, so a fix on the equator takes this branch
        // again on every update.
        if (latLng.latitude == 0) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());

            TappsistaApplication.getRegion(context.getApplicationContext()).loadCountryConfig(context, appPreferences, latLng);
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Removal happens on the second callback rather than the first, so one extra update is
            // always delivered.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
