// Stand-in for Google Play services location (com.google.android.gms.location.LocationCallback), a
// device service: told of new locations.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
