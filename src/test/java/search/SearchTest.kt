/*
 * Checks the search screen end to end: matching, the two sort orders, clearing and opening a
 * result. The test adds its own sheet with a place, sets the user's location, then types queries
 * into the toolbar SearchView and waits for the RecyclerView's adapter to reflect each one. The
 * sort mode is changed in the stored preferences between queries, so a query must be typed again
 * to see the new order.
 */
package search

import android.location.Location
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.dao.AppDao
import app.model.PlaceGeo
import app.model.Sheet
import app.navigation.SheetNavigator
import app.sheets.SheetFragment
import cart.ShopScreens
import cart.ShopScreens.find
import cart.ShopScreens.text
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp
import utils.SearchUtils

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Before
    fun setUp() {
        ShopScreens.withPicasso()
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    /**
     * Each row's title text, in the order shown.
     */
    private fun titles(list: RecyclerView) = ShopScreens.rows(list).map { text(it, R.id.textViewTitle) }

    /**
     * Writes the mode in a transaction; load()!! fails the test when no preferences row exists.
     */
    private fun sortBy(activity: AppActivity, mode: String) =
        activity.dao.realm.executeTransaction { AppDao(it).preferences().load()!!.searchSortType = mode }

    /** Issue 13, job 1: matches ignoring accents and case, sorted by the search mode; blank clears; a tap opens. */
    @Test
    fun searchListsSortsClearsAndOpensResults() {
        val activity = TestApp.launch()
        activity.dao.realm.executeTransaction {
            // Search fields are filled on the managed copy inside the same transaction that adds
            // it.
            val sheet = it.copyToRealm(Sheet(id = "t1", categoryId = "41", title = "Balade du bois", type = "article",
                places = RealmList<PlaceGeo>().apply { add(PlaceGeo("Bois", "", 50.70, 4.40)) }))
            SearchUtils.updateSearchFields(sheet)
        }
        // At 50.86, 4.352 the added sheet's place (50.70, 4.40) is roughly 18 km away, the
        // distance the distance sort ranks it by.
        activity.mUserLocationViewModel.location.value = Location("test").apply { latitude = 50.86; longitude = 4.352 }
        SheetNavigator.openSearch(activity, false)
        var list: RecyclerView? = null
        // list is set inside the condition, since the fragment's view exists only after the
        // navigation settles.
        TestApp.idleUntil { list = find<SearchFragment>(activity)?.view?.findViewById(R.id.recyclerViewSearch); list != null }
        val searchView = activity.findViewById<SearchView>(R.id.searchViewToolbarSearch)

        searchView.setQuery("BALÀDE", false)
        // Capitals and an accent must still match; the first lambda only lists titles, matching
        // sheets and categories to explain a failure.
        ShopScreens.waitFor({ titles(list!!) + activity.dao.sheetDao().search("balade").findAll().map { it.id + "/" + it.categoryId } + activity.dao.categoryDao().query().findAll().map { it.id + "<" + it.parentId } }) { list!!.adapter?.itemCount == 4 }
        assertEquals(listOf("Balades", "Balade du bois", "Balade du canal", "Bienvenue à Janu"), titles(list!!))

        // The new mode shows only after the query is typed again.
        sortBy(activity, "distance")
        searchView.setQuery("balade", false)
        TestApp.idleUntil { list!!.adapter?.itemCount == 4 && titles(list!!)[1] == "Balade du canal" }
        assertEquals(listOf("Balades", "Balade du canal", "Balade du bois", "Bienvenue à Janu"), titles(list!!))

        // A blank query empties the list.
        searchView.setQuery("  ", false)
        TestApp.idleUntil { list!!.adapter?.itemCount == 0 }

        // Issue 20: a sheet filed under a top-level category is found.
        searchView.setQuery("concert", false)
        TestApp.idleUntil { list!!.adapter?.itemCount == 1 && titles(list!!) == listOf("Concert au parc") }

        // Clearing the box while the merge for the last query runs leaves the list cleared.
        searchView.setQuery("canal", false)
        // Clearing the box when this async query loads mimics a clear arriving during the merge;
        // the list must stay empty.
        val canal = activity.dao.sheetDao().search("canal").findAllAsync()
        canal.addChangeListener { _, _ -> searchView.setQuery("", false) }
        TestApp.idleUntil { canal.isLoaded }
        canal.removeAllChangeListeners()
        assertEquals(0, list!!.adapter?.itemCount)

        searchView.setQuery("canal", false)
        TestApp.idleUntil { list!!.adapter?.itemCount == 1 }
        // Tapping the only result opens its sheet.
        ShopScreens.rows(list!!)[0].performClick()
        TestApp.idleUntil { find<SheetFragment>(activity) != null }
    }
}
