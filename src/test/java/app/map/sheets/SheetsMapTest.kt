/*
 * Robolectric tests for the sheet map screen: its place markers, the GPX polyline and its colour,
 * the map-type dialog, the info-window path back to a sheet, and the tile overlay chosen by a
 * sheet setting. Each test launches the app against the backend started in setUp, then opens the
 * map through SheetNavigator. openMap waits until the fragment exists and its map is set, so the
 * assertions that follow run against a ready GoogleMap. Polylines, tile overlays and the
 * info-window listener are read from the GoogleMap's fields by reflection. tearDown lets pending
 * work settle before the next test.
 */
package app.map.sheets

import android.app.AlertDialog

import android.view.View
import android.widget.RadioButton

import app.navigation.SheetNavigator
import app.sheets.SheetFragment
import cart.ShopScreens
import cart.ShopScreens.find
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Polyline
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp

@RunWith(RobolectricTestRunner::class)
class SheetsMapTest {
    @Before
    fun setUp() {
        ShopScreens.withPicasso()
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    /**
     * Looks the field up on the given class rather than on owner's runtime class, so a private
     * field declared on a superclass (googleMap on MapSheetFragment) is found when owner is a
     * subclass; getDeclaredField throws when the name does not exist there.
     */
    private fun field(owner: Any, clazz: Class<*>, name: String): Any? =
        clazz.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun openMap(activity: AppActivity, sheetId: String, categoryId: String): Pair<SheetsMapFragment, GoogleMap> {
        SheetNavigator.openMap(activity, sheetId, categoryId)
        var map: GoogleMap? = null
        var fragment: SheetsMapFragment? = null
        // Both the fragment and its map are read again on each pass, because the fragment can be
        // attached before its map has been assigned.
        TestApp.idleUntil {
            fragment = find(activity)
            map = fragment?.let { field(it, MapSheetFragment::class.java, "googleMap") as GoogleMap? }
            map != null
        }
        return fragment!! to map!!
    }

    /** Issue 13, job 2: markers of the sheet's places, the map types, a marker's sheet, the GPX track. */
    @Test
    fun placesTypesInfoWindowAndGpxTrack() {
        val activity = TestApp.launch()
        val (fragment, map) = openMap(activity, "404", "4")
        // Only markers whose info points to sheet 404 are counted, so markers tied to other data
        // do not change the expected count of three.
        val placeMarkers = fragment.markers.filter { fragment.markerInfos[it]?.sheetId == "404" }
        assertEquals(3, placeMarkers.size)

        // The track arrives asynchronously, so the test waits for exactly one polyline before
        // indexing the list at 0.
        TestApp.idleUntil { (field(map, GoogleMap::class.java, "polylines") as List<*>).size == 1 }
        val track = (field(map, GoogleMap::class.java, "polylines") as List<*>)[0] as Polyline
        assertTrue(track.points.size > 1)
        assertEquals("#D32F2F", fragment.gpxColor)

        // Each pass opens the type dialog, clicks the radio at position index, confirms and
        // expects that type on the map; for example the second radio (index 1) must set mapType 3.
        for ((index, type) in listOf(1, 3, 2, 4).withIndex()) {
            fragment.requireView().findViewById<View>(R.id.mapTypeSelection).performClick()
            val dialog = ShopScreens.dialog()
            // Radios are collected from the whole dialog tree because they sit inside nested
            // layouts; their order must match the type list above.
            radios(dialog.window!!.decorView as android.view.ViewGroup)[index].performClick()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(type, map.mapType)
        }

        // Calling the listener stored on the map acts as a tap on the marker's info window, which
        // is expected to open that marker's SheetFragment.
        val listener = field(map, GoogleMap::class.java, "onInfoWindowClickListener") as GoogleMap.OnInfoWindowClickListener
        listener.onInfoWindowClick(placeMarkers[0])
        TestApp.idleUntil { find<SheetFragment>(activity) != null }
    }

    /** Issue 13, job 2: an IGN tile source when the arguments ask for it. */
    @Test
    fun ignTileSourceWhenAsked() {
        val activity = TestApp.launch()
        // The provider is written before the map opens, so the fragment reads it when it is
        // created.
        activity.dao.realm.executeTransaction { app.dao.AppDao(it).sheetDao().findById("404")!!.buttonMapProvider = "ign_be" }
        val (fragment, map) = openMap(activity, "404", "4")
        assertEquals(1, (field(map, GoogleMap::class.java, "tileOverlays") as List<*>).size)
        assertEquals(0, map.mapType)
        // With the tile overlay in use, the map type stays 0 and the type selector is hidden.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.mapTypeSelection).visibility)
    }

    /**
     * Depth-first walk that keeps child order, so the returned list indexes radios in the order
     * they appear on screen.
     */
    private fun radios(group: android.view.ViewGroup): List<RadioButton> =
        (0 until group.childCount).map { group.getChildAt(it) }.flatMap {
            when (it) {
                is RadioButton -> listOf(it)
                is android.view.ViewGroup -> radios(it)
                else -> emptyList()
            }
        }
}
