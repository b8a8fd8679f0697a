/*
 * Shows sheet places as markers on a map. onCreate resolves the sheet and category from the
 * arguments and fills in any missing map-provider and GPX-colour arguments, so the base fragment
 * receives them. onMapReady adds one pin per place with coordinates and records its MarkerInfo. It
 * zooms to fit the pins. If the category has a GPX url, it downloads the track to the cache, draws
 * it, and zooms again.
 */
package app.map.sheets

import android.os.Bundle
import com.github.kittinunf.fuel.Fuel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.mirivia.app720.app.AppActivity
import java.io.File

/**
 * The map of a sheet's places, or of every sheet of a category when no sheet is given. The
 * category's GPX track, when it has one, is drawn in its colour.
 */
class SheetsMapFragment : MapSheetFragment() {
    private var sheetId: String? = null
    private var categoryId: String? = null

    /**
     * Values already in the arguments win. Otherwise the sheet's button setting beats the
     * category's, and an empty string counts as unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val args = requireArguments()
        sheetId = args.getString(KEY_SHEET_ID)
        val dao = (requireActivity() as AppActivity).dao
        val sheet = sheetId?.let { dao.sheetDao().findById(it) }
        // Without an explicit category, the sheet's own category is used.
        categoryId = args.getString(KEY_CATEGORY_ID) ?: sheet?.categoryId
        val category = categoryId?.let { dao.categoryDao().findById(it) }
        if (!args.containsKey(MapSheetFragment.getMapProviderKey())) {
            (sheet?.buttonMapProvider?.takeIf { it.isNotEmpty() } ?: category?.mapProvider?.takeIf { it.isNotEmpty() })
                ?.let { args.putString(MapSheetFragment.getMapProviderKey(), it) }
        }
        if (!args.containsKey(MapSheetFragment.getGpxColorKey())) {
            (sheet?.buttonGpxColor?.takeIf { it.isNotEmpty() } ?: category?.gpxColor?.takeIf { it.isNotEmpty() })
                ?.let { args.putString(MapSheetFragment.getGpxColorKey(), it) }
        }
        // The arguments are completed before super.onCreate runs.
        super.onCreate(savedInstanceState)
    }

    override fun onMapReady(map: GoogleMap) {
        super.onMapReady(map)
        // The map may become ready after the view is gone.
        if (view == null) return
        val dao = activity.dao
        // A given sheet id never falls back to the category: an unknown id yields an empty list,
        // not null.
        val sheets = sheetId?.let { listOfNotNull(dao.sheetDao().findById(it)) }
            ?: categoryId?.let { dao.sheetDao().query().equalTo("categoryId", it).findAll().toList() }
            ?: emptyList()
        val defaultColor = activity.getAppPreferences().primaryColor
        for (sheet in sheets) {
            // An empty or missing pin colour uses the app's primary colour; one icon is shared by
            // all places of a sheet.
            val icon = createMarkerIcon(sheet.mapPinColor?.takeIf { it.isNotEmpty() } ?: defaultColor)
            for (place in sheet.places) {
                // Places without coordinates get no marker and do not widen the bounds.
                val coordinates = place.coordinates ?: continue
                val position = LatLng(coordinates.latitude, coordinates.longitude)
                val marker = map.addMarker(MarkerOptions().position(position).icon(icon).title(place.title.ifEmpty { sheet.title }))
                markers.add(marker)
                // An empty address is stored as null; the fragment's category wins over the
                // sheet's.
                markerInfos[marker] = MarkerInfo(sheet.id, place.address.takeIf { it.isNotEmpty() }, categoryId ?: sheet.categoryId)
                extendBounds(position)
            }
        }
        zoomToFit(map)
        val gpxUrl = categoryId?.let { dao.categoryDao().findById(it) }?.gpxUrl.orEmpty()
        if (gpxUrl.isNotEmpty()) {
            // One cache file per category, overwritten on each download.
            val file = File(activity.cacheDir, "track-$categoryId.gpx")
            Fuel.get(gpxUrl).response { _, _, result ->
                val bytes = result.component1()
                // Writes only on a successful download while the view still exists, then zooms
                // again so the track fits too.
                if (bytes != null && view != null) {
                    file.writeBytes(bytes)
                    loadGpxTrack(map, file.path)
                    zoomToFit(map)
                }
            }
        }
    }

    companion object {
        private const val KEY_SHEET_ID = "sheetId"
        private const val KEY_CATEGORY_ID = "categoryId"

        /**
         * Either id may be null; with both null the map shows no pins.
         */
        fun newInstance(sheetId: String?, categoryId: String?): SheetsMapFragment =
            SheetsMapFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_SHEET_ID, sheetId)
                    putString(KEY_CATEGORY_ID, categoryId)
                }
            }
    }
}
