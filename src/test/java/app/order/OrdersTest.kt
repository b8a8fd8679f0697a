/*
 * Robolectric test for the order history list and a single order's detail screen. Two purchases
 * are written straight to Realm, the history is opened through SheetNavigator, and the test waits
 * for both rows before picking one by its number. Clicking that row opens OrderFragment, whose
 * payment method, discount, tax, subtotal and item lines are then checked.
 */
package app.order

import androidx.recyclerview.widget.RecyclerView
import app.model.Product
import app.model.Purchase
import app.model.Variation
import app.navigation.SheetNavigator
import cart.ShopScreens
import cart.ShopScreens.find
import cart.ShopScreens.text
import com.lesscouts.janu.R
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    @Before
    fun setUp() {
        ShopScreens.withPicasso()
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    /** Issue 9, job 4: the history lists date, total and number; an order shows its lines and sums. */
    @Test
    fun historyListsOrdersAndAnOrderShowsItsDetails() {
        val activity = TestApp.launch()
        activity.dao.realm.executeTransaction {
            // Two variations with their price values, attached to the first product so its order
            // line lists both names.
            val variations = RealmList<Variation>().apply { add(Variation("L", 1.5)); add(Variation("Bleu", 2.0)) }
            val products = RealmList<Product>().apply { add(Product("T-shirt Janu", 2, 14f, variations)); add(Product("Carte postale", 1, 2f)) }
            // Order 7: a removal purchase with total 31.5, discount -2 and tax 1.5, formatted on
            // screen as "-2.00 €" and "+1.50 €".
            it.copyToRealm(Purchase(7, Date(), Purchase.TYPE_REMOVAL, "", 31.5f, -2f, 1.5f, products))
            it.copyToRealm(Purchase(8, Date(), Purchase.TYPE_IN_APP, "in_app", 2f))
        }
        SheetNavigator.openOrderHistory(activity)
        var list: RecyclerView? = null
        // Waits until the list shows both purchases; list is reassigned on each pass because the
        // fragment may not be attached yet.
        TestApp.idleUntil { list = find<OrdersFragment>(activity)?.view?.findViewById(R.id.recyclerViewOrders); list?.adapter?.itemCount == 2 }
        // The row is found by its order number rather than by position, so the history's sort
        // order does not matter here.
        val row = ShopScreens.rows(list!!).first { text(it, R.id.textViewNumOrder) == "Order n°7" }
        assertTrue(text(row, R.id.textViewTotal).startsWith("31.00"))
        assertTrue(text(row, R.id.textViewDate).isNotEmpty())

        row.performClick()
        var order: OrderFragment? = null
        // The detail view fills in asynchronously, so the test waits until it shows the clicked
        // order's number.
        TestApp.idleUntil { order = find(activity); order?.view?.let { text(it, R.id.textViewNumOrder) } == "Order n°7" }
        val view = order!!.requireView()
        assertEquals("Payment at pick-up", text(view, R.id.textViewPaymentMethod))
        assertEquals("-2.00 €", text(view, R.id.textViewDiscount))
        assertEquals("+1.50 €", text(view, R.id.textViewTax))
        assertTrue(text(view, R.id.textViewSubtotal).startsWith("16.00"))
        val lines = view.findViewById<android.widget.LinearLayout>(R.id.linearLayoutOrderItems)
        assertEquals(3, lines.childCount)
        // The first line's variation names are joined with a comma and a line break.
        assertEquals("L,\nBleu", text(lines.getChildAt(0), R.id.textViewOrderItemVariations))
    }
}
