// Stand-in for Google Play services' fused-location LocationListener under its obfuscated name: a(Location) = onLocationChanged.
package com.google.android.gms.location;

import android.location.Location;

public interface l {
    void a(Location location);
}
