/*
 * setItems replaces the whole list and redraws every row. Each holder reads its row's quantity,
 * sheet title, variant titles and line total from the cart item. As a DividerProvider, the adapter
 * returns one shared drawable spacing for the gap below each row that has a row after it.
 */
package cart

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.CartOrderHelper
import app.commerce.helpers.PriceFormatter
import app.dividers.DividerProvider
import app.model.CartItem
import app.spacing.Spacing
import app.views.TextBinder
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity

/** The cart's rows: quantity, product, chosen options and the line total; a divider between rows. */
class CartItemsAdapter(val activity: AppActivity) : RecyclerView.Adapter<CartItemsAdapter.CartItemHolder>(), DividerProvider {
    private var items: List<CartItem> = emptyList()
    /**
     * The gap is the divider drawable's intrinsic height, at least 1 px. The !! throws if the
     * resource cannot be loaded.
     */
    private val divider = Spacing.DrawableSpacing(ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)!!)

    fun setItems(items: List<CartItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * A next item type of -1 is taken to mean there is no following row, so the last row gets no
     * divider.
     */
    override fun getBottomDecoration(itemType: Int, nextItemType: Int): Spacing? = if (nextItemType != -1) divider else null

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartItemHolder =
        CartItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_cart_item, parent, false))

    override fun onBindViewHolder(holder: CartItemHolder, position: Int) = holder.bind(items[position])

    inner class CartItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val quantityView: TextView = view.findViewById(R.id.textViewQuantity)
        private val titleView: TextView = view.findViewById(R.id.textViewTitle)
        private val variationsView: TextView = view.findViewById(R.id.textViewVariations)
        private val priceView: TextView = view.findViewById(R.id.textViewPrice)

        fun bind(item: CartItem) {
            quantityView.text = item.quantity.toString()
            titleView.text = item.sheet?.title
            // Options whose variation or variant is missing are skipped, and options titled Red
            // and XL show as "Red, XL". With no titles left, the joined string is empty and
            // TextBinder hides the view.
            TextBinder.bind(variationsView, item.cartItemVariationOptions.mapNotNull { it.variation?.variant?.title }.joinToString(", "))
            // The line total comes as a Float and is widened to Double for the formatter.
            priceView.text = PriceFormatter.formatPrice(activity, CartOrderHelper.cartItemLineTotal(item).toDouble())
        }
    }
}
