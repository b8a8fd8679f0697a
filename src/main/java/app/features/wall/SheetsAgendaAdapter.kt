/*
 * Shows a list of SheetInstance values with the shared sheet card holder. Every card gets the same
 * fixed width. updateSheets replaces the list, and each position binds straight from it.
 */
package app.features.wall

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.SheetInstance
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity

/** The wall's agenda strip: cards of itemWidth for the next occurrences, each with its date. */
class SheetsAgendaAdapter(
    private val activity: AppActivity,
    private val itemWidth: Int
) : RecyclerView.Adapter<SheetCardHolder>() {
    private var sheets: List<SheetInstance> = emptyList()

    /**
     * Full redraw on every update; callers pass the complete list each time.
     */
    fun updateSheets(sheets: List<SheetInstance>) {
        this.sheets = sheets
        notifyDataSetChanged()
    }

    override fun getItemCount() = sheets.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SheetCardHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.wall_strip_card, parent, false)
        // The width is applied before the holder exists, so every card created here has itemWidth.
        view.layoutParams.width = itemWidth
        return SheetCardHolder(view, activity)
    }

    override fun onBindViewHolder(holder: SheetCardHolder, position: Int) {
        holder.bind(sheets[position])
    }
}
