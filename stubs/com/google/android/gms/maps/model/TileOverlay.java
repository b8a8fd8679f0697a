// Stand-in for Google Play services maps (com.google.android.gms.maps.model.TileOverlay), a map renderer
// that does not run on the JVM: a layer of tiles over the map.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.getTileProvider();
    }
}
