package utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.gms.location.LocationServices
import timber.log.Timber

/** Stores the device's last known location under "last_location" (latitude, longitude). */
fun saveLastLocation(context: Context) {
    LocationServices.getFusedLocationProviderClient(context).lastLocation.addOnSuccessListener { location ->
        if (location != null) {
            context.getSharedPreferences("last_location", Context.MODE_PRIVATE).edit()
                .putFloat("latitude", location.latitude.toFloat())
                .putFloat("longitude", location.longitude.toFloat())
                .apply()
        }
    }
}

/** Shows the count on the badge, hidden at 0. */
fun setBadgeCount(badge: TextView, count: Int) {
    badge.text = count.toString()
    badge.visibility = if (count > 0) View.VISIBLE else View.GONE
}

/** Runs the block and only logs what it throws. */
fun runIgnoringErrors(activity: Activity, block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        Timber.w(e, "Ignored in %s", activity.javaClass.simpleName)
    }
}
