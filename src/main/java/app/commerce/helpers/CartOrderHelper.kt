/*
 * Computes cart prices, saves the options chosen for a cart item, and shows the dialogs for adding
 * to the cart and finishing an order. Each write runs in a Realm async transaction and builds a
 * new AppDao over that transaction's own Realm, because Realm instances are bound to their thread.
 * Totals build up in layers: a unit price (sheet price plus each variation price), a line total
 * (unit price times quantity), a cart sum, and then shipping and tax. The thanks dialog starts
 * clearing the cart in the background and appears at once, without waiting for the clear to
 * finish.
 */
package app.commerce.helpers

import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import app.dao.AppDao
import app.model.CartItem
import app.model.ShippingOption
import app.navigation.SheetNavigator
import app.order.OrdersFragment
import utils.ActivityUtils
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import io.realm.Realm

object CartOrderHelper {
    fun saveCartItem(
        dao: AppDao,
        sheetId: String,
        quantity: Int,
        optionsIds: List<Long>,
        onSuccess: (() -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        // Both callbacks are optional and are skipped when null. If replaceOptions throws, Realm
        // rolls the transaction back and passes the error to onError.
        dao.realm.executeTransactionAsync({
            saveSheetOptions(
                sheetId,
                quantity,
                optionsIds,
                it
            )
        }, { onSuccess?.invoke() }, { onError?.invoke(it) })
    }

    private fun saveSheetOptions(
        sheetId: String,
        quantity: Int,
        optionsIds: List<Long>,
        realm: Realm
    ) {
        // Wraps the transaction's background realm instead of reusing the caller's dao. The
        // caller's realm belongs to another thread and cannot be used inside the async block.
        AppDao(realm).cartDao().replaceOptions(sheetId, quantity, optionsIds)
    }

    /**
     * Unit price is the sheet price (0 when null) plus the price of every non-null option's
     * variation. Example: a sheet at 10.0 with options at 1.5 and 2.0 gives 13.5. A null sheet or
     * a null variation throws.
     */
    fun cartItemTotal(cartItem: CartItem): Float {
        var total = cartItem.sheet!!.price ?: 0f
        for (option in cartItem.cartItemVariationOptions.filterNotNull()) {
            total += option.variation!!.price
        }
        return total
    }

    /**
     * Example: a unit price of 13.5 with quantity 2 gives 27.0.
     */
    fun cartItemLineTotal(cartItem: CartItem): Float =
        cartItemTotal(cartItem) * cartItem.quantity

    /**
     * An empty list gives 0.
     */
    fun cartTotal(cartItems: List<CartItem>): Float =
        cartItems.fold(0f) { total, cartItem -> total + cartItemLineTotal(cartItem) }

    /**
     * Shipping is added unless the option is null, its cost is null or 0, or the product total
     * already reaches freeThreshold. Example: a total of 45 with cost 5 and threshold 50 gives 50,
     * while a total of 50 stays 50.
     */
    fun cartTotalWithShipping(
        cartItemsFiltered: List<CartItem>,
        shippingOption: ShippingOption?
    ): Float {
        var total = cartTotal(cartItemsFiltered)

        shippingOption?.let {
            val cost = it.shippingCost ?: return@let
            if (cost == 0f) return@let
            val freeThreshold = it.freeThreshold

            // The threshold is inclusive, so a total exactly equal to it ships free.
            if (freeThreshold != null && total >= freeThreshold) return@let

            total += cost
        }

        return total
    }

    /**
     * Unlike cartTotalWithShipping, this requires a non-null shipping option and can also add a
     * flat tax. Example: subtotal 40, cost 5, free threshold 50, tax 2, tax threshold 30 and a
     * full order give 45. Shipping applies because 40 < 50, and tax is skipped because 40 ≥ 30.
     */
    fun cartTotalWithShippingAndTax(
        cartItemsFiltered: List<CartItem>,
        shipping: ShippingOption,
        isFullOrder: Boolean
    ): Float {
        val subtotal = cartTotal(cartItemsFiltered)
        var total = subtotal
        val cost = shipping.shippingCost
        val freeThreshold = shipping.freeThreshold
        val tax = shipping.taxAmount
        val taxThreshold = shipping.taxThreshold

        // Both thresholds are compared against the cart total without shipping
        cost?.let {
            if (it != 0f) {
                if (freeThreshold == null || !(subtotal >= freeThreshold)) {
                    total += cost
                }
            }
        }

        // Tax is added only for full orders with a non-null, non-zero amount. Without a
        // taxThreshold it is always added.
        if (isFullOrder && tax != null && tax != 0f) {
            if (taxThreshold == null || !(subtotal >= taxThreshold)) {
                total += tax
            }
        }

        return total
    }

    /**
     * Nothing is shown when the item has no sheet or quantity is 0 or less. quantity is the amount
     * just added and drives the plural title, while cartItem.quantity is the running count shown
     * in the body.
     */
    fun showAddedToCartDialog(activity: AppActivity, cartItem: CartItem, quantity: Int) {
        val sheet = cartItem.sheet

        if (sheet != null && quantity > 0) {
            MaterialDialog.Builder(activity).also {
                it.icon(
                    ContextCompat.getDrawable(activity, R.drawable.ic_cart_24)!!.apply {
                        colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            ContextCompat.getColor(
                                activity,
                                R.color.beauty_green
                            ),
                            BlendModeCompat.SRC_ATOP
                        )
                    }
                )
                    .title(
                        activity.resources.getQuantityString(
                            R.plurals.cart_item_added,
                            quantity,
                            quantity
                        )
                    )
                    .content(
                        sheet.title + " " + activity.getString(R.string.add_to_basket) +
                                "\n" + activity.getString(R.string.current_quantity) + " : " + cartItem.quantity
                    )
                    .negativeText(activity.getString(R.string.continue_shopping))
                // Without the showCart preference the dialog has only the continue-shopping
                // button, so there is no route to the cart from here.
                if (activity.getAppPreferences().showCart) {
                    it.positiveText(activity.getString(R.string.go_to_cart))
                        .onPositive { _, _ ->
                            SheetNavigator.openCart(activity)
                        }
                }
            }.show()
        }
    }

    /**
     * The cart clear runs asynchronously and is not awaited. The dialog and the optional update
     * check run right away on the caller's thread.
     */
    fun showOrderThanksDialog(activity: AppActivity) {
        activity.dao.realm.executeTransactionAsync { realm ->
            clearCartAfterOrder(realm)
        }
        activity.appUpdateLifecycle?.checkUpdate()
        MaterialDialog.Builder(activity)
            .title(activity.getString(R.string.thanks))
            .content(activity.getString(R.string.thanks_for_this_order))
            .negativeText(activity.getString(R.string.close))
            .positiveText(activity.getString(R.string.history))
            .cancelable(true)
            .onPositive { _, which ->
                ActivityUtils.showFragment(
                    activity.supportFragmentManager,
                    OrdersFragment.fragmentTag,
                    false,
                    true
                )
                // Only the history button leads on: close just closes the dialog.
                when (which) {
                    // The orders fragment is shown first, and then the navigator opens the order
                    // history.
                    DialogAction.POSITIVE -> SheetNavigator.openOrderHistory(activity)
                    else -> {}
                }
            }
            .show()
    }

    /**
     * Removes every cart entry through a DAO bound to the transaction's realm.
     */
    private fun clearCartAfterOrder(realm: Realm) {
        AppDao(realm).cartDao().clear()
    }

    /**
     * Clears the whole cart in the background with no completion callback, so callers cannot tell
     * when it has finished.
     */
    fun clearCartOnDismiss(activity: AppActivity) {
        activity.dao.realm.executeTransactionAsync { realm ->
            clearCartAfterDismiss(realm)
        }
    }

    /**
     * Does the same as clearCartAfterOrder and empties the entire cart.
     */
    private fun clearCartAfterDismiss(realm: Realm) {
        AppDao(realm).cartDao().clear()
    }
}
