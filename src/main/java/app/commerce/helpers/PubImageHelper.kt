/*
 * Shows advertisements in two ways: a fullscreen dialog for one ad, and slides in a banner pager.
 * Each ad image comes from a cached file when its record exists and the file is still on disk,
 * otherwise from the ad's remote URL. Banner-type ads in the dialog and banner-enabled ads in the
 * pager use the banner image. Other ads in the dialog use the regular image. Tapping an image
 * closes the dialog, if one is open, and opens the ad through SheetNavigator.
 */
package app.commerce.helpers

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.model.Ad
import app.model.ImageFile
import app.navigation.SheetNavigator
import app.search.QueryBuilder
import app.sheets.ui.BannerAdPager
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.common.util.ViewPagerCustomDuration
import com.lesscouts.janu.R
import com.squareup.picasso.Picasso
import java.io.File

object PubImageHelper {

    fun showImageDialog(activity: AppActivity, id: Long) {
        // Only an active ad with this id is shown; if none matches, nothing is saved or displayed.
        val ad = activity.dao.realm
            .where(Ad::class.java)
            .equalTo("id", id)
            .equalTo("active", true)
            .findFirst()

        ad?.let {
            // The ad is recorded as displayed before the dialog is built, so it counts as shown
            // even if its image later fails to load.
            activity.myPreferenceManager.saveDisplayedAd(it.id.toString())

            val view = LayoutInflater.from(activity).inflate(R.layout.fragment_image_pub, null)
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val imageView = view.findViewById<ImageView>(R.id.imageView_image)
            val clear = view.findViewById<ImageView>(R.id.clear)
            clear.setImageDrawable(
                ContextCompat.getDrawable(
                    activity,
                    R.drawable.ic_close
                )
            )
            clear.setOnClickListener { dismissDialog(dialog, it) }

            if (it.type == Ad.TYPE_BANNER || it.type == Ad.TYPE_INLINE_BANNER) {

                val image = QueryBuilder.queryImageFile(
                    activity.dao.realm,
                    ImageFile.TYPE_AD_BANNER,
                    it.id.toString(),
                    it.bannerImageKey
                ).findFirst()

                // A record whose file no longer exists still falls back to the URL, because the
                // file is checked with exists() before loading.
                if (image != null) {
                    val file = File(image.path)
                    if (file.exists())
                        Picasso.get().load(file).centerInside().fit().into(imageView)
                    else
                        Picasso.get().load(it.bannerImageUrl).centerInside().fit().into(imageView)
                } else
                    Picasso.get().load(it.bannerImageUrl).centerInside().fit().into(imageView)
            } else {
                val image = QueryBuilder.queryImageFile(
                    activity.dao.realm,
                    ImageFile.TYPE_AD_IMAGE,
                    it.id.toString(),
                    it.imageKey
                ).findFirst()
                if (image != null) {
                    val file = File(image.path)
                    if (file.exists())
                        Picasso.get().load(file).centerInside().fit().into(imageView)
                    else
                        Picasso.get().load(it.imageUrl).centerInside().fit().into(imageView)
                } else
                    Picasso.get().load(it.imageUrl).centerInside().fit().into(imageView)

            }
            // The listener uses the requested id, which equals the found ad's id because the query
            // matched on it.
            imageView.setOnClickListener { openImageDetail(dialog, activity, id, it) }
            dialog.setContentView(view)
            dialog.show()
        }
    }

    private fun dismissDialog(dialog: Dialog, view: View) {
        // cancel() dismisses the dialog and would also fire a cancel listener, though none is set
        // here.
        dialog.cancel()
    }

    private fun openImageDetail(dialog: Dialog, activity: AppActivity, id: Long, view: View) {
        dialog.dismiss()
        SheetNavigator.openAd(activity, id)
    }

    fun createAdPager(activity: AppActivity, viewPagerAds: ViewPagerCustomDuration): BannerAdPager<Ad> {
        // Passes AdBinder as the per-slide binder and the given view pager; the numeric arguments
        // go to BannerAdPager unchanged.
        return BannerAdPager(
            activity,
            AdBinder(activity),
            R.layout.viewholder_banner_ad,
            3.0,
            2.0,
            2000,
            true,
            3000L,
            4000L,
            viewPagerAds
        )
    }

    /**
     * Implements Function3 so BannerAdPager can call it like a lambda with the slide view, the ad
     * and its position.
     */
    private class AdBinder(private val activity: AppActivity) :
        Function3<View, Ad, Int, Unit> {
        override fun invoke(viewAd: View, ad: Ad, position: Int) {
            bindAd(viewAd, ad, position)
        }

        private fun bindAd(viewAd: View, ad: Ad, position: Int) {
            if (ad.isBannerEnabled) {
                val image = QueryBuilder.queryImageFile(
                    activity.dao.realm,
                    ImageFile.TYPE_AD_BANNER,
                    ad.id.toString(),
                    ad.bannerImageKey
                ).findFirst()
                if (image != null) {
                    val file = File(image.path)
                    if (file.exists())
                        // The slide view is cast to ImageView, so the view passed in must be an
                        // ImageView or the cast throws ClassCastException.
                        Picasso.get().load(file).centerCrop().fit().into(viewAd as ImageView)
                    else
                        Picasso.get().load(ad.bannerImageUrl).centerCrop().fit().into(viewAd as ImageView)
                } else
                    Picasso.get().load(ad.bannerImageUrl).centerCrop().fit().into(viewAd as ImageView)

                // The listener captures only the id, not the Realm ad object.
                val adId = ad.id
                viewAd.setOnClickListener { openAdDetail(activity, adId, it) }
            } else {
                // Clears any listener set before on this view, so a slide for an ad without a
                // banner does not open another ad.
                viewAd.setOnClickListener(null)
            }
        }

        private fun openAdDetail(activity: AppActivity, id: Long, view: View) {
            SheetNavigator.openAd(activity, id)
        }

    }
}
