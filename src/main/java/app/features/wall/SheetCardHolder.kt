/*
 * Binds one SheetInstance into a card view and wires its tap. The sheet supplies title and
 * picture. The optional occurrence supplies the date line and is passed on to the navigator when
 * the card is tapped.
 */
package app.features.wall

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.ImageLoader
import app.model.SheetInstance
import app.navigation.SheetNavigator
import com.facebook.drawee.view.SimpleDraweeView
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity

/** A sheet card of the wall's strips: picture, occurrence date when there is one, title; a tap opens the sheet. */
class SheetCardHolder(view: View, private val activity: AppActivity) : RecyclerView.ViewHolder(view) {
    private val image: SimpleDraweeView = view.findViewById(R.id.image)
    private val subtitle: TextView = view.findViewById(R.id.subtitle)
    private val title: TextView = view.findViewById(R.id.title)

    fun bind(instance: SheetInstance) {
        val sheet = instance.sheet
        title.text = sheet.title
        // Set to "" without an occurrence so a recycled card drops the previous date.
        subtitle.text = instance.occurrence?.let { activity.dateFormatMedium.format(it.dateStart) } ?: ""
        // Prefers the photo flagged as main, falls back to the first photo, and passes null when
        // there are none.
        ImageLoader.loadArticleImage(activity.dao.realm, activity.getAppPreferences(),
            sheet.photos.firstOrNull { it.isMain } ?: sheet.photos.firstOrNull(), image, false)
        val sheetId = sheet.id
        val categoryId = sheet.categoryId
        // The listener is replaced on each bind, so a recycled card always opens the sheet it
        // currently shows.
        itemView.setOnClickListener { SheetNavigator.openSheet(activity, sheetId, categoryId, instance.occurrence?.id) }
    }
}
