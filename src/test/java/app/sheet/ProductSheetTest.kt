/*
 * Robolectric test of a product sheet from option choice to the cart. The product screen is
 * opened, the quantity raised and the total read; adding before any option is chosen must list the
 * missing types in a dialog. choose then picks one option per type through
 * VariationTypeSheetFragment, after which adding stores one cart row and confirming the dialog
 * opens CartFragment.
 */
package app.sheet

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.navigation.SheetNavigator
import cart.CartFragment
import cart.ShopScreens
import cart.ShopScreens.find
import cart.ShopScreens.text
import com.lesscouts.janu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.TestApp
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProductSheetTest {
    @Before
    fun setUp() {
        ShopScreens.withPicasso()
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    /** Issue 9, job 1: options by dialog, quantity, total, missing options listed, cart row stored. */
    @Test
    fun choosesOptionsAndAddsTheProductToTheBasket() {
        val activity = TestApp.launch()
        SheetNavigator.openSheet(activity, "301", "3")
        var product: ProductSheetFragment? = null
        // Waits until both variation types are shown as rows, since the product loads
        // asynchronously.
        TestApp.idleUntil {
            product = find(activity)
            product?.view?.findViewById<LinearLayout>(R.id.linearLayoutDeclinaisons)?.childCount == 2
        }
        val view = product!!.requireView()
        view.findViewById<View>(R.id.imageViewQuantityPlus).performClick()
        assertEquals("2", text(view, R.id.textViewQuantity))
        // The message argument prints the actual total if the prefix check fails.
        assertTrue(text(view, R.id.textViewTotalPrice), text(view, R.id.textViewTotalPrice).startsWith("25.00"))

        view.findViewById<View>(R.id.buttonActionAddBasket).performClick()
        // With no option chosen, the dialog message must name both variation types.
        val missing = ShopScreens.message(ShopScreens.dialog())
        assertTrue(missing, missing.contains("Taille") && missing.contains("Couleur"))
        ShopScreens.dialog().dismiss()

        // Option 2 of the first type and option 1 of the second type, shown below as "L" and
        // "Bleu"; the total then starts with "32.00" instead of "25.00".
        choose(activity, view, 0, 2)
        choose(activity, view, 1, 1)
        val types = view.findViewById<LinearLayout>(R.id.linearLayoutDeclinaisons)
        assertEquals("L", text(types.getChildAt(0), R.id.textViewVariationValue))
        assertEquals("Bleu", text(types.getChildAt(1), R.id.textViewVariationValue))
        assertTrue(text(view, R.id.textViewTotalPrice), text(view, R.id.textViewTotalPrice).startsWith("32.00"))

        view.findViewById<View>(R.id.buttonActionAddBasket).performClick()
        // Waits for the stored cart row and for the confirmation dialog whose title mentions the
        // quantity 2.
        TestApp.idleUntil { activity.dao.cartDao().items().count() == 1L && ShopScreens.title(ShopScreens.dialog()).contains("2") }
        val row = activity.dao.cartDao().items().findFirst()!!
        assertEquals(2, row.quantity)
        // The option ids are sorted because the order in which the row stores them is not fixed by
        // this test.
        assertEquals(listOf(30113L, 30122L), row.cartItemVariationOptions.map { it.id }.sorted())
        ShopScreens.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idleUntil { find<CartFragment>(activity) != null }
    }

    /**
     * Opens the option list for one type, clicks the option at optionIndex, advances the looper
     * 300 ms so delayed work after the click runs, then waits until the option list is gone so the
     * next choice starts from the product screen.
     */
    private fun choose(activity: com.mirivia.app720.app.AppActivity, product: View, typeIndex: Int, optionIndex: Int) {
        product.findViewById<LinearLayout>(R.id.linearLayoutDeclinaisons).getChildAt(typeIndex).performClick()
        var list: RecyclerView? = null
        TestApp.idleUntil {
            list = find<VariationTypeSheetFragment>(activity)?.view?.findViewById(R.id.recyclerView)
            (list?.adapter?.itemCount ?: 0) > optionIndex
        }
        ShopScreens.rows(list!!)[optionIndex].performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        TestApp.idleUntil { find<VariationTypeSheetFragment>(activity) == null }
    }
}
