/*
 * Lists sheets as cards of one fixed width, each showing the sheet's title, its main photo and the
 * date range of its first occurrence, and opens the tapped sheet. updateSheets stores the list and
 * the id of the sheet currently on screen. getItemCount reports zero until a list is stored, so
 * the non-null assertion in onBindViewHolder only runs once data exists. Each click passes the
 * tapped sheet's id and the stored sheetId to SheetNavigator.
 */
package app.sheets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.lesscouts.janu.R
import app.navigation.SheetNavigator
import app.commerce.helpers.ImageLoader
import app.commerce.helpers.SheetTimeFormatter
import app.model.Sheet
import app.views.TextBinder
import app.theme.ThemeColorResolver

class OtherSheetAdapter(
    private val activity: AppActivity,
    private val columnWidth: Int
) : RecyclerView.Adapter<OtherSheetAdapter.OtherSheetHolder>() {
    /**
     * Id of the sheet currently on screen. Other classes can read it, but only updateSheets
     * changes it.
     */
    var sheetId: String? = null
        private set
    /**
     * Resolved once from the app preferences when the adapter is built, then applied to the date
     * view of every holder.
     */
    private val textColor: Int = ThemeColorResolver.primaryColor(activity.getAppPreferences())
    private var sheets: List<Sheet>? = null

    fun updateSheets(
        sheets: List<Sheet>,
        currentSheetId: String?
    ) {
        this.sheets = sheets
        sheetId = currentSheetId
    }

    override fun getItemCount(): Int {
        return sheets?.size ?: 0
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): OtherSheetHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.holder_sheet_other, parent, false)
        val holder = OtherSheetHolder(itemView)
        val layoutParams = holder.itemView.layoutParams
        // Every card gets the same width whatever the layout file says. For example, a columnWidth
        // of 300 makes each item 300 px wide.
        layoutParams.width = columnWidth
        holder.itemView.layoutParams = layoutParams
        return holder
    }

    override fun onBindViewHolder(
        holder: OtherSheetHolder,
        position: Int
    ) {
        holder.bind(sheets!!.get(position))
    }

    inner class OtherSheetHolder(v: View) : RecyclerView.ViewHolder(
        v
    ) {
        private val dateView: TextView = itemView.findViewById(R.id.textViewOtherSheetDate)
        private val titleView: TextView = itemView.findViewById(R.id.textViewOtherSheetTitle)
        private val imageView: SimpleDraweeView = itemView.findViewById(R.id.simpleDraweeViewSheetOther)

        init {
            // Set once per holder in init rather than in bind, since the color stays the same for
            // the adapter's lifetime.
            dateView.setTextColor(textColor)
        }

        fun bind(sheet: Sheet) {
            titleView.setText(sheet.title)
            // Shows the first media flagged as main, or nothing if there is none
            ImageLoader.loadArticleImage(
                activity.dao.realm,
                activity.getAppPreferences(),
                sheet.photos.firstOrNull { sheetMedia -> sheetMedia.isMain },
                imageView
            )
            // Only the first occurrence is shown. A sheet without occurrences gets its date view
            // hidden.
            val occurrence = sheet.occurrences.firstOrNull()
            if (occurrence == null) {
                dateView.setVisibility(View.GONE)
            } else {
                // The preference cutOffTime goes to the formatter, and the activity's medium date
                // format is used for both formats of the range.
                TextBinder.bind(
                    dateView,
                    SheetTimeFormatter.formatDateRange(
                        activity.getAppPreferences().cutOffTime,
                        occurrence,
                        activity.dateFormatMedium,
                        activity.dateFormatMedium
                    )
                )
            }
            // Captured when bind runs, so the listener opens the sheet bound at that moment.
            val id = sheet.id
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    openSheet(this@OtherSheetAdapter, id, view)
                }
            })
        }

        private fun openSheet(
            adapter: OtherSheetAdapter,
            sheetId: String,
            view: View
        ) {
            // The adapter's sheetId is read at click time, so it reflects the latest updateSheets
            // call.
            SheetNavigator.navigateToSheet(adapter.activity, sheetId, adapter.sheetId)
        }
    }
}
