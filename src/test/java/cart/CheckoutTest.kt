/*
 * Drives the cart's checkout under Robolectric. Each test seeds the local Realm with a user, or
 * with none, plus one cart line. It then opens the cart, taps the order button and follows what
 * comes next: the checkout form and the order posted to the backend server, the e-mail prompt, or
 * the login offer. setUp gives Picasso an instance before the backend starts, and tearDown lets
 * pending work settle. cartWithUser must run before any tap, since it returns the cart view the
 * tests click on.
 */
package cart

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import app.commerce.helpers.CartOrderHelper
import app.dao.AppDao
import app.navigation.SheetNavigator
import backend.BackendServer
import cart.ShopScreens.find
import com.afollestad.materialdialogs.MaterialDialog
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import models.Invoice
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.TestApp
import user.UserFragment

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        ShopScreens.withPicasso()
        server = TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    /**
     * Clears the users and the cart in one transaction, so the seeded user and line are the only
     * ones, then adds sheet 301 at quantity 2 and opens the cart. The wait passes once a
     * CartFragment with a view exists, the cart holds exactly one line and no CartFragment is left
     * unresumed. On timeout it reports each line as sheetIdxquantity with its sheet's validity,
     * plus the cut-off time, e.g. "301x2 true".
     */
    private fun cartWithUser(user: Invoice?): Pair<AppActivity, View> {
        val activity = TestApp.launch()
        activity.dao.realm.executeTransaction {
            AppDao(it).userDao().deleteAll()
            AppDao(it).cartDao().clear()
            // A null user leaves the user table empty, which is the case the login test relies on.
            if (user != null) it.copyToRealm(user)
        }
        CartOrderHelper.saveCartItem(activity.dao, "301", 2, listOf(30113L), null, null)
        SheetNavigator.openCart(activity)
        var cart: CartFragment? = null
        ShopScreens.waitFor({ activity.dao.cartDao().items().findAll().map { "${it.sheetId}x${it.quantity} ${it.sheet?.isValid}" } + activity.dao.preferences().load()?.cutOffTime }) {
            cart = find(activity); cart != null && activity.dao.cartDao().items().count() == 1L && !ShopScreens.all(activity.supportFragmentManager).any { it is CartFragment && it.isResumed.not() }
        }
        return activity to cart!!.requireView()
    }

    /** Issue 9, job 3: with an e-mail, checkout sends the order; it shows in the history after the update, lines at their amounts. */
    @Test
    fun checkoutSendsTheOrderAndItReachesTheHistory() {
        val (activity, cart) = cartWithUser(Invoice(id = 1, email = "alice@example.com", firstName = "Alice", lastName = "Martin", isLoggedIn = true))
        cart.findViewById<View>(R.id.buttonCommand).performClick()
        var checkout: CheckoutFragment? = null
        // The order button opens CheckoutFragment only for a user with an e-mail; the form comes
        // pre-filled with the stored first name.
        TestApp.idleUntil { checkout = find(activity); checkout != null }
        val view = checkout!!.requireView()
        assertEquals("Alice", view.findViewById<EditText>(R.id.editTextFirstName).text.toString())
        view.findViewById<EditText>(R.id.editTextStreet).setText("Rue Haute 5")
        view.findViewById<EditText>(R.id.editTextZipCode).setText("1000")
        view.findViewById<EditText>(R.id.editTextCity).setText("Bruxelles")
        // The removal button picks the payment type that the order's paymentType is checked
        // against below.
        view.findViewById<View>(R.id.buttonPayRemoval).performClick()

        // Waits until the server has recorded exactly one order; on timeout the message lists the
        // orders it saw.
        ShopScreens.waitFor({ server.orders() }) { server.orders().size == 1 }
        val order = server.orders()[0]
        assertEquals("removal", order["paymentType"])
        // toString makes the check hold whether the decoded map stores the id as a number or as a
        // string.
        assertEquals("1", order["userId"].toString())
        assertEquals("301", ((order["items"] as List<*>)[0] as Map<*, *>)["sheetId"])
        // The thank-you dialog and an emptied local cart are awaited together, and the stored
        // order is then awaited on its own.
        TestApp.idleUntil { ShadowDialog.getShownDialogs().any { ShopScreens.title(it as AlertDialog) == "Thank you" } && activity.dao.cartDao().items().count() == 0L }
        TestApp.idleUntil { activity.dao.orderDao().count() == 1L }
        // Issue 25: the order screen shows and sums each line's price, the line amount (2 x 14.00 €).
        assertEquals(28f, activity.dao.orderDao().query().findFirst()!!.items[0]!!.price)
    }

    /** Issue 9, job 3: without an e-mail, the e-mail dialog stores the one typed. */
    @Test
    fun withoutAnEmailTheDialogStoresIt() {
        // An empty e-mail on a logged-in user is what sends the order button to the e-mail dialog
        // instead of the form.
        val (activity, cart) = cartWithUser(Invoice(id = 2, email = "", isLoggedIn = true))
        cart.findViewById<View>(R.id.buttonCommand).performClick()
        val dialog = ShopScreens.dialog() as MaterialDialog
        dialog.inputEditText.setText("bob@example.com")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The typed address must be written back to the stored user; the loop polls the first user
        // until it matches.
        TestApp.idleUntil { activity.dao.userDao().query().findFirst()?.email == "bob@example.com" }
    }

    /** Issue 9, job 3: without a user, the login is offered. */
    @Test
    fun withoutAUserTheLoginIsOffered() {
        val (activity, cart) = cartWithUser(null)
        cart.findViewById<View>(R.id.buttonCommand).performClick()
        // With no stored user the first dialog is the login prompt, and its positive button must
        // bring up UserFragment.
        assertEquals("Login required", ShopScreens.title(ShopScreens.dialog()))
        ShopScreens.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idleUntil { find<UserFragment>(activity) != null }
    }
}
