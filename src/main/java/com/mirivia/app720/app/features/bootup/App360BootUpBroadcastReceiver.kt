/*
 * Restores app state after the device boots. It marks the boot as completed in preferences and
 * re-registers geofences with a Play services geofencing client. It then refreshes favorite
 * notifications inside a Realm instance that RealmHelper opens and closes around the callback.
 */
package com.mirivia.app720.app.features.bootup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mirivia.app720.MyApplication
import com.google.android.gms.location.LocationServices
import geofence.GeofenceRegistrar
import app.commerce.helpers.FavoriteNotificationHelper
import app.commerce.helpers.RealmHelper

class App360BootUpBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Accepts the standard boot action and the QUICKBOOT_POWERON action that some devices
        // send; a null intent or any other action is ignored.
        if (intent != null && (intent.action == bootCompletedAction || intent.action == quickBootPowerOnAction)) {
            // All the work needs the preference manager held by MyApplication, so nothing runs
            // under any other application class.
            if (context.applicationContext is MyApplication) {
                val preferenceManager = (context.applicationContext as MyApplication).myPreferenceManager
                preferenceManager.setBootCompleted(true)

                val geofencingClient = LocationServices.getGeofencingClient(context.applicationContext)
                GeofenceRegistrar.registerGeofences(
                    context.applicationContext,
                    geofencingClient,
                    preferenceManager
                )

                RealmHelper.startAndCloseRealmInstance { dao ->
                    FavoriteNotificationHelper.refreshFavoriteNotifications(
                        context.applicationContext,
                        dao
                    )
                }
            }
        }
    }

    companion object {
        private val quickBootPowerOnAction = "android.intent.action.QUICKBOOT_POWERON"
        private val bootCompletedAction = Intent.ACTION_BOOT_COMPLETED
    }
}
