/*
 * Fills a recycled news row from an Announcement on each bind. The ripple tinted with the
 * fragment's selected colour is set once per holder in init, while the texts, the picture's
 * visibility and the click target are set again on every bind.
 */
package message

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.ImageLoader
import app.commerce.helpers.ViewStyler
import app.features.wall.WallFragment
import app.model.Announcement
import app.navigation.SheetNavigator
import app.views.TextBinder
import com.mirivia.app720.app.AppActivity
import databinding.MessageWithAvatarBinding

/** A message of the wall's news list: its picture, title, date and text; a tap opens it. */
class MessageWithAvatarHolder(
    private val binding: MessageWithAvatarBinding,
    private val activity: AppActivity,
    private val fragment: WallFragment
) : RecyclerView.ViewHolder(binding.root) {

    init {
        binding.root.background = ViewStyler.createRippleDrawable(fragment.getSelectedColor())
    }

    fun bind(message: Announcement) {
        binding.title.text = message.title
        binding.date.text = message.formatCreated(activity)
        TextBinder.bind(binding.body, message.body)
        // Visibility is set in both branches because rows are reused: a message without an image
        // must hide a picture left over from an earlier bind.
        if (message.imageUri.isNotEmpty()) {
            binding.avatar.visibility = View.VISIBLE
            ImageLoader.loadImage(null, message.imageUri, binding.avatar)
        } else {
            binding.avatar.visibility = View.GONE
        }
        val messageId = message.id
        itemView.setOnClickListener { SheetNavigator.openAnnouncement(activity, messageId) }
    }
}
