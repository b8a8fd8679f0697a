package app.model

import app.geo.Coordinates
import io.realm.RealmObject

/** A sheet's place; latitude and longitude are null when the place has no position. */
open class PlaceGeo(
    var title: String = "",
    var address: String = "",
    var latitude: Double? = null,
    var longitude: Double? = null
) : RealmObject() {
    val coordinates: Coordinates?
        get() {
            val lat = latitude ?: return null
            val lng = longitude ?: return null
            return Coordinates(lat, lng)
        }
}
