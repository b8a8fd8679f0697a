// Stand-in for Google Play services maps (com.google.android.gms.maps.model.UrlTileProvider), a map renderer
// that does not run on the JVM: a tile source that names each tile by URL.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Null when there is no tile at that place and zoom. */
    public abstract URL getTileUrl(int x, int y, int zoom);
}
