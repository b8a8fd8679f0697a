/*
 * Inside one Realm session that is opened and closed around the loop, reads every stored sheet and
 * turns each place with coordinates into an enter-only, never-expiring circle. All of them go to
 * the geofencing client in a single request, and transitions come back as a broadcast of this
 * package's geofence action.
 */
package geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.base.PreferenceManager
import app.commerce.helpers.RealmHelper
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import utils.ActivityUtils

/**
 * Registers a geofence around every stored sheet place that has a position. Without the location
 * permission nothing is registered and the missing permission is remembered.
 */
object GeofenceRegistrar {
    private const val ACTION_GEOFENCE = "com.lesscouts.janu.GEOFENCE"
    private const val RADIUS_METERS = 100f

    fun registerGeofences(context: Context, geofencingClient: GeofencingClient, preferenceManager: PreferenceManager) {
        if (!ActivityUtils.hasLocationPermission(context)) {
            preferenceManager.locationPermissionMissing = true
            return
        }
        val geofences = ArrayList<Geofence>()
        RealmHelper.startAndCloseRealmInstance { dao ->
            for (sheet in dao.sheetDao().query().findAll()) {
                // Request ids join the sheet id and the place's index: a sheet whose first two
                // places have coordinates yields "id-0" and "id-1". A place without coordinates is
                // skipped but still uses up its index.
                sheet.places.forEachIndexed { index, place ->
                    val coordinates = place.coordinates ?: return@forEachIndexed
                    geofences.add(
                        Geofence.Builder()
                            .setRequestId("${sheet.id}-$index")
                            .setCircularRegion(coordinates.latitude, coordinates.longitude, RADIUS_METERS)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                            .build()
                    )
                }
            }
        }
        if (geofences.isEmpty()) return
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent for
        // this action.
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_GEOFENCE).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // INITIAL_TRIGGER_ENTER makes a geofence the device is already inside fire right after
        // registration, not only on a later entry.
        geofencingClient.addGeofences(
            GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build(),
            pendingIntent
        )
    }
}
