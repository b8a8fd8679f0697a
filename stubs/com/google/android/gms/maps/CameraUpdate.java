// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate), a map renderer
// that does not run on the JVM: a camera move, worked out against the map's current camera and
// size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
