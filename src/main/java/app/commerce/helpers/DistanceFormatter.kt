/*
 * Measures the straight-line distance between two coordinates with the platform's Location helper
 * and turns it into a short localized string: metres below 1000, kilometres from 1000 up.
 */
package app.commerce.helpers

import android.content.Context
import android.location.Location
import com.lesscouts.janu.R

object DistanceFormatter {

    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        // Truncates toward zero, so 999.9 m becomes 999 and is still shown in metres.
        return results[0].toInt()
    }

    fun formatDistance(context: Context, lat1: Double, lon1: Double, lat2: Double, lon2: Double): String {
        val distance = distanceMeters(lat1, lon1, lat2, lon2)
        return if (distance >= 1000) {
            context.getString(
                R.string.distance_kilometer_short,
                PriceFormatter.formatNumber(distance / 1000.0, 0, 1)
            )
        } else {
            context.getString(R.string.distance_meter_short, distance.toString())
        }
    }
}
