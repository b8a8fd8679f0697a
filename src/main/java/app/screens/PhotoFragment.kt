/*
 * Shows the stored photos of one sheet in a swipeable pager. newInstance packs the sheet id and
 * start position into the arguments. onViewCreated reads them back, looks the sheet up through the
 * activity's dao, hands a copy of its photo list to the private PagerAdapter and then selects the
 * requested page. The adapter creates one PhotoView per page when the pager asks for it and
 * removes that view when the pager drops the page.
 */
package app.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.model.SheetImage
import com.github.chrisbanes.photoview.PhotoView
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import com.squareup.picasso.Picasso

/** The photo viewer: a sheet's photos, full screen and zoomable, opened at one of them. */
class PhotoFragment : Fragment() {

    companion object {
        private const val ARG_SHEET_ID = "sheetId"
        private const val ARG_POSITION = "position"

        fun newInstance(sheetId: String, position: Int): PhotoFragment {
            return PhotoFragment().also {
                it.arguments = Bundle().apply {
                    putString(ARG_SHEET_ID, sheetId)
                    putInt(ARG_POSITION, position)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as AppActivity
        // A missing id argument becomes an empty string for the lookup. When no sheet is found,
        // the method returns before any adapter is set, so the pager stays empty.
        val sheet = activity.dao.sheetDao().findById(requireArguments().getString(ARG_SHEET_ID) ?: "") ?: return
        val viewPager = view.findViewById<ViewPager>(R.id.viewPagerPhotos)
        // The adapter is set before currentItem so that pages exist for the stored position to
        // select.
        viewPager.adapter = PhotoAdapter(sheet.photos.toList())
        viewPager.currentItem = requireArguments().getInt(ARG_POSITION)
    }

    private class PhotoAdapter(private val photos: List<SheetImage>) : PagerAdapter() {
        override fun getCount(): Int = photos.size

        /**
         * The object returned by instantiateItem is the PhotoView itself, so matching is plain
         * equality with the page view.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val photoView = PhotoView(container.context)
            val url = photos[position].largeImageUrl
            // A photo whose large URL is empty is never passed to Picasso and its page stays
            // blank.
            if (url.isNotEmpty()) Picasso.get().load(url).into(photoView)
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return photoView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
