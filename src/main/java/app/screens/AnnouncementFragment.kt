/*
 * Shows one stored announcement. newInstance puts its id into the arguments. Once the view exists,
 * the announcement is read from the activity's dao, and its title, formatted date, HTML body and
 * image fill the inflated layout.
 */
package app.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import com.squareup.picasso.Picasso

/** One announcement (a wall message): its image, title, date and text. */
class AnnouncementFragment : Fragment() {

    companion object {
        private const val ARG_ANNOUNCEMENT_ID = "announcementId"

        /**
         * The id lives in the arguments Bundle, so it survives the system recreating the fragment,
         * which a constructor parameter would not.
         */
        fun newInstance(announcementId: String): AnnouncementFragment {
            return AnnouncementFragment().also {
                it.arguments = Bundle().apply { putString(ARG_ANNOUNCEMENT_ID, announcementId) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_announcement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as AppActivity
        // A missing argument becomes an empty id. When no announcement matches, the method returns
        // and the layout stays unfilled, showing whatever its XML defaults are.
        val announcementId = requireArguments().getString(ARG_ANNOUNCEMENT_ID) ?: ""
        val announcement = activity.dao.announcementDao().queryById(announcementId).findFirst() ?: return
        view.findViewById<TextView>(R.id.textViewAnnouncementTitle).text = announcement.title
        view.findViewById<TextView>(R.id.textViewAnnouncementDate).text = announcement.formatCreated(activity)
        // The body is parsed as HTML, so markup renders as styled text instead of showing its
        // tags, and FROM_HTML_MODE_COMPACT keeps the spacing between blocks tight.
        view.findViewById<TextView>(R.id.textViewAnnouncementBody).text =
            HtmlCompat.fromHtml(announcement.body, HtmlCompat.FROM_HTML_MODE_COMPACT)
        val imageView = view.findViewById<ImageView>(R.id.imageViewAnnouncement)
        // An empty imageUri hides the view, which leaves no blank gap. Otherwise Picasso loads the
        // image asynchronously into it.
        if (announcement.imageUri.isNotEmpty()) {
            Picasso.get().load(announcement.imageUri).into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
    }
}
