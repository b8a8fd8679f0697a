/*
 * updateLocation runs on ON_START and from onRequestPermissionsResult, which the activity must
 * call itself because it is not a lifecycle event. It does nothing without the location permission
 * and otherwise asks the fused location provider for the last known location. Only a non-null
 * result is written to the activity's view model LiveData.
 */
package com.mirivia.app720.features.userlocation

import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.base.UserLocationActivity
import com.google.android.gms.location.LocationServices
import utils.ActivityUtils

/**
 * Gives the activity's UserLocationViewModel the last known location when the activity starts,
 * and again once the location permission is granted.
 */
class UserLocationLifecycleObserver(private val activity: UserLocationActivity) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        updateLocation()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first grant result is checked, and only for the activity's location request
        // code.
        if (requestCode == UserLocationActivity.locationPermissionRequestCode &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateLocation()
        }
    }

    private fun updateLocation() {
        if (!ActivityUtils.hasLocationPermission(activity)) return
        // The success listener runs on the main thread, so the LiveData value can be set directly;
        // lastLocation is null when no fix is known, and the view model then keeps its previous
        // value.
        LocationServices.getFusedLocationProviderClient(activity).lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                activity.mUserLocationViewModel.location.value = location
            }
        }
    }
}
