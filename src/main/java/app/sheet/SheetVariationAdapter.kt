/*
 * Lists a sheet's variation options as rows, each showing a title and a formatted price, and
 * reports the tapped option to the owner through the callback. The owner hands in data with
 * setOptions, which replaces the whole list. Rows are bound from that list, and each row gets a
 * ripple background in the theme's primary color. Every row also gets the same divider as its top
 * decoration through getTopDecoration. A tap plays a bounce animation and, 200 ms later, passes
 * the option's identifier and title to the callback.
 */
package app.sheet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.PriceFormatter
import app.commerce.helpers.ViewStyler
import app.dividers.DividerProvider
import app.spacing.Spacing
import app.model.SheetVariationOption
import app.theme.ThemeColorResolver
import app.views.TextBinder
import com.mirivia.app720.app.AppActivity
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.lesscouts.janu.R

class SheetVariationAdapter(
    val activity: AppActivity,
    val callback: (variationOptionId: Long, variationOptionTitle: String) -> Unit
) : RecyclerView.Adapter<SheetVariationAdapter.OptionHolder>(), DividerProvider {

    val themeColor = ThemeColorResolver.primaryColor(activity.getAppPreferences())
    /**
     * The drawable is loaded once and shared by every position; the !! throws while the adapter is
     * being built if it can't be loaded.
     */
    private val dividerDecoration = Spacing.DrawableSpacing(ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)!!)
    /**
     * This stays null until setOptions is first called, so getItemCount returns 0 and
     * onBindViewHolder is never asked to index into it.
     */
    private var options: List<SheetVariationOption>? = null

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        options?.let { options -> holder.bind(options[position]) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.holder_sheet_variation_option, parent, false)
        return OptionHolder(view)
    }

    fun setOptions(options: List<SheetVariationOption>) {
        this.options = options
        // No diff is computed between the old and new lists, so every row is redrawn.
        notifyDataSetChanged()
    }

    override fun getTopDecoration(position: Int) = dividerDecoration

    override fun getItemCount() = options?.size ?: 0

    inner class OptionHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val titleView: TextView = itemView.findViewById(R.id.textViewTitle)
        private val priceView: TextView = itemView.findViewById(R.id.textViewPrice)

        init {
            itemView.background = ViewStyler.createRippleDrawable(themeColor)
        }

        fun bind(sheetVariationOption: SheetVariationOption) {
            // variant may be null, so title may be null: TextBinder receives it as it is, while
            // the callback gets an empty string through orEmpty.
            val title = sheetVariationOption.variant?.title

            TextBinder.bind(titleView, title)
            priceView.text = PriceFormatter.formatPrice(activity, sheetVariationOption.price.toDouble(), false, true)

            // The id is kept in a local so the listener reports the option bound here, even if the
            // holder is later rebound.
            val optionId = sheetVariationOption.identifier
            itemView.setOnClickListener { view ->
                YoYo.with(Techniques.BounceIn).duration(200L).playOn(view)
                // Report the choice once the bounce animation has played
                view.postDelayed({
                    callback(optionId, title.orEmpty())
                }, 200L)
            }
        }
    }
}
