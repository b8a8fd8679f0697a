/*
 * Robolectric tests of the cart screen and the daily-cart rule. add writes cart items through
 * CartOrderHelper, clearing the cart the first time it is used with an activity, and prefs changes
 * the stored AppEnvironment in a transaction. The screen tests open CartFragment and check that
 * rows, totals and notices follow those writes live. The rule test calls DailyCartDao.isAvailable
 * directly around a cut-off time. resetPreferences turns catalog mode and the cut-off back off
 * after each test.
 */
package cart

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.CartOrderHelper
import app.dao.AppDao
import app.dao.DailyCartDao
import app.navigation.SheetNavigator
import cart.ShopScreens.find
import cart.ShopScreens.text
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.TestApp
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CartTest {
    @Before
    fun setUp() {
        ShopScreens.withPicasso()
        TestApp.startBackend()
    }

    /**
     * The activity whose cart or preferences a test has changed; add uses it to clear the cart
     * only once per activity, and teardown uses it to reset the preferences.
     */
    private var launched: AppActivity? = null

    @After
    fun resetPreferences() {
        // Puts catalog mode off and the cut-off to 0 so the next test starts with the cart open
        // and ordering allowed.
        launched?.let { prefs(it) { paymentsCatalogMode = false; cutOffTime = 0 } }
        TestApp.settle()
    }

    private fun add(activity: AppActivity, sheetId: String, quantity: Int, options: List<Long>) {
        // The first add for an activity empties the cart, so items from earlier data do not change
        // the counts and totals.
        if (launched != activity) activity.dao.realm.executeTransaction { AppDao(it).cartDao().clear() }
        launched = activity
        CartOrderHelper.saveCartItem(activity.dao, sheetId, quantity, options, null, null)
    }

    private fun openCart(activity: AppActivity): View {
        SheetNavigator.openCart(activity)
        var cart: CartFragment? = null
        TestApp.idleUntil { cart = find(activity); cart != null }
        return cart!!.requireView()
    }

    private fun prefs(activity: AppActivity, change: app.model.AppEnvironment.() -> Unit) {
        launched = activity
        // The change runs on the loaded AppEnvironment inside a write transaction, so the cart
        // screen's observers see the new values; load() must return preferences.
        activity.dao.realm.executeTransaction { AppDao(it).preferences().load()!!.change() }
    }

    /** Issue 9, job 2: items with options and total, live update, emptied from the menu. */
    @Test
    fun listsTheItemsLiveAndEmptiesFromTheMenu() {
        val activity = TestApp.launch()
        add(activity, "301", 2, listOf(30113L))
        val view = openCart(activity)
        val list = view.findViewById<RecyclerView>(R.id.recyclerViewCartItems)
        // The first lambda lists the stored cart rows for the failure message if the adapter never
        // reaches one item.
        ShopScreens.waitFor({ activity.dao.cartDao().items().findAll().map { "${it.sheetId}x${it.quantity} ${it.sheet?.isValid}" } }) { list.adapter?.itemCount == 1 }
        val row = ShopScreens.rows(list)[0]
        assertEquals("T-shirt Janu", text(row, R.id.textViewTitle))
        assertEquals("L", text(row, R.id.textViewVariations))
        assertEquals("2", text(row, R.id.textViewQuantity))
        assertTrue(text(view, R.id.textViewTotal).startsWith("28.00"))

        add(activity, "302", 3, emptyList())
        TestApp.idleUntil { list.adapter?.itemCount == 2 }
        // Adding three of sheet 302 raises the total from 28.00 to 34.00, so those three add 6.00.
        assertTrue(text(view, R.id.textViewTotal).startsWith("34.00"))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.buttonCommand).visibility)

        view.findViewById<View>(R.id.more).performClick()
        // The overflow menu opens a popup window, and its empty-basket entry clears the cart.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.textViewEmptyBasket).performClick()
        TestApp.idleUntil { view.findViewById<View>(R.id.layoutEmptyCart).visibility == View.VISIBLE }
        assertEquals(0L, activity.dao.cartDao().items().count())
    }

    /** Issue 9, job 2: the catalog-mode notice, then the no-daily-cart notice. */
    @Test
    fun showsTheCatalogModeAndNoDailyCartNotices() {
        val activity = TestApp.launch()
        add(activity, "302", 1, emptyList())
        prefs(activity) { paymentsCatalogMode = true; paymentsCatalogModeNotice = "Catalogue seulement" }
        val view = openCart(activity)
        TestApp.idleUntil { view.findViewById<View>(R.id.textViewCatalogModeNotice).visibility == View.VISIBLE }
        assertEquals("Catalogue seulement", text(view, R.id.textViewCatalogModeNotice))
        assertEquals(View.GONE, view.findViewById<View>(R.id.buttonCommand).visibility)

        // Current time as HHMM, for example 14:05 gives 1405.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 100 + it.get(Calendar.MINUTE) }
        // A cut-off equal to now closes the daily cart; the minimum of 1 keeps 0, which means no
        // cut-off, from being written just after midnight.
        prefs(activity) { paymentsCatalogMode = false; cutOffTime = maxOf(now, 1) }
        TestApp.idleUntil { view.findViewById<View>(R.id.textViewNoDailyCart).visibility == View.VISIBLE }
        assertEquals(View.GONE, view.findViewById<View>(R.id.textViewCatalogModeNotice).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.buttonCommand).visibility)
    }

    /** The daily-cart rule: open without a cut-off, open before it, closed from it on. */
    @Test
    fun dailyCartIsOpenUntilTheCutOffTime() {
        val activity = TestApp.launch()
        val dailyCart = DailyCartDao(activity.dao.realm)
        // With no cut-off set the daily cart is open; the message prints the stored cut-off if
        // not.
        assertTrue("cutOffTime ${activity.dao.preferences().load()?.cutOffTime}", dailyCart.isAvailable())
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 100 + it.get(Calendar.MINUTE) }
        // The cart is closed from the cut-off minute on, so a cut-off equal to now makes it
        // unavailable.
        prefs(activity) { cutOffTime = maxOf(now, 1) }
        assertFalse(dailyCart.isAvailable())
        // A cut-off two minutes ahead, for example 1407 at 14:05, reopens it.
        prefs(activity) { cutOffTime = now + 2 }
        assertTrue(dailyCart.isAvailable())
    }
}
