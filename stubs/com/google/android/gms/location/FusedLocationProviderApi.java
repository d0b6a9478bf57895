// Stand-in for Google Play services' FusedLocationProviderApi: hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registered = new IdentityHashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Returns nothing here; the Play services interface returns a PendingResult for the request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        request(client, request, listener);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remove(client, listener);
    }

    /**
     * Fixes reach the listener on the calling thread's looper (the main one when it has none); a
     * high-accuracy request listens to GPS, any other to the network provider. The updates stop
     * when the listener is removed or the client disconnects.
     */
    private void request(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        remove(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        // Only one platform provider is used, picked by priority; the fused provider blends GPS,
        // Wi-Fi and cell signals and treats the interval and fastest interval apart.
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        synchronized (registered) {
            registered.put(listener, forward);
        }
        manager(client).requestLocationUpdates(provider, request.minTime(), 0f, forward, looper);
        client.onDisconnect(new Runnable() {
            @Override
            public void run() {
                remove(client, listener);
            }
        });
    }

    private void remove(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward;
        synchronized (registered) {
            forward = registered.remove(listener);
        }
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
    }
}
