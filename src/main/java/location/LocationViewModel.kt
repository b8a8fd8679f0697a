package location

import androidx.lifecycle.ViewModel
import com.mirivia.app720.app.AppActivity
import utils.ActivityUtils

/** Starts the location updates of the main screen once the permission is granted. */
class LocationViewModel(private val activity: AppActivity) : ViewModel() {
    fun updateLocation() {
        ActivityUtils.startLocationUpdates(activity)
    }
}
