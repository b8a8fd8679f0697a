/*
 * Drives the home screen's wall list in an AppActivity launched under Robolectric with the test
 * backend running. The tests read the WallAdapter's items list, create and bind holders by hand
 * through holderAt, and click their views. They then check which fragment sits in
 * fragment_container or which page the home shows. Data changes are written through the activity's
 * own Realm and followed by idling the main looper, so the list is rebuilt before it is read.
 * Tests that change categories, preferences or favourites put them back in finally blocks.
 */
package app.features.wall

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import cart.ShopScreens
import java.time.Duration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dao.AppDao
import app.model.Announcement
import app.model.Category
import app.screens.AnnouncementFragment
import app.screens.CategoryFragment
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.common.fix.ViewPagerFixed
import com.mirivia.app720.model.Favorites
import com.mirivia.app720.model.MenuInsideOutside
import com.mirivia.app720.model.SheetsAgenda
import favorites.FavoritesFragment
import model.Favorite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.squareup.picasso.PicassoProvider
import org.robolectric.Shadows.shadowOf
import testing.TestApp

/** Issue 7, job 8: the home's wall and what its rows open. */
@RunWith(RobolectricTestRunner::class)
class WallTest {

    @Before
    fun setUp() {
        // Picasso's content provider is registered before any activity loads images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Started before any activity is launched in the tests below.
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    private fun recyclerView(activity: AppActivity) = activity.findViewById<RecyclerView>(R.id.recyclerViewWall)

    /**
     * The cast holds only while the wall list is backed by a WallAdapter.
     */
    private fun adapter(activity: AppActivity) = recyclerView(activity).adapter as WallAdapter

    /** A holder of the row at position, created and bound as the list does. */
    private fun holderAt(activity: AppActivity, position: Int): RecyclerView.ViewHolder {
        val adapter = adapter(activity)
        // The view type comes from the position, so each row gets the holder kind the list itself
        // would give it.
        val holder = adapter.onCreateViewHolder(recyclerView(activity), adapter.getItemViewType(position))
        adapter.onBindViewHolder(holder, position)
        return holder
    }

    private fun current(activity: AppActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Pops at once, then idles the looper, so the previous fragment is current again before the
     * next step.
     */
    private fun back(activity: AppActivity) {
        activity.supportFragmentManager.popBackStackImmediate()
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun wallShowsCategoriesStripsAndNewsAndOpensWhatIsTapped() {
        val activity = TestApp.launch()
        activity.dao.realm.executeTransaction {
            // Clearing favourites first leaves exactly one, sheet 101, for the strip checks below.
            it.delete(Favorite::class.java)
            AppDao(it).favoriteDao().addFavorite(Favorite.sheetType(), "101", null)
        }
        // Idled so the adapter rebuilds with the new favourite before items is read.
        shadowOf(getMainLooper()).idle()
        val adapter = adapter(activity)
        val items = adapter.items!!

        // The root categories in order; a category with a picture and one without get their own card.
        assertEquals(listOf("1", "2", "3", "4", "5", "6"), items.filterIsInstance<Category>().map { it.id })
        assertEquals(WallAdapter.TYPE_CATEGORY_WITH_IMAGE, adapter.getItemViewType(items.indexOfFirst { it is Category && it.id == "1" }))
        assertEquals(WallAdapter.TYPE_CATEGORY_WITHOUT_IMAGE, adapter.getItemViewType(items.indexOfFirst { it is Category && it.id == "2" }))
        // The message lists every item's class, which shows the list's makeup if the count is
        // wrong.
        assertEquals(items.joinToString { it?.javaClass?.simpleName ?: "null" }, 1, items.count { it is Favorites })
        // The favourites strip and the agenda strip (next occurrence first).
        assertEquals("101", (items.single { it is Favorites } as Favorites).items.filterIsInstance<app.model.SheetInstance>().single().sheet.id)
        // Only the first entry of the agenda strip is checked.
        assertEquals("202-1", (items.single { it is SheetsAgenda } as SheetsAgenda).sheets.first().occurrence?.id)
        // The news title, then the messages, newest first.
        val newsIndex = items.indexOf(activity.getString(R.string.news))
        // Every item after the news title must be an Announcement, or the cast fails.
        assertEquals(listOf("m7", "m6", "m5", "m4", "m3", "m2", "m1"),
            items.drop(newsIndex + 1).map { (it as Announcement).id })

        // Log messages carry a creation or update tag and the title of what they link to.
        val created = holderAt(activity, items.indexOfFirst { it is Announcement && it.id == "m2" }).itemView
        assertEquals(activity.getString(R.string.message_log_creation), created.findViewById<TextView>(R.id.tag).text.toString())
        assertEquals(activity.dao.sheetDao().findById("201")!!.title, created.findViewById<TextView>(R.id.titleText).text.toString())
        // The m3 row is expected to show the update tag and the title of category 3.
        val updated = holderAt(activity, items.indexOfFirst { it is Announcement && it.id == "m3" }).itemView
        assertEquals(activity.getString(R.string.message_log_update), updated.findViewById<TextView>(R.id.tag).text.toString())
        assertEquals(activity.dao.categoryDao().findById("3")!!.title, updated.findViewById<TextView>(R.id.titleText).text.toString())
        // One that links to none of these hides its row, also on a holder that showed another message.
        val recycled = holderAt(activity, items.indexOfFirst { it is Announcement && it.id == "m2" })
        val website = items.first { it is Announcement && it.id == "m5" } as Announcement
        // The managed object is changed in place, so rebinding at its index reads the new type.
        activity.dao.realm.executeTransaction { website.type = Announcement.TYPE_LOG }
        // The holder that showed m2 is rebound to m5's position.
        adapter.onBindViewHolder(recycled, items.indexOf(website))
        assertEquals(View.GONE, recycled.itemView.visibility)

        // "More" of the favourites opens the favourites screen.
        holderAt(activity, items.indexOfFirst { it is Favorites }).itemView.findViewById<Button>(R.id.moreButton).performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(current(activity) is FavoritesFragment)
        back(activity)

        // "More" of the agenda turns the home to its agenda tab.
        val home = current(activity) as HomeFragment
        holderAt(activity, adapter.items!!.indexOfFirst { it is SheetsAgenda }).itemView.findViewById<Button>(R.id.moreButton).performClick()
        shadowOf(getMainLooper()).idle()
        // Compared with the agenda tab's index in the home's tab list, not with a fixed page
        // number.
        assertEquals(home.getTabState().tabs!!.indexOf(com.mirivia.app720.app.features.home.HomeTabState.HomeTab.AGENDA),
            home.requireView().findViewById<ViewPagerFixed>(R.id.viewPager).currentItem)
        // Back to the first page, so the card and message clicks below happen on the wall.
        home.requireView().findViewById<ViewPagerFixed>(R.id.viewPager).currentItem = 0
        shadowOf(getMainLooper()).idle()

        // A category card opens the category; a message opens the message.
        holderAt(activity, adapter.items!!.indexOfFirst { it is Category && it.id == "2" }).itemView.performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(current(activity) is CategoryFragment)
        back(activity)
        holderAt(activity, adapter.items!!.indexOfFirst { it is Announcement && it.id == "m1" }).itemView.performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(current(activity) is AnnouncementFragment)
    }

    /** Issue 30: on a first launch, without leaving the home, the category pictures and the cards of events without a photo show. */
    @Test
    fun homePicturesShowOnAFirstLaunch() {
        val activity = TestApp.launch()
        val rows = ShopScreens.rows(recyclerView(activity))
        fun title(row: View) = row.findViewById<TextView>(R.id.title)?.text?.toString()
        // The two category tiles are found by the titles they display.
        val tiles = rows.filter { title(it) in listOf("Actualités", "Boutique") }.map { it.findViewById<ImageView>(R.id.image) }
        // The events strip is a nested RecyclerView inside its own row.
        val strip = rows.single { title(it) == activity.getString(R.string.events) }.findViewById<RecyclerView>(R.id.recyclerView)
        val cards = ShopScreens.rows(strip).filter { title(it) == "Marché du dimanche" }.map { it.findViewById<ImageView>(R.id.image) }
        // Both tiles and at least one card must exist before waiting for their pictures.
        assertEquals(2, tiles.size)
        assertTrue(cards.isNotEmpty())
        // Picasso hands its loads over in batches 200 ms apart on the looper's clock.
        TestApp.idleUntil(60000) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250)); (tiles + cards).all { it.drawable != null } }
    }

    @Test
    fun insideOutsideSwitchShowsTheSelectedSidesCategories() {
        val activity = TestApp.launch()
        val realm = activity.dao.realm
        // Detached copies of all categories, taken before the test replaces them, so finally can
        // restore the launch data.
        val saved = realm.where(Category::class.java).findAll().map { realm.copyFromRealm(it) }
        try {
            switchInsideOutside(activity)
        } finally {
            // Runs even when an assertion fails: the test categories are deleted and the saved
            // ones written back.
            realm.executeTransaction { r -> r.delete(Category::class.java); saved.forEach { r.copyToRealm(it) } }
        }
    }

    private fun switchInsideOutside(activity: AppActivity) {
        activity.dao.realm.executeTransaction {
            it.delete(Category::class.java)
            // Two root categories with an empty parentId, each with one child; sortOrder puts
            // Inside first.
            it.copyToRealm(Category(id = "in", parentId = "", title = "Inside", sortOrder = 1))
            it.copyToRealm(Category(id = "out", parentId = "", title = "Outside", sortOrder = 2))
            it.copyToRealm(Category(id = "in1", parentId = "in", title = "Spa", sortOrder = 3))
            it.copyToRealm(Category(id = "out1", parentId = "out", title = "Walks", sortOrder = 4))
        }
        shadowOf(getMainLooper()).idle()
        val adapter = adapter(activity)
        // The first item is the switch, whose inside side is the Inside category; only Inside's
        // child is listed below it.
        assertEquals("Inside", (adapter.items!![0] as MenuInsideOutside).inside.title)
        assertEquals(listOf("in1"), adapter.items!!.filterIsInstance<Category>().map { it.id })

        // The switch row is at position 0; this one holder is kept and clicked back and forth.
        val switch = holderAt(activity, 0).itemView
        // The outside button is labelled with the outside category's title.
        assertEquals("Outside", switch.findViewById<Button>(R.id.buttonOutside).text.toString())
        switch.findViewById<Button>(R.id.buttonOutside).performClick()
        shadowOf(getMainLooper()).idle()
        // After idling, the same adapter lists only the outside child.
        assertEquals(listOf("out1"), adapter.items!!.filterIsInstance<Category>().map { it.id })
        switch.findViewById<Button>(R.id.buttonInside).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("in1"), adapter.items!!.filterIsInstance<Category>().map { it.id })
    }

    @Test
    fun preferencesHideTheStripsAndTheNews() {
        val activity = TestApp.launch()
        // prefs is changed only inside transactions below, both here and in finally.
        val prefs = activity.getAppPreferences()
        // The original title, kept for the finally block.
        val title = activity.dao.categoryDao().findById("1")!!.title
        try {
            activity.dao.realm.executeTransaction {
                // A favourite is added so the favourites strip would have content if the
                // preference did not hide it.
                AppDao(it).favoriteDao().addFavorite(Favorite.sheetType(), "101", null)
                prefs.showFavorites = false
                prefs.showSheetsAgenda = false
                prefs.showMessages = false
                AppDao(it).categoryDao().findById("1")!!.title = "Renamed"
            }
            shadowOf(getMainLooper()).idle()
            val items = adapter(activity).items!!
            assertEquals("Renamed", (items[0] as Category).title)
            // With all three preferences off, only categories remain: no strips, no news title and
            // no messages.
            assertTrue(items.all { it is Category })
        } finally {
            // Restores the preferences and the title and removes favourites, even if an assertion
            // failed.
            activity.dao.realm.executeTransaction {
                prefs.showFavorites = true
                prefs.showSheetsAgenda = true
                prefs.showMessages = true
                AppDao(it).categoryDao().findById("1")!!.title = title
                it.delete(Favorite::class.java)
            }
        }
    }
}
