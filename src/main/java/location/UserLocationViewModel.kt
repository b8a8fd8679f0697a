package location

import android.location.Location
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The user's last known location, null until one is known. */
class UserLocationViewModel : ViewModel() {
    val location = MutableLiveData<Location?>()
}
