/*
 * Plain unit tests for the list extensions sortBySearchMode, filterByCategory and
 * filterOccurrences, run on Sheet objects built in memory with no backend. The first test checks
 * ordering by search mode and by a category's sort key around a fixed location; the second checks
 * how time sort keys turn a scheduled sheet into one entry per kept occurrence.
 */
package app.search

import android.location.Location
import app.model.Category
import app.model.Occurrence
import app.model.PlaceAttribute
import app.model.PlaceGeo
import app.model.SearchSettings.SearchMode
import app.model.Sheet
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ItemFiltersTest {

    /**
     * Builds a sheet with one place and a rank attribute; longitude is 4.0 only when a latitude is
     * given, so a sheet built without lat has no coordinates at all.
     */
    private fun sheet(id: String, lat: Double? = null, rank: Int = 0) = Sheet(
        id = id, title = id,
        places = RealmList(PlaceGeo(latitude = lat, longitude = lat?.let { 4.0 })),
        attributes = RealmList(PlaceAttribute("rank", rank))
    )

    @Test
    fun sortsBySearchModeAndCategoryKey() {
        val here = Location("test").apply { latitude = 50.0; longitude = 4.0 }
        val list = listOf(sheet("b"), sheet("far", 52.0, 1), sheet("a"), sheet("near", 50.1, 2))
        assertEquals(list, list.sortBySearchMode(SearchMode.SORTED_BY_ALPHA, here))
        // From (50.0, 4.0), "near" at 50.1 comes before "far" at 52.0, and the two sheets without
        // coordinates follow them, as "a" then "b".
        assertEquals(listOf("near", "far", "a", "b"), list.sortBySearchMode(SearchMode.SORTED_BY_DISTANCE, here).map { it.id })
        // Without a location, distance mode is expected to leave the list in its given order.
        assertEquals(list, list.sortBySearchMode(SearchMode.SORTED_BY_DISTANCE, null))
        val byDistance = Category(sortKey = Category.distanceSortKey)
        // A category whose sort key is the distance key sorts the same way, so the nearest sheet
        // comes first.
        assertEquals("near", list.filterByCategory(byDistance, here).first().id)
    }

    @Test
    fun expandsOccurrencesForTimeKeys() {
        // One hour in milliseconds; the occurrences are placed relative to the current time so the
        // past and future cases hold whenever the test runs.
        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        val event = Sheet(id = "e", isScheduled = true, occurrences = RealmList(
            Occurrence("past", Date(now - 5 * hour), Date(now - 4 * hour)),
            Occurrence("soon", Date(now + hour), Date(now + 2 * hour)),
            Occurrence("later", Date(now + 3 * hour), Date(now + 4 * hour))
        ))
        val article = Sheet(id = "a")
        val deals = listOf(event, article).filterOccurrences(Category.timeDescendingSortKey, true, null)
        // Descending time with the flag on drops the past occurrence, puts the unscheduled article
        // (null occurrence) first, then "later" before "soon".
        assertEquals(listOf(null, "later", "soon"), deals.map { it.occurrence?.id })
        // Ascending time with the flag off keeps only the occurrence that has already ended.
        assertEquals(listOf("past"), listOf(event).filterOccurrences(Category.timeAscendingSortKey, false, null).map { it.occurrence?.id })
        // The option sort key does not expand occurrences, leaving one entry per sheet.
        assertEquals(2, listOf(event, article).filterOccurrences(Category.optionSortKey, true, null).size)
    }
}
