/*
 * Lists one sheet's occurrences as chips tinted with the given color. Each chip is labelled with
 * its time range, or with an all-day string when no range is formatted. Tapping a chip opens an
 * OccurrenceDialogFragment for that occurrence. Assigning occurrences refreshes the whole list. As
 * a DividerProvider, it supplies 16 dp spacing at the start and end and 8 dp between items,
 * whatever the position.
 */
package app.sheets

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import app.commerce.helpers.SheetTimeFormatter
import app.model.Occurrence
import app.spacing.Spacing
import app.dividers.DividerProvider
import utils.Dimens

class SheetOccurrenceAdapter(
    val activity: AppActivity,
    val fragment: Fragment,
    val color: Int,
    private val sheetTitle: String,
    val sheetId: String
) : RecyclerView.Adapter<SheetOccurrenceAdapter.OccurrenceHolder>(), DividerProvider {

    /**
     * Converted from dp to pixels and truncated by toInt. At a density of 2.625, this gives 42 px
     * here and 21 px for smallSpacing.
     */
    private val largeSpacing = Spacing.FixedSpacing(Dimens.dpToPx(activity, 16f).toInt())
    private val smallSpacing = Spacing.FixedSpacing(Dimens.dpToPx(activity, 8f).toInt())
    /**
     * Null counts as an empty list. Every assignment redraws all items, because the setter calls
     * notifyDataSetChanged.
     */
    var occurrences: List<Occurrence>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OccurrenceHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.viewholder_sheet_occurrence, parent, false)
        return OccurrenceHolder(itemView)
    }

    override fun getItemCount(): Int {
        return occurrences?.size ?: 0
    }

    override fun onBindViewHolder(holder: OccurrenceHolder, position: Int) {
        holder.bind(occurrences!![position])
    }

    inner class OccurrenceHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * The item layout's background must be a GradientDrawable, or the cast throws. SRC_ATOP
         * paints the color over the drawable's own pixels, so the chip shape keeps its outline.
         */
        init {
            (itemView.background as GradientDrawable).colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP)
        }

        /**
         * The layout's root view must be a TextView. A null time range falls back to the all-day
         * string resource.
         */
        fun bind(sheetOccurrence: Occurrence) {
            (itemView as TextView).text = SheetTimeFormatter.formatTimeRange(sheetOccurrence)
                ?: itemView.getContext().getString(R.string.all_the_day)

            itemView.setOnClickListener { view ->
                openOccurrence(
                    this@SheetOccurrenceAdapter,
                    sheetOccurrence,
                    view
                )
            }
        }

        private fun openOccurrence(
            adapter: SheetOccurrenceAdapter,
            sheetOccurrence: Occurrence,
            view: View
        ) {
            // The dialog receives the hosting fragment, the sheet id and the tapped occurrence's
            // id. It is shown on the activity's fragment manager under the dialog's own tag.
            OccurrenceDialogFragment.newInstance(
                adapter.fragment,
                adapter.sheetId,
                sheetOccurrence.id
            ).show(
                adapter.activity.supportFragmentManager,
                OccurrenceDialogFragment.tag()
            )
        }

    }

    override fun getStartDecoration(position: Int): Spacing? {
        return largeSpacing
    }

    /**
     * Every gap between chips gets the same 8 dp, whatever the position or the next item's type.
     */
    override fun getSpanDecoration(position: Int, nextItemType: Int): Spacing? {
        return smallSpacing
    }

    override fun getEndDecoration(position: Int): Spacing? {
        return largeSpacing
    }


}
