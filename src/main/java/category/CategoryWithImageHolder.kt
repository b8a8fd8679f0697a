/*
 * Binds one category. It sets the title, looks up the image file in Realm by the category type, id
 * and image key, and hands it with the image name to the image loader. Tapping the card forwards
 * the category to the listener.
 */
package category

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.ImageLoader
import app.model.Category
import app.model.ImageFile
import app.search.QueryBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity

/** A category card showing the category's picture under its title. */
class CategoryWithImageHolder(
    view: View,
    private val activity: AppActivity,
    private val listener: CategoryClickListener
) : RecyclerView.ViewHolder(view) {
    private val image: SimpleDraweeView = view.findViewById(R.id.image)
    private val title: TextView = view.findViewById(R.id.title)

    fun bind(category: Category) {
        title.text = category.title
        // findFirst returns null when no matching file is stored; the image name is passed to the
        // loader either way.
        val imageFile = QueryBuilder.queryImageFile(activity.dao.realm, ImageFile.TYPE_CATEGORY, category.id, category.imageKey).findFirst()
        ImageLoader.loadImage(imageFile, category.imageName, image)
        // The click handler is set again on every bind, so a recycled card reports the category it
        // now shows.
        itemView.setOnClickListener { listener.onCategoryClick(category) }
    }
}
