// Stand-in for Google Play services maps (com.google.android.gms.maps.OnMapReadyCallback), a map
// renderer that does not run on the JVM: told when a GoogleMap is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
