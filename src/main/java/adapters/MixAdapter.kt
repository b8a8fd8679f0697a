/*
 * Shows a list of sheet rows and category rows, all in one row layout, and opens the tapped row's
 * sheet or category. The caller swaps the whole list through setItemsUnchecked and then sends
 * RecyclerView the change notices itself. Each bind sets the row's texts, picture and click target
 * from the item. Items that are neither a SheetInstance nor a Category get no binding.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.CategoryIcons
import app.commerce.helpers.ImageLoader
import app.model.Category
import app.model.SheetInstance
import app.navigation.SheetNavigator
import app.theme.ThemeColorResolver
import com.facebook.drawee.view.SimpleDraweeView
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity

/**
 * A list mixing sheets, sheet occurrences (SheetInstance) and categories, one row each; a tap
 * opens the row's sheet (in the given category, when there is one) or category.
 */
class MixAdapter(
    private val activity: AppActivity,
    private val fragment: Fragment,
    private val category: Category?
) : RecyclerView.Adapter<MixAdapter.RowHolder>() {

    var items: MutableList<Any> = ArrayList()
        private set

    /** Replaces the rows without notifying: the caller dispatches the changes. */
    fun setItemsUnchecked(items: List<Any>) {
        // The list given is copied, so later changes to the caller's list do not reach the
        // adapter.
        this.items = items.toMutableList()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(fragment.requireContext()).inflate(R.layout.holder_mix_row, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // Rows are chosen by the item's runtime type, because the list holds Any.
        when (val item = items[position]) {
            is SheetInstance -> holder.bindSheet(item)
            is Category -> holder.bindCategory(item)
        }
    }

    inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: SimpleDraweeView = view.findViewById(R.id.image)
        private val title: TextView = view.findViewById(R.id.title)
        private val subtitle: TextView = view.findViewById(R.id.subtitle)

        fun bindSheet(instance: SheetInstance) {
            val sheet = instance.sheet
            title.text = sheet.title
            // The subtitle takes the occurrence's start date in the activity's medium date format.
            // Without an occurrence it takes the sheet's place, and without a place it is empty.
            subtitle.text = instance.occurrence?.let { activity.dateFormatMedium.format(it.dateStart) } ?: sheet.place ?: ""
            // Rows are recycled, and bindCategory paints a category colour behind the picture, so
            // that colour is cleared here (0 is transparent).
            image.setBackgroundColor(0)
            ImageLoader.loadArticleImage(activity.dao.realm, activity.getAppPreferences(),
                sheet.photos.firstOrNull { it.isMain } ?: sheet.photos.firstOrNull(), image, false)
            val sheetId = sheet.id
            // The category this adapter was built for overrides the sheet's own category.
            val categoryId = category?.id ?: sheet.categoryId
            itemView.setOnClickListener { SheetNavigator.openSheet(activity, sheetId, categoryId, instance.occurrence?.id) }
        }

        fun bindCategory(item: Category) {
            title.text = item.title
            subtitle.text = ""
            val colors = ThemeColorResolver.resolveColors(activity.getAppPreferences())
            // colorIndex wraps around the palette, e.g. index 7 with 5 colours uses colour 2.
            image.setBackgroundColor(colors[item.colorIndex % colors.size])
            image.setImageResource(CategoryIcons.getCategoryIconRes(activity, item.iconName))
            itemView.setOnClickListener { SheetNavigator.openCategory(activity, item) }
        }
    }
}
