/*
 * Shows a list of purchases as RecyclerView rows and opens the detail sheet for a tapped row. The
 * list arrives through setOrders, which redraws every row. Each row shows the date, a total
 * computed from price, discount and tax, and the order number in the activity's primary color. The
 * adapter also acts as the DividerProvider, giving the same divider above and below every row.
 */
package app.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.PriceFormatter
import app.commerce.helpers.ViewStyler
import app.dividers.DividerProvider
import app.model.Purchase
import app.navigation.SheetNavigator
import app.spacing.Spacing
import app.views.TextBinder
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R

class OrderAdapter(val activity: AppActivity) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>(), DividerProvider{
    /**
     * Null until setOrders is first called, so getItemCount reports 0 and no rows are bound before
     * then.
     */
    private var orders: List<Purchase>? = null
    private val textColor = activity.getPrimaryColor()
    /**
     * One shared divider drawable, which both decoration methods return whatever the position or
     * next item type.
     */
    private val divider = Spacing.DrawableSpacing(ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)!!)

    fun setOrders(orders: List<Purchase>) {
        this.orders = orders
        notifyDataSetChanged()
    }

    override fun getTopDecoration(position: Int): Spacing {
        return divider
    }

    override fun getBottomDecoration(position: Int, nextItemType: Int): Spacing {
        return divider
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        holder.bind(orders!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.holder_order, parent, false)

        return OrderViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return orders?.size ?: 0
    }

    inner class OrderViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        private val dateTextView: TextView
        private val totalTextView: TextView
        private val orderNumberTextView: TextView

        init {
            // The ripple background and view lookups run once per holder, when it is created, not
            // on each bind.
            itemView.background = ViewStyler.createRippleDrawable(textColor)
            dateTextView = itemView.findViewById(R.id.textViewDate)
            totalTextView = itemView.findViewById(R.id.textViewTotal)
            orderNumberTextView = itemView.findViewById(R.id.textViewNumOrder)
        }

        internal fun bind(purchase: Purchase) {
            // The listener is set again on every bind so that a recycled holder opens the purchase
            // it now shows, not an earlier one.
            itemView.setOnClickListener { view -> openOrder(this@OrderAdapter, purchase, view) }

            TextBinder.bind(dateTextView, purchase.date?.let { activity.dateFormatMedium.format(it) })
            // The total is price plus discount plus tax: 10.00 + 0.50 + 1.20 gives 11.7 before
            // formatting.
            totalTextView.text = PriceFormatter.formatPrice(activity, (purchase.price + purchase.discount + purchase.tax).toDouble())
            orderNumberTextView.text = activity.getString(R.string.command_x, purchase.id)
            orderNumberTextView.setTextColor(textColor)
        }

        private fun openOrder(adapter: OrderAdapter, purchase: Purchase, view: View) {
            SheetNavigator.showOrder(adapter.activity, purchase.id)
        }

    }
}
