/*
 * Shows a Google map in a nested SupportMapFragment, optionally with a custom tile overlay, a
 * marker for the stored user address and GPX tracks drawn as polylines. onCreate reads the tile
 * provider key and the track color from saved state or arguments. onCreateView resets the bounds
 * state and requests the map asynchronously. onMapReady then sets up the overlay, info windows, UI
 * settings and user marker, and stores the map in googleMap last. Positions passed through
 * extendBounds feed boundsBuilder and boundsPointCount, which zoomToFit and the my-location button
 * use to frame the camera; setShowMyLocation and setCenterOnMarker are read only in onMapReady, so
 * they must be set before the map arrives.
 */
package app.map.sheets

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment


import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.BlendModeColorFilterCompat

import com.mirivia.app720.app.AppActivity
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.lesscouts.janu.R

import app.navigation.SheetNavigator

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

import io.ticofab.androidgpxparser.parser.GPXParser

import io.ticofab.androidgpxparser.parser.domain.TrackPoint

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.UrlTileProvider

import logging.Logger

import java.io.FileInputStream
import java.io.InputStream
import java.net.URL

import maptype.MapTypeFallback

import ui.CameraBounds
import utils.Dimens

import com.afollestad.materialdialogs.MaterialDialog

import app.theme.ThemeColorResolver

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onCreateView delivers the map to
 * onMapReady.
 */
open class MapSheetFragment : Fragment(), OnMapReadyCallback {
    /**
     * Per-marker data read by the info window adapter and the click handler; an empty sheetId
     * makes an info window click do nothing.
     */
    inner class MarkerInfo(val sheetId: String, val address: String?, val categoryId: String)
    /**
     * When true, the user marker is added even if the preferences do not have locationShown set.
     */
    private var showMarkerOverride: Boolean = false
    private var useCloseZoom: Boolean = false
    private var showMyLocation = false
    private var centerOnMarker: Boolean = false
    /**
     * Assigned in onCreate; any access before that throws because the property is lateinit.
     */
    lateinit var activity: AppActivity
    private var rootView: ViewGroup? = null
    /**
     * Accumulates every position passed to extendBounds; boundsPointCount counts those calls so
     * callers build bounds only once more than one point was included.
     */
    var boundsBuilder: LatLngBounds.Builder = LatLngBounds.Builder()
        private set
    var markers: MutableList<Marker> = ArrayList()
        private set
    /**
     * Keyed by the Marker object returned from addMarker, so lookups only succeed for markers
     * registered here.
     */
    var markerInfos: HashMap<Marker, MarkerInfo> = HashMap()
        private set
    private var mapProviderId: String? = null
    var boundsPointCount: Int = 0
        private set
    /**
     * Parsed with Color.parseColor when tracks are drawn; defaults to "#007AFF" when neither saved
     * state nor arguments supply it.
     */
    lateinit var gpxColor: String
    /**
     * Inflated on the first info window request and reused for every later marker.
     */
    private var infoWindowView: ViewGroup? = null
    private var themeColor: Int = 0
    /**
     * Stays null until the end of onMapReady, so setUserVisibleHint and openMapTypeDialog do
     * nothing before the map is ready.
     */
    private var googleMap: GoogleMap? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = (getActivity() as AppActivity)
        // When saved state exists, it is used instead of the arguments, so the value comes from
        // whatever onSaveInstanceState wrote.
        mapProviderId = (savedInstanceState ?: arguments)?.getString(KEY_MAP_PROVIDER_ID)
        themeColor = ThemeColorResolver.primaryColor(activity.getAppPreferences())
        gpxColor = (savedInstanceState ?: arguments)?.getString(KEY_GPX_COLOR) ?: "#007AFF"
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_map_sheets, container, false)
        rootView = view as ViewGroup
        // Start every new view with empty bounds and markers
        boundsBuilder = LatLngBounds.Builder()
        markers = ArrayList()
        boundsPointCount = 0
        // If no child fragment with this id exists, getMapAsync is never called and onMapReady
        // never runs.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map)
        if (null != mapFragment) {
            (mapFragment as SupportMapFragment).getMapAsync(this)
        }
        return rootView
    }

    public override fun onDestroy() {
        // Remove the nested map fragment while the fragment is still attached
        if (null != getActivity()) {
            val mapFragment = childFragmentManager.findFragmentById(R.id.map)
            if (null != mapFragment) {
                childFragmentManager.beginTransaction().remove(mapFragment).commit()
            }
        }
        super.onDestroy()
    }

    fun setShowMyLocation(showMyLocation: Boolean) {
        this.showMyLocation = showMyLocation
    }

    /**
     * Only acts once the map is ready; it turns on the location layer for large screens only,
     * whatever showMyLocation holds.
     */
    override fun setUserVisibleHint(isVisible: Boolean) {
        super.setUserVisibleHint(isVisible)
        val map = googleMap

        if (isVisible && map != null) {
            // Enable the my-location layer once the fragment is visible on a large screen
            if (!map.isMyLocationEnabled()) {
                val large = Dimens.isLargeScreen(activity)
                if (large) {
                    enableMyLocation(map)
                }
            }
        }
    }

    fun setCenterOnMarker(center: Boolean) {
        this.centerOnMarker = center
    }

    fun setUseCloseZoom(closeZoom: Boolean) {
        this.useCloseZoom = closeZoom
    }

    /**
     * Writes the same keys that onCreate reads back, so the provider and track color survive
     * recreation.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val id = mapProviderId

        if (null != id) {
            outState.putString(KEY_MAP_PROVIDER_ID, id)
        }
        outState.putString(KEY_GPX_COLOR, gpxColor)
    }

    public override fun onMapReady(map: GoogleMap) {
        if (null == view?.findViewById<LinearLayout>(R.id.mapTypeSelection)) {
            // The view is already gone
            return
        }
        var tileOverlay: TileOverlay? = null
        var foundProvider: TileSource? = null

        // Linear search by key; an unknown or missing key leaves foundProvider null, and the
        // default map types are used.
        if (null != mapProviderId) {
            for (provider in TileSource.values()) {
                if (provider.key == mapProviderId) {
                    foundProvider = provider
                    break
                }
            }
        }

        if (null != foundProvider) {
            // No base map below the tile overlay
            map.setMapType(GoogleMap.MAP_TYPE_NONE)
            val mapTypeSelection = view?.findViewById<LinearLayout>(R.id.mapTypeSelection)
            mapTypeSelection?.setVisibility(View.GONE)
            // The when covers both enum values, so a matched provider always yields an overlay
            // here.
            tileOverlay = when (foundProvider) {
                TileSource.ignBelgium -> {
                    map.addTileOverlay(TileOverlayOptions().tileProvider(BelgiumTileProvider(foundProvider)))
                }
                TileSource.ignFrance -> {
                    map.addTileOverlay(TileOverlayOptions().tileProvider(FranceTileProvider(foundProvider)))
                }
            }
        }

        // No overlay means the standard map types apply, so the type selector is shown again.
        if (null == tileOverlay) {
            val mapTypeSelection = view?.findViewById<LinearLayout>(R.id.mapTypeSelection)
            mapTypeSelection?.setVisibility(View.VISIBLE)
            // Index 3 of MAP_TYPE_VALUES is the hybrid type.
            if (this is MapTypeFallback) {
                map.setMapType(MAP_TYPE_VALUES[3])
            }
        }
        view?.findViewById<LinearLayout>(R.id.mapTypeSelection)?.setOnClickListener({ v -> openMapTypeDialog(v) })

        // Returning null from getInfoWindow keeps the default window frame and makes the map call
        // getInfoContents for the inner view.
        map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            public override fun getInfoWindow(marker: Marker): View? {
                return null
            }

            public override fun getInfoContents(marker: Marker): View? {
                if (null == infoWindowView) {
                    val inflater = activity.getLayoutInflater()
                    val view = inflater.inflate(R.layout.map_sheet_address_info, null)
                    infoWindowView = view as ViewGroup
                }

                val target = infoWindowView

                if (null != target) {
                    // Setting up the contents
                    val titleText = target.findViewById<TextView>(R.id.textViewTitle)
                    titleText.setText(marker.getTitle())
                    // An empty title hides the title row instead of leaving a blank line.
                    target.findViewById<TextView>(R.id.textViewTitle).setVisibility(if ((marker.getTitle().length > 0))
                        View.VISIBLE
                    else
                        View.GONE)
                    val addressView = target.findViewById<TextView>(R.id.textViewAddress)
                    val info = markerInfos[marker]
                    val address = info?.address
                    addressView.text = (address ?: "")
                    // Markers without a MarkerInfo, or with a null address, get the address row
                    // hidden.
                    addressView.visibility = (if ((address == null)) View.GONE else View.VISIBLE)
                }
                return infoWindowView
            }
        })

        map.setOnInfoWindowClickListener({ marker -> onMarkerInfoClicked(marker) })

        // Google Map settings
        map.getUiSettings().isZoomControlsEnabled = true
        map.setBuildingsEnabled(true)
        map.getUiSettings().isMyLocationButtonEnabled = true
        map.getUiSettings().setRotateGesturesEnabled(true)
        map.getUiSettings().setCompassEnabled(true)

        // Setting user location
        if (showMyLocation) {
            if (Dimens.isLargeScreen(activity)) {
                if (!map.isMyLocationEnabled()) {
                    enableMyLocation(map)
                }
            }
        }
        // Setting user marker
        val prefs = activity.getAppPreferences()
        // The user marker comes from stored preferences, not from the live location.
        if (prefs.locationShown || showMarkerOverride) {
            val lng = prefs.longitude
            val lat = prefs.latitude

            if (null != lng && null != lat) {
                val position = LatLng(lat.toDouble(), lng.toDouble())
                val icon = createMarkerIcon(prefs.primaryColor)
                val options = MarkerOptions().position(position).icon(icon)
                val marker = map.addMarker(options)
                // The title becomes the LatLng string, so the info window shows the coordinates
                // above the address.
                marker.setTitle(position.toString())
                markers.add(marker)
                val box: String = prefs.box
                // For example, street "Rue", number "12", box "3" and city "Town" give "Rue 12, 3,
                // Town"; an empty box gives "Rue 12, Town".
                val boxPart: String = if ((box.length != 0)) (", " + box) else ""
                val address = prefs.street + ' ' + prefs.number + boxPart + ", " + prefs.city
                // The empty sheetId means clicking this marker's info window opens no sheet.
                markerInfos[marker] = MarkerInfo("", address, "")

                // The user marker only counts toward the fitted bounds when centerOnMarker was set
                // beforehand.
                if (centerOnMarker) {
                    extendBounds(position)
                }
            }
        }

        googleMap = map
    }

    /**
     * Preselects the entry matching the current type; any other type, such as MAP_TYPE_NONE,
     * leaves the first entry selected.
     */
    private fun openMapTypeDialog(view: View) {
        val map = googleMap

        if (null != map) {
            val types = arrayOfNulls<CharSequence>(4)
            types[0] = activity.getString(R.string.map_type_normal)
            types[1] = activity.getString(R.string.map_type_terrain)
            types[2] = activity.getString(R.string.map_type_satellite)
            types[3] = activity.getString(R.string.map_type_hybride)
            var selected = 0
            val currentMapType = map.getMapType()

            when (currentMapType) {
                GoogleMap.MAP_TYPE_NORMAL -> selected = 0
                GoogleMap.MAP_TYPE_TERRAIN -> selected = 1
                GoogleMap.MAP_TYPE_SATELLITE -> selected = 2
                GoogleMap.MAP_TYPE_HYBRID -> selected = 3
            }
            // The item order matches MAP_TYPE_VALUES, so the chosen index maps straight to a map
            // type in onMapTypeSelected.
            val builder = MaterialDialog.Builder(activity).title(getString(R.string.select_the_type_of_map)).items(*types).itemsCallbackSingleChoice(selected, { dialog, view, which, text -> onMapTypeSelected(dialog, view, which, text) }).positiveText(requireContext().getString(android.R.string.ok)).negativeText(requireContext().getString(android.R.string.cancel))
            builder.cancelable(true).show()
        }
    }

    /**
     * Returns true so the dialog accepts the choice.
     */
    private fun onMapTypeSelected(dialog: MaterialDialog, view: View?, which: Int, text: CharSequence?): Boolean {
        googleMap?.setMapType(MAP_TYPE_VALUES[which])
        return true
    }

    /**
     * Opens a sheet only for markers whose info carries a non-empty sheetId.
     */
    private fun onMarkerInfoClicked(marker: Marker) {
        val info = markerInfos[marker]
        if (null != info) {
            val sheetId = info.sheetId

            if (sheetId.length > 0) {
                SheetNavigator.openSheet(activity, sheetId, info.categoryId)
            }
        }
    }

    /**
     * Used as the my-location button handler. Returning true consumes the click after moving to
     * the fitted bounds; false lets the map do its default centering. The location is included on
     * every press and stays in the bounds afterwards.
     */
    private fun zoomToCurrentLocation(map: GoogleMap): Boolean {
        val location = activity.mUserLocationViewModel.location.getValue()

        if (null != location) {
            extendBounds(LatLng(location.getLatitude(), location.getLongitude()))
            if (boundsPointCount > 1) {
                val bounds = boundsBuilder.build()
                CameraBounds.moveToBounds(map, activity, bounds)
                return true
            }
        }
        return false
    }

    /**
     * Keeps only the hue of the color, because default markers are tinted by hue alone; "#FF0000"
     * gives hue 0, a red marker.
     */
    protected fun createMarkerIcon(color: String): BitmapDescriptor {
        val hsv = FloatArray(3)
        Color.colorToHSV(Color.parseColor(color), hsv)
        return BitmapDescriptorFactory.defaultMarker(hsv.get(0))
    }

    /**
     * More than one bounds point animates to the bounds. Otherwise the camera centers on the
     * marker only when exactly one exists, at zoom 12 with useCloseZoom or 10 without. In every
     * other case nothing moves.
     */
    fun zoomToFit(map: GoogleMap) {
        if (boundsPointCount > 1) {
            val bounds = boundsBuilder.build()
            CameraBounds.animateToBounds(map, activity, bounds)
        } else if (markers.size == 1) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(markers.get(0).getPosition()).zoom(if (useCloseZoom) 12f else 10f).build()))
        }
    }

    /**
     * The caller must have location permission granted, since setMyLocationEnabled throws a
     * SecurityException without it.
     */
    @SuppressLint("MissingPermission")
    fun enableMyLocation(map: GoogleMap) {
        map.setMyLocationEnabled(true)
        map.setOnMyLocationButtonClickListener({ zoomToCurrentLocation(map) })
    }

    /**
     * Every call counts, including duplicates: two equal positions give a count of 2 and bounds of
     * zero size.
     */
    fun extendBounds(position: LatLng) {
        boundsBuilder.include(position)
        boundsPointCount++
    }

    /**
     * gpxColor is parsed before the try block, so an unparseable color throws to the caller
     * instead of being logged.
     */
    fun loadGpxTrack(map: GoogleMap, filePath: String) {
        val parser = GPXParser()
        val color = Color.parseColor(gpxColor)

        try {
            val input: InputStream = FileInputStream(filePath)
            // use closes the stream even when parsing fails. Any exception from opening, parsing
            // or drawing is logged under the "GPX" tag, and tracks drawn before the failure stay
            // on the map.
            val gpx = input.use { parser.parse(it) }

            if (null != gpx) {
                val tracks = gpx.tracks
                if (null != tracks) {
                    // Each segment of each track becomes its own polyline.
                    for (track in tracks) {
                        val trackSegments = track.trackSegments
                        if (null != trackSegments) {
                            for (segment in trackSegments) {
                                val waypoints = segment.trackPoints
                                if (null != waypoints) {
                                    drawTrack(map, waypoints, color)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.tag("GPX").error(e.localizedMessage ?: e.message ?: "error")
        }

    }

    fun drawTrack(map: GoogleMap, waypoints: List<*>, color: Int) {
        // Each waypoint must be a TrackPoint with both coordinates set. Otherwise the cast or !!
        // throws out to loadGpxTrack's catch.
        val points = ArrayList<TrackPoint>(waypoints.size)
        for (waypoint in waypoints) {
            points.add(waypoint as TrackPoint)
        }
        val options = PolylineOptions()

        // Every track point extends the bounds, so a track of N points raises boundsPointCount by
        // N.
        for (point in points) {
            val pos = LatLng(point.latitude!!, point.longitude!!)
            options.add(pos)
            extendBounds(pos)
        }
        options.color(color)
        options.width(10f)
        // The high z-index draws the track above overlays left at the default z-index.
        map.addPolyline(options).setZIndex(1000f)
    }

    public override fun onStart() {
        super.onStart()
        // Lets the screen rotate to any sensor orientation while this fragment is started; nothing
        // here restores the previous setting.
        getActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.findViewById<ImageView>(R.id.tintedIcon)).drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(activity, R.color.beauty_gray), BlendModeCompat.SRC_ATOP)
    }

    /**
     * key is matched against mapProviderId; minZoom and maxZoom bound the zoom levels for which
     * tiles are requested.
     */
    enum class TileSource(
            val key: String, private val minZoom: Int, private val maxZoom: Int) {
        ignBelgium("ign_be", 0, 16) {
            override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
                // The path places zoom, then y as the row, then x as the column.
                return URL("https://cartoweb.wmts.ngi.be/1.0.0/topo/default/3857/" + zoom + "/" + y + "/" + x + ".png")
            }
        },
        ignFrance("ign_fr", 0, 17) {
            override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
                return URL("https://wxs.ign.fr/pratique/geoportail/wmts?SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&LAYER=GEOGRAPHICALGRIDSYSTEMS.PLANIGNV2&FORMAT=image/png&TILEMATRIXSET=PM&TILEMATRIX=" + zoom + "&TILEROW=" + y + "&TILECOL=" + x)
            }
        };

        /**
         * Both ends are inclusive: for ignBelgium, zoom 16 is served and zoom 17 is not.
         */
        fun supportsZoom(zoom: Int): Boolean {
            return zoom >= minZoom && zoom <= maxZoom
        }

        abstract fun getTileUrl(x: Int, y: Int, zoom: Int): URL
    }

    /**
     * Tiles are 256 by 256 pixels; returning null for an unsupported zoom means no tile is fetched
     * for that position.
     */
    private class BelgiumTileProvider(private val tileSource: TileSource) : UrlTileProvider(256, 256) {
        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
            return if (tileSource.supportsZoom(zoom))
                tileSource.getTileUrl(x, y, zoom)
            else
                null
        }
    }

    /**
     * Behaves the same as BelgiumTileProvider and only delegates to the given source.
     */
    private class FranceTileProvider(private val tileSource: TileSource) : UrlTileProvider(256, 256) {
        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {

            return if (tileSource.supportsZoom(zoom))
                tileSource.getTileUrl(x, y, zoom)
            else
                null
        }
    }

    companion object {
        /**
         * Both keys are used for the arguments bundle and the saved state alike; the getters below
         * let callers build matching arguments.
         */
        private val KEY_MAP_PROVIDER_ID = "mapProviderId"
        private val KEY_GPX_COLOR = "gpxColor"
        // Map types for the dialog entries: normal, terrain, satellite, hybrid
        private val MAP_TYPE_VALUES = intArrayOf(GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID)

        fun getMapProviderKey(): String {
            return KEY_MAP_PROVIDER_ID
        }

        fun getGpxColorKey(): String {
            return KEY_GPX_COLOR
        }
    }
}
