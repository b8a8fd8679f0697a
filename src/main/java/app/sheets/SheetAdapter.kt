/*
 * Feeds a RecyclerView with a sheet's photos. setItems swaps the whole list and redraws every row.
 * Each holder passes its photo to ImageLoader together with the activity's Realm and preferences,
 * then sets a tap to open the navigator with the sheet id and the row's index.
 */
package app.sheets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.ImageLoader
import app.model.SheetImage
import app.navigation.SheetNavigator
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity

/** The photo grid of a gallery sheet; a tap opens the photo viewer at that photo. */
class SheetAdapter(
    private val activity: AppActivity,
    private val sheetId: String
) : RecyclerView.Adapter<SheetAdapter.PhotoHolder>() {
    private var photos: List<SheetImage> = emptyList()

    fun setItems(photos: List<SheetImage>) {
        this.photos = photos
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder =
        PhotoHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_gallery_photo, parent, false))

    override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
        holder.bind(photos[position], position)
    }

    inner class PhotoHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(photo: SheetImage, position: Int) {
            ImageLoader.loadArticleImage(activity.dao.realm, activity.getAppPreferences(), photo, itemView, false)
            // The row position becomes the viewer's start page. It points at the same photo only
            // when setItems was given the sheet's photos in their stored order.
            itemView.setOnClickListener { SheetNavigator.openPhoto(activity, sheetId, position) }
        }
    }
}
