/*
 * Adds location handling to BaseActivity. Before super.onCreate it gets a UserLocationViewModel
 * and registers a UserLocationLifecycleObserver on the lifecycle. After creation it posts a
 * location-permission check to the main thread. Permission results are passed on to the same
 * observer.
 */
package app.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import location.UserLocationViewModel
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.features.userlocation.UserLocationLifecycleObserver
import utils.ActivityUtils
import utils.Dimens

abstract class UserLocationActivity : BaseActivity() {
    companion object {
        val locationPermissionRequestCode = 124
    }
    /**
     * Created in onCreate. onRequestPermissionsResult relies on it being set by then.
     */
    private lateinit var mUserLocationLifecycleObserver: UserLocationLifecycleObserver


    lateinit var mUserLocationViewModel: UserLocationViewModel





    override fun onCreate(savedInstanceState: Bundle?) {

        mUserLocationViewModel =  ViewModelProvider(this).get(UserLocationViewModel::class.java)
        mUserLocationLifecycleObserver = UserLocationLifecycleObserver(this)

        lifecycle.addObserver(mUserLocationLifecycleObserver)

        super.onCreate(savedInstanceState)

        // Posting defers the check until after onCreate and the rest of the current main-thread
        // work have finished.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            refreshLocationState(this)
        }

    }
    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * If permission is missing, it requests it. If permission is granted, it starts location
     * updates, but only for an AppActivity.
     */
    private fun refreshLocationState(activity: UserLocationActivity) {
        if(!ActivityUtils.hasLocationPermission(activity)){
            if("blueprint" == "papyrus"){
                if(activity is AppActivity){
                    ActivityUtils.requestLocationPermission(activity)
                }
            }else{
                ActivityUtils.requestLocationPermission(activity)
            }
        }else if(activity is AppActivity){
            ActivityUtils.startLocationUpdates(activity)
        }

    }


    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The observer gets the result after the default handling in super.
        mUserLocationLifecycleObserver.onRequestPermissionsResult(requestCode, permissions, grantResults)


    }
}
