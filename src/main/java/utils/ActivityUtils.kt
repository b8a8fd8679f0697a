/*
 * Holds stateless activity helpers for location and storage permissions, the soft keyboard,
 * location updates and showing fragments. The location updates feed saveLastLocation, which stores
 * the last known position in shared preferences.
 */
package utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.base.UserLocationActivity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import timber.log.Timber

object ActivityUtils {

    /**
     * Either fine or coarse permission is enough.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun hideKeyboard(activity: Activity) {
        // When nothing has focus, a fresh unattached View stands in as the token source.
        val view = activity.currentFocus ?: View(activity)
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun onActivityStart(activity: Activity) {
        Timber.d("Started %s", activity.javaClass.simpleName)
    }

    fun requestLocationPermission(activity: Activity) {
        // Asks for both location permissions at once. The result comes to the activity's
        // onRequestPermissionsResult with UserLocationActivity's request code.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            UserLocationActivity.locationPermissionRequestCode
        )
    }

    fun startLocationUpdates(activity: Activity) {
        // Each update calls saveLastLocation, which re-reads the provider's last location instead
        // of using the result. Callbacks run on the main looper, and without location permission
        // the request throws SecurityException.
        LocationServices.getFusedLocationProviderClient(activity).requestLocationUpdates(
            LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
            object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    saveLastLocation(activity)
                }
            },
            Looper.getMainLooper()
        )
    }

    fun requestStoragePermission(fragment: Fragment, requestCode: Int) {
        // The result is delivered to this fragment's onRequestPermissionsResult with the given
        // request code.
        fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
    }

    fun showFragment(fragmentManager: FragmentManager, tag: String, addToBackStack: Boolean, allowStateLoss: Boolean) {
        // Only an already added fragment with this tag is shown. Without one, nothing happens.
        val fragment = fragmentManager.findFragmentByTag(tag) ?: return
        val transaction = fragmentManager.beginTransaction().show(fragment)
        if (addToBackStack) transaction.addToBackStack(tag)
        // Allowing state loss lets the commit happen after the state was saved, and the change may
        // then be lost on restore.
        if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
    }
}
