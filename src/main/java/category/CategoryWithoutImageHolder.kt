package category

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.CategoryIcons
import app.model.Category
import app.theme.ThemeColorResolver
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity

/**
 * A category card without picture: the category's icon and title on its palette colour. The "list"
 * style lays them side by side, any other style one above the other.
 */
class CategoryWithoutImageHolder(
    view: View,
    private val activity: AppActivity,
    private val listener: CategoryClickListener
) : RecyclerView.ViewHolder(view) {
    private val layout: LinearLayout = view.findViewById(R.id.categoryLayout)
    private val icon: ImageView = view.findViewById(R.id.icon)
    private val title: TextView = view.findViewById(R.id.title)

    fun bind(category: Category, categoriesStyle: String) {
        val colors = ThemeColorResolver.resolveColors(activity.getAppPreferences())
        layout.setBackgroundColor(colors[category.colorIndex % colors.size])
        layout.orientation = if (categoriesStyle == STYLE_LIST) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        title.text = category.title
        icon.setImageResource(CategoryIcons.getCategoryIconRes(activity, category.iconName))
        icon.setColorFilter(Color.WHITE)
        itemView.setOnClickListener { listener.onCategoryClick(category) }
    }

    companion object {
        const val STYLE_LIST = "list"
    }
}
