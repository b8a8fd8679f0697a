package app.util

import app.model.PlaceGeo
import com.google.android.gms.maps.model.LatLng

/** A place's position on the map, or null when it has no valid coordinates. */
object PlaceGeoMapper {
    fun toLatLng(place: PlaceGeo): LatLng? =
        place.coordinates?.let { LatLng(it.latitude, it.longitude) }
}
