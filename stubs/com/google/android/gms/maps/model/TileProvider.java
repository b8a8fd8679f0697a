// Stand-in for Google Play services maps (com.google.android.gms.maps.model.TileProvider), a map renderer
// that does not run on the JVM: a source of map tiles. Nothing draws tiles here, so
// nothing asks it for one.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
