/*
 * Runs the cart screen: it inflates the cart layout, wires its buttons and menu, and keeps the
 * empty-cart panel, cart content, total, catalog-mode notice, missing-daily-cart banner and order
 * button in step with Realm data. onResume registers async Realm change listeners on the app
 * environment, the user query, the cart items and the range settings, and starts a timer; onPause
 * removes every listener and cancels the timer, so each resume starts from a clean set.
 * updateCartViews is the shared routine that recomputes the banner and button state, and it is
 * reached from listeners, the timer and the visibility hint. The order button walks catalog mode,
 * daily-cart availability, a non-empty cart, a signed-in user and a valid email before it opens
 * checkout, and it shows a dialog when the user or the email is missing.
 */
package cart

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import app.dao.AppDao
import extensions.AppEnvironmentQueries
import extensions.CartItemLists
import app.commerce.helpers.CartOrderHelper
import app.commerce.helpers.PriceFormatter
import app.commerce.helpers.RealmHelper
import app.commerce.helpers.ViewStyler
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults
import java.util.Timer
import java.util.TimerTask
import androidx.core.view.ViewCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import app.dividers.DividerItemDecoration
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import logging.Logger
import app.model.AppEnvironment
import app.model.CartItem
import app.model.RangeSetting
import models.Invoice
import app.navigation.SheetNavigator
import app.theme.ThemeColorResolver
import utils.Dimens
import app.common.Validators

class CartFragment : Fragment() {
    companion object {
        /**
         * Returns the private tag, which holds the same text as TAG.
         */
        val tagName: String
            get() {
                return tag
            }

        private val TAG = "CartFragment"
        private val tag = "CartFragment"
        /**
         * 60,000 ms, so the refresh timer repeats once a minute.
         */
        private val refreshIntervalMs = 1000 * 60L
        /**
         * 5,000 ms delay before the first timer run.
         */
        private val refreshDelayMs = 1000 * 5L
    }


    /**
     * Assigned in onCreate; because it is lateinit, any use before onCreate throws.
     */
    private lateinit var activity: AppActivity
    /**
     * Keeps the user query from observeCart so that its listener can be removed in onPause.
     */
    private var invoiceResults: RealmResults<Invoice>? = null
    /**
     * Replaced each time observeCartItems runs; the old results have their listeners removed
     * first.
     */
    private var cartItems: RealmResults<CartItem>? = null
    private var rangeSettingsResults: RealmResults<RangeSetting>? = null
    /**
     * Created afresh by every startRefreshTimer call and cancelled in onPause.
     */
    private var refreshTimer: Timer? = null
    private var refreshTask: TimerTask? = null
    /**
     * Theme primary color resolved in onCreate and used for the orders-history button background.
     */
    private var ordersButtonColor = 0
    private var appPreference: AppEnvironment? = null

    /**
     * Reads the flag inside the helper's callback into a captured local and returns that local
     * after the helper returns; if the callback has not run by then, the default false comes back.
     */
    fun isDailyCartAvailable(): Boolean {
        var hasDailyCart: Boolean = false
        RealmHelper.startAndCloseRealmInstance(
            { dao: AppDao ->
                dao.run {

                    hasDailyCart = dailyCartDao().isAvailable()

                    Logger.tag(TAG).log(hasDailyCart.toString())
                }
            })
        return hasDailyCart
    }


    /**
     * Shows the no-daily-cart banner and hides the order button when no daily cart exists;
     * otherwise it hides the banner and shows the button only when catalog mode is off and the
     * loaded cart list is non-empty.
     */
    private fun updateCartViews() {
        var hasDailyBasket = isDailyCartAvailable()
        // Stops early when there is no view yet or it has been destroyed, because the timer or a
        // visibility change can call this at those times.
        if (view?.findViewById<TextView>(R.id.textViewNoDailyCart) == null) return
        if (hasDailyBasket) {
            view?.findViewById<TextView>(R.id.textViewNoDailyCart)?.visibility = View.GONE
            // Catalog mode hides the order button whatever the cart holds.
            if (activity.getAppPreferences().paymentsCatalogMode) {
                view?.findViewById<Button>(R.id.buttonCommand)?.visibility = View.GONE
            } else {
                cartItems?.run {
                    // While the async results are not yet loaded, the button keeps its current
                    // visibility until a later call.
                    if (isValid() && isLoaded()) {
                        val orders = CartItemLists.toItemList(this)
                        if (orders.isEmpty()) {
                            view?.findViewById<Button>(R.id.buttonCommand)?.visibility =
                                View.GONE
                        } else {
                            view?.findViewById<Button>(R.id.buttonCommand)?.visibility =
                                View.VISIBLE
                        }
                    }
                }
            }
        } else {


            // Index 2 of compoundDrawables is the right-hand drawable, which is tinted white with
            // SRC_ATOP so only its opaque pixels take the color.
            val drawable =
                view?.findViewById<TextView>(R.id.textViewNoDailyCart)?.compoundDrawables?.get(2)
            drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                Color.WHITE,

                BlendModeCompat.SRC_ATOP
            )

            view?.findViewById<TextView>(R.id.textViewNoDailyCart)?.visibility = View.VISIBLE
            view?.findViewById<Button>(R.id.buttonCommand)?.visibility = View.GONE
        }
    }

    /**
     * Swaps any earlier environment listener for one on a fresh async query, so repeated resumes
     * never stack listeners.
     */
    private fun observeAppPreference() {
        appPreference?.removeAllChangeListeners()
        val appPreference =
            AppEnvironmentQueries.query(activity.dao.realm).findFirstAsync()

        // A null change set counts the same as a change to either catalog-mode field, so the views
        // also update when no field-level changes are reported.
        appPreference.addChangeListener { environment: AppEnvironment, changeSet: ObjectChangeSet? ->

            if (changeSet == null
                || changeSet.isFieldChanged("paymentsCatalogMode")
                || changeSet.isFieldChanged("paymentsCatalogModeNotice")
            ) {
                // When catalog mode is on, the notice text is shown and the order button hidden;
                // when it is off, the notice is hidden and updateCartViews decides the button.
                if (environment.paymentsCatalogMode) {
                    requireView().findViewById<TextView>(R.id.textViewCatalogModeNotice).text =
                        environment.paymentsCatalogModeNotice
                    requireView().findViewById<TextView>(R.id.textViewCatalogModeNotice).visibility =
                        View.VISIBLE
                    requireView().findViewById<Button>(R.id.buttonCommand).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.textViewCatalogModeNotice).visibility = View.GONE


                    updateCartViews()

                }
            }
        }
        this.appPreference = appPreference
    }

    /**
     * Rebuilds the cart listener: each change converts the results into a list, toggles the empty
     * and content panels, recomputes the total and the button, and hands the list to the adapter.
     */
    private fun observeCartItems() {
        cartItems?.removeAllChangeListeners()


        val cartItems = activity.dao.cartDao().items().findAllAsync()

        cartItems.addChangeListener { results: RealmResults<CartItem>, changeSet: OrderedCollectionChangeSet ->
            val cartItems = CartItemLists.toItemList(results)
            val isEmpty = cartItems.isEmpty()
            if (isEmpty) {
                requireView().findViewById<LinearLayout>(R.id.layoutEmptyCart).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutCartContent).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.buttonCommand).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.layoutEmptyCart).visibility =
                    View.GONE

                val cartTotalView = requireView().findViewById<TextView>(R.id.textViewTotal)
                // The total is computed from the converted list and turned into a Double for the
                // formatter.
                cartTotalView.text = PriceFormatter.formatPrice(
                    activity,
                    CartOrderHelper.cartTotal(cartItems).toDouble(),
                    true,
                    false,
                    false
                )

                requireView().findViewById<LinearLayout>(R.id.layoutCartContent).visibility =
                    View.VISIBLE
                // Same rule as updateCartViews: the button shows only when catalog mode is off and
                // a daily cart is available.
                if (activity.getAppPreferences().paymentsCatalogMode || !isDailyCartAvailable()) {
                    requireView().findViewById<Button>(R.id.buttonCommand).visibility = View.GONE
                } else {
                    requireView().findViewById<Button>(R.id.buttonCommand).visibility =
                        View.VISIBLE
                }
            }
            // The adapter receives the list even when it is empty, so clearing the cart also
            // clears the rows.
            val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewCartItems)?.adapter
            if (adapter is CartItemsAdapter) {
                adapter.setItems(
                    cartItems
                )
            }
        }
        this.cartItems = cartItems

    }

    /**
     * Any change in the RangeSetting table, including the first async load, triggers
     * updateCartViews; the results themselves are not read.
     */
    private fun observeRangeSettings() {
        rangeSettingsResults?.removeAllChangeListeners()
        val rangeSettingsResults = activity.dao.realm.where(RangeSetting::class.java).findAllAsync()
        rangeSettingsResults.addChangeListener { _: RealmResults<RangeSetting>, _: OrderedCollectionChangeSet ->
            updateCartViews()
        }
        this.rangeSettingsResults = rangeSettingsResults
    }

    // Periodically re-checks the daily cart state on the UI thread.
    private fun startRefreshTimer() {
        // TimerTask runs on the Timer's own background thread, so the view work is posted to the
        // UI thread.
        val task = object : TimerTask() {
            override fun run() {
                activity.runOnUiThread {
                    updateCartViews()
                }
            }
        }
        this.refreshTask = task
        val timer = Timer()
        // Resuming at t=0 gives runs at 5 s, 65 s, 125 s and so on until onPause cancels the
        // timer.
        timer.schedule(
            task,
            refreshDelayMs, refreshIntervalMs
        )
        this.refreshTimer = timer

    }

    /**
     * Watches the user query; every change, the first async load included, calls observeCartItems,
     * which drops the previous cart listener and registers a new one.
     */
    private fun observeCart() {
        cartItems?.removeAllChangeListeners()
        invoiceResults?.removeAllChangeListeners()
        val users = activity
            .dao.userDao().query().findAllAsync()
        users.addChangeListener { _: RealmResults<Invoice>, changeSet: OrderedCollectionChangeSet ->
            observeCartItems()
        }
        invoiceResults = users
    }

    /**
     * Builds and shows a popup menu under the anchor with an empty-cart action and, for a
     * signed-in user who has orders, an order-history action.
     */
    fun showMoreMenu(anchor: View) {

        val popupView =
            (activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.contextual_basket_options,
                null,
                false
            )
        val textViewEmptyCart = popupView.findViewById<TextView>(R.id.textViewEmptyBasket)
        // Index 0 is the left-hand drawable, tinted red.
        val emptyCartDrawable = textViewEmptyCart.compoundDrawables[0]
        emptyCartDrawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            ContextCompat.getColor(activity, R.color.beauty_red),
            BlendModeCompat.SRC_ATOP
        )
        // Becomes 1 only when the history row is shown, and that choice sets the popup's vertical
        // offset.
        var historyShown = 0
        val popup = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        popup.isOutsideTouchable = true
        // The cart items are deleted in the transaction block before the popup is dismissed.
        textViewEmptyCart.setOnClickListener { _ ->
            activity
                .dao.realm
                .executeTransactionAsync { it ->
                    AppDao(it)
                        .cartDao().clear()
                }
            // executeTransactionAsync only queues the clear, so the popup closes without waiting;
            // the cart listener refreshes the screen once the deletion commits.
            popup.dismiss()
        }
        val textViewShowHistory = popupView.findViewById<TextView>(R.id.textViewShowHistory)

        val user =
            activity
                .dao.userDao().query().findFirst()

        // History appears only when a user exists and at least one order is stored; in every other
        // case the row is hidden.
        if (user != null) {

            if (activity.dao.orderDao().count() > 0) {
                textViewShowHistory.visibility = View.VISIBLE
                historyShown = 1
                textViewShowHistory.setOnClickListener { _ ->
                    SheetNavigator.openOrderHistory(
                        activity
                    )
                    popup.dismiss()
                }
            } else {
                textViewShowHistory.visibility = View.GONE
            }
        } else {
            textViewShowHistory.visibility = View.GONE
        }
        popupView.invalidate()
        popupView.requestLayout()
        popup.elevation = 10.0f


        // Together with isOutsideTouchable, a focusable popup closes on a touch outside it.
        popup.isFocusable = true
        // The negative y offset lifts the popup by 156 dp when the history row is shown, otherwise
        // by 100 dp; at a density of 2 that is 312 px or 200 px.
        popup.showAsDropDown(
            anchor,
            0,

            -Dimens.dpToPx(activity, (if (historyShown != 0) 156 else 100).toFloat()).toInt()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Casts the host activity, so a host that is not an AppActivity throws here.
        activity = getActivity() as AppActivity
        ordersButtonColor = ThemeColorResolver.primaryColor(activity.getAppPreferences())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(
            R.layout.fragment_basket,
            container,
            false
        )
    }

    /**
     * Only calls super; listeners and the timer are released in onPause.
     */
    override fun onDestroyView() {


        super.onDestroyView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Refreshes when the fragment becomes visible, but only once its view exists.
        if (isVisibleToUser && view?.findViewById<TextView>(R.id.textViewNoDailyCart) != null)
            updateCartViews()
    }

    override fun onResume() {
        super.onResume()
        // The toolbar title is set only when the fragment is not nested in another fragment.
        if (parentFragment == null)
            activity.findViewById<TextView>(R.id.toolbarTitle).text =
                getString(
                    R.string.cart
                )
        // Listeners are registered here and removed in onPause, so they exist only while the
        // fragment is resumed.
        observeAppPreference()
        observeCart()
        observeRangeSettings()
        startRefreshTimer()


    }

    override fun onPause() {
        appPreference?.removeAllChangeListeners()
        invoiceResults?.removeAllChangeListeners()
        cartItems?.removeAllChangeListeners()
        rangeSettingsResults?.removeAllChangeListeners()
        // A cancelled Timer cannot be scheduled again, which is why startRefreshTimer creates a
        // new one on each resume; purge drops the cancelled task from the queue.
        refreshTimer?.cancel()
        refreshTimer?.purge()
        super.onPause()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val placeOrderButton = requireView().findViewById<Button>(R.id.buttonCommand)
        val placeOrderButtonColor = ContextCompat.getColor(activity, R.color.action_button_green)
        run {
            // Rounded corners of 5 dp and a 1 dp size value are passed with the green color to
            // build the order button's ripple background.
            var placeOrderCorners = ViewStyler.buildCornerRadii(
                true,
                true,
                Dimens.dpToPx(activity, 5.0F)
            )
            ViewStyler.applyRippleBackground(
                placeOrderButton,
                placeOrderButtonColor,
                false,
                placeOrderCorners,
                Dimens.dpToPx(activity, 1.0F).toInt()
            )
        }
        // The adapter set here is the one observeCartItems later finds and fills.
        val adapter = CartItemsAdapter(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewCartItems).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerViewCartItems)
            .addItemDecoration(DividerItemDecoration(adapter))
        val viewOrders = requireView().findViewById<Button>(R.id.buttonOrdersHistory)
        // Ripple background in the theme color.
        run {
            var corners = ViewStyler.buildCornerRadii(true, true, Dimens.dpToPx(activity, 5.0F))
            ViewStyler.applyRippleBackground(
                viewOrders,
                ordersButtonColor,
                false,
                corners,
                Dimens.dpToPx(activity, 1.0F).toInt()
            )
        }

        // Inside a parent fragment, the list's own nested scrolling is turned off.
        if (parentFragment != null)
            ViewCompat.setNestedScrollingEnabled(
                requireView().findViewById(
                    R.id.recyclerViewCartItems
                ), false
            )



        // Opens order history only for a signed-in user with stored orders; otherwise a toast says
        // why it cannot open.
        viewOrders.setOnClickListener {

            val user =
                activity
                    .dao.userDao().query().findFirst()
            if (user != null) {

                if (activity.dao.orderDao().count() > 0) {
                    SheetNavigator.openOrderHistory(activity)

                } else {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.no_order_registered),
                        Toast.LENGTH_SHORT
                    ).show()

                }
            } else {
                Toast.makeText(
                    activity, activity.getString(R.string.not_connected_to_see_orders),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        requireView().findViewById<TextView>(R.id.textViewNoDailyCart).setOnClickListener {
            SheetNavigator.openDailyCartInfo(
                activity
            )
        }

        // The more view passes itself as the popup anchor.
        requireView().findViewById<LinearLayout>(R.id.more).setOnClickListener{ view:View->
            showMoreMenu(view)
        }

        // Each guard returns quietly: catalog mode, no daily cart, or an empty cart stops the
        // click before any user check.
        placeOrderButton.setOnClickListener { v: View ->

            if (activity.getAppPreferences().paymentsCatalogMode) return@setOnClickListener

            // Reads availability straight from the activity's dao rather than through
            // isDailyCartAvailable.
            if (!activity.dao.dailyCartDao().isAvailable()) return@setOnClickListener
            val orderItems =
                activity.dao.cartDao().items()
                    .findAll()
            val orders = CartItemLists.toItemList(orderItems)
            if (orders.isEmpty()) return@setOnClickListener
            val user =
                activity.dao.userDao().query().findFirst()
            if (user != null) {
                if (Validators.isValidEmail(user.email)) {
                    SheetNavigator.openCheckout(
                        activity
                    )
                } else {
                    // Realm objects are bound to their thread and instance, so only the id goes to
                    // the async transaction, which looks the user up again there.
                    val userId = user.id

                    MaterialDialog.Builder(activity)
                        .title("Email")
                        .content("Renseignez votre email pour recevoir une copie de la commande")
                        .input(
                            "example@gmail.com",
                            null,
                            false,
                            { _: MaterialDialog, input: CharSequence ->
                                if (Validators.isValidEmail(input)) {
                                    // A valid email is saved asynchronously and checkout is not
                                    // opened here; a later tap finds the valid email and goes on
                                    // to checkout.
                                    activity
                                        .dao.realm
                                        .executeTransactionAsync { it ->
                                            AppDao(it)
                                                .userDao().updateEmail(userId, input.toString())
                                        }
                                } else {
                                    // An invalid entry only shows an error dialog, and the stored
                                    // email stays unchanged.
                                    MaterialDialog.Builder(activity)
                                        .title(R.string.invalid_email)
                                        .content("Veuillez renseigner un email valide")
                                        .positiveText(android.R.string.ok)
                                        .show()
                                }
                            })
                        .positiveText(R.string.register)
                        .cancelable(false)
                        .show()
                }
            } else {
                // With no user, a dialog offers login; cancelling it leaves the cart as it was.
                MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.connection_is_required))
                    .content(activity.getString(R.string.connect_to_continue_command))
                    .cancelable(true)
                    .positiveText(R.string.log_in)
                    .negativeText(activity.getResources().getString(android.R.string.cancel))
                    .onPositive { _: MaterialDialog, _: DialogAction ->
                        SheetNavigator.showLogin(
                            activity
                        )
                    }
                    .show()
            }
        }
    }
}
