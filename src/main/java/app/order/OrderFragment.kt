/*
 * Shows one purchase in a fragment that can be shown as a dialog, and keeps it up to date from a
 * Realm query. The order id comes from the newInstance arguments or, after recreation, from the
 * saved state. Each onResume starts an async query for that id and registers a change listener,
 * and onPause removes it, so updates arrive only while the fragment is resumed. Each change either
 * rebinds the whole view through bindOrder, which rebuilds the item rows from scratch, or pops the
 * back stack when the object is no longer valid.
 */
package app.order

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.commerce.helpers.PriceFormatter
import app.model.Product
import app.model.Purchase
import app.views.TextBinder
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import io.realm.ObjectChangeSet
import java.text.DecimalFormat

class OrderFragment : DialogFragment() {
    companion object {
        val fragmentTag: String = "OrderFragment"

        private val argOrderId = "orderId"

        /**
         * Stores the id under argOrderId, the same key that onCreate reads and onSaveInstanceState
         * writes, so the id survives recreation.
         */
        fun newInstance(orderId: Long): OrderFragment {
            val args = Bundle()
            args.putLong(argOrderId, orderId)
            val fragment = OrderFragment()
            fragment.arguments = args
            return fragment
        }

        // Rebinds the order on change, otherwise leaves the screen
        private fun onOrderChanged(fragment: OrderFragment, purchase: Purchase, changeSet: ObjectChangeSet?) {
            if (purchase.isValid) {
                fragment.bindOrder(purchase)
            } else {
                fragment.appActivity.supportFragmentManager.popBackStack()
            }
        }

    }

    lateinit var appActivity: AppActivity
    private var orderId: Long = 0
    private var order: Purchase? = null
    private var textColor: Int = 0

    /**
     * Rewrites every field of the view from the given purchase and rebuilds the item list, so
     * repeated calls leave no rows from an earlier bind. It needs the view to exist, since
     * requireView throws otherwise.
     */
    private fun bindOrder(purchase: Purchase) {
        // The activity's toolbar title gets the same order-number text as the view below.
        val textViewOrderNumber = appActivity.findViewById<TextView>(R.id.toolbarTitle)
        textViewOrderNumber.text = getString(R.string.command_x, purchase.id)

        val decimalFormat = DecimalFormat()
        decimalFormat.maximumFractionDigits = 2
        decimalFormat.minimumFractionDigits = 2


        val orderNumberView = requireView().findViewById<TextView>(R.id.textViewNumOrder)
        orderNumberView.text = getString(R.string.command_x, purchase.id)
        orderNumberView.setTextColor(textColor)

        val textViewDate = requireView().findViewById<TextView>(R.id.textViewDate)
        TextBinder.bind(textViewDate, purchase.date?.let { appActivity.dateFormatMedium.format(it) })

        val textViewTotal = requireView().findViewById<TextView>(R.id.textViewOrderTotal)
        // This is the same sum as in the list rows: 20 + 1 + 2 gives 23 before formatting.
        textViewTotal.text = PriceFormatter.formatPrice(appActivity, (purchase.price + purchase.discount + purchase.tax).toDouble());

        // Removal orders show a fixed string instead of the stored payment method.
        if (purchase.paymentType == Purchase.TYPE_REMOVAL) {
            requireView().findViewById<TextView>(R.id.textViewPaymentMethod).text = getString(R.string.payment_removal)
        } else {
            requireView().findViewById<TextView>(R.id.textViewPaymentMethod).text = purchase.paymentMethod
        }
        requireView().findViewById<TextView>(R.id.textViewDiscount).text = PriceFormatter.formatPrice(appActivity, purchase.discount.toDouble(), false, true);
        requireView().findViewById<TextView>(R.id.textViewTax).text = PriceFormatter.formatPrice(appActivity, purchase.tax.toDouble(), false, true)

        // Running subtotal, the sum of each product's price as added in the loop. With prices 4.50
        // and 3.00 it ends at 7.50.
        var total = 0.0f

        val products: MutableList<Product> = ArrayList();
        // Copies the purchase's items into a plain list before iterating.
        products.addAll(purchase.items);

        val linearLayoutOrderItems = requireView().findViewById<LinearLayout>(R.id.linearLayoutOrderItems)
        // Clears the rows from the previous bind, since each change rebinds into the same layout.
        linearLayoutOrderItems.removeAllViews()
        products.forEachIndexed { index, product ->
                val linearLayout = layoutInflater.inflate(
                        R.layout.order_item,
                        requireView().findViewById(R.id.linearLayoutOrderItems),
                        false
                ) as LinearLayout

                val title = linearLayout.findViewById<TextView>(R.id.textViewOrderItemTitle)
                val quantity = linearLayout.findViewById<TextView>(R.id.textViewOrderItemQuantity)
                val totalItem = linearLayout.findViewById<TextView>(R.id.textViewOrderItemTotal)
                val variationsTextView = linearLayout.findViewById<TextView>(R.id.textViewOrderItemVariations)
                val variations = product.variations;
                // Variation titles are joined with a comma and a line break, with none after the
                // last, so titles Red and Large give "Red,\nLarge". With no variations the text
                // view is hidden.
                if (!variations.isEmpty()) {
                    val builder = StringBuilder()
                    var i = 0;
                    for (variation in variations) {
                        builder.append(variation.title);
                        if (i < variations.size - 1) {
                            builder.append(",\n")
                        }
                        i++;
                    }
                    val variationsString = builder.toString()
                    variationsTextView.text = variationsString;
                } else {
                    variationsTextView.visibility = View.GONE
                }
                total += product.price
                title.text = product.title
                quantity.text = product.quantity.toString()
                totalItem.text = PriceFormatter.formatPrice(appActivity, product.price.toDouble(), false, false)
                // Separators go only between rows. The first item gets none, so three items
                // produce three rows and two separators.
                if (index != 0) {
                    requireView().findViewById<LinearLayout>(R.id.linearLayoutOrderItems).addView(
                            layoutInflater.inflate(
                                    R.layout.line_separator_px,
                                    requireView().findViewById<LinearLayout>(R.id.linearLayoutOrderItems),
                                    false
                            )
                    )
                }
                requireView().findViewById<LinearLayout>(R.id.linearLayoutOrderItems).addView(linearLayout)
        }

        // The subtotal uses the two-argument PriceFormatter call, unlike the per-item, discount
        // and tax prices, which pass extra flags.
        requireView().findViewById<TextView>(R.id.textViewSubtotal).text = PriceFormatter.formatPrice(appActivity, total.toDouble());
    }

    private fun observeOrder() {
        // observeOrder runs on every resume. The previous instance gets removeAllChangeListeners()
        // first, the same call onPause makes, before it is replaced below.
        order?.removeAllChangeListeners()

        // findFirstAsync returns at once. The data arrives later through the change listener,
        // which then calls onOrderChanged.
        val orderResult = appActivity.dao.orderDao().queryById(orderId).findFirstAsync()

        orderResult.addChangeListener<Purchase> { purchase: Purchase, changeSet ->
            onOrderChanged(this, purchase, changeSet)
        }

        order = orderResult
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appActivity = activity as AppActivity
        // Saved state is preferred over the fragment arguments, and both hold the id under
        // argOrderId. With neither, orderId stays 0.
        val args = savedInstanceState ?: arguments
        if (args != null) {
            orderId = args.getLong(argOrderId)
        }

        textColor = appActivity.getPrimaryColor()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_order, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(argOrderId, orderId)
    }

    override fun onResume() {
        super.onResume()
        observeOrder()
    }

    override fun onPause() {
        // Removing the listeners before super.onPause stops updates while the fragment is not
        // resumed. onResume registers them again.
        order?.removeAllChangeListeners()
        super.onPause()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Hides the dialog's title bar when the fragment is shown as a dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }
}
