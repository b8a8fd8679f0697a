// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor), a map renderer
// that does not run on the JVM: a marker image, kept as a hue for the default pin or as a
// bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final float hue;
    final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }
}
