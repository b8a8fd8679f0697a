/*
 * Both moves use the same padding. moveToBounds jumps at once and animateToBounds animates.
 */
package ui

import android.content.Context
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import utils.Dimens

/** Fits a map's camera to bounds, with a 40 dp margin. */
object CameraBounds {
    /**
     * The 40 dp are converted and truncated to pixels, so at density 2.0 the padding is 80 px.
     * With this overload, the map must already be laid out.
     */
    private fun padding(context: Context) = Dimens.dpToPx(context, 40f).toInt()

    fun moveToBounds(map: GoogleMap, context: Context, bounds: LatLngBounds) {
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding(context)))
    }

    fun animateToBounds(map: GoogleMap, context: Context, bounds: LatLngBounds) {
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding(context)))
    }
}
