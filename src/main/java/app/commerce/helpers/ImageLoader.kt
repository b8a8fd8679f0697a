/*
 * Puts an image into a view from a locally cached file when one is recorded, otherwise from a
 * remote URL. A SimpleDraweeView gets a file or remote URI. Any other ImageView is filled through
 * Picasso with center-crop and fit. Other views are left unchanged. Article images look up their
 * cached file by sheet id and image key. When an article has no large image URL, they fall back to
 * the environment's default image, which may itself be cached or remote.
 */
package app.commerce.helpers

import android.net.Uri
import android.view.View
import android.widget.ImageView
import app.model.AppEnvironment
import app.model.ImageFile
import app.model.SheetImage
import app.search.QueryBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.squareup.picasso.Picasso
import io.realm.Realm
import java.io.File

object ImageLoader {

    fun loadImage(image: ImageFile?, uri: String, view: View) {
        if (image != null && image.path.isNotEmpty()) {
            // SimpleDraweeView is tested first because it is itself an ImageView and would
            // otherwise take the Picasso branch.
            if (view is SimpleDraweeView)
                view.setImageURI(
                    Uri.Builder().scheme("file")
                        .path(image.path).build()
                )
            else if (view is ImageView)
                Picasso.get().load(File(image.path)).centerCrop().fit().into(view)
        } else {
            if (view is SimpleDraweeView)
                view.setImageURI(Uri.parse(uri))
            else if (view is ImageView) Picasso.get().load(uri).centerCrop().fit().into(view)
        }
    }

    private fun loadFallbackImage(
        realm: Realm,
        appEnvironment: AppEnvironment,
        view: View
    ) {
        val defaultImage = QueryBuilder.queryImageFile(
            realm,
            ImageFile.TYPE_DEFAULT_IMAGE,
            appEnvironment.id.toString(),
            appEnvironment.defaultImageKey
        ).findFirst()
        // When neither a cached default file nor a non-empty default URL exists, the view keeps
        // whatever it showed before.
        if (defaultImage != null && defaultImage.path.isNotEmpty()) {
            if (view is SimpleDraweeView) {
                view.setImageURI(
                    Uri.Builder().scheme("file")
                        .path(defaultImage.path)
                        .build()
                )
            } else if (view is ImageView) {
                Picasso.get().load(File(defaultImage.path)).centerCrop().fit().into(view)
            }
        } else if (appEnvironment.defaultImageUrl.isNotEmpty()) {
            if (view is SimpleDraweeView) {
                view.setImageURI(Uri.parse(appEnvironment.defaultImageUrl))
            } else if (view is ImageView) {
                Picasso.get().load(appEnvironment.defaultImageUrl).centerCrop().fit().into(view)
            }
        }
    }

    fun loadArticleImage(
        realm: Realm,
        appPreferences: AppEnvironment,
        sheetImage: SheetImage?,
        view: View,
        largeImage: Boolean = true
    ) {
        // A blank largeImageUrl sends even small-image requests to the fallback, without looking
        // at smallImageUrl.
        if (sheetImage == null || sheetImage.largeImageUrl.isBlank()) {
            loadFallbackImage(realm, appPreferences, view)
        } else {
            // largeImage picks both the cache type looked up here and the URL used when nothing is
            // cached; for example, false queries TYPE_SHEET_SMALL and loads smallImageUrl.
            val cachedImage = QueryBuilder.queryImageFile(
                realm,
                if (largeImage)
                    ImageFile.TYPE_SHEET_LARGE
                else ImageFile.TYPE_SHEET_SMALL,
                sheetImage.sheetId,
                sheetImage.imageKey
            ).findFirst()
            if (cachedImage != null && cachedImage.path.isNotEmpty()) {
                if (view is SimpleDraweeView)
                    view.setImageURI(
                        Uri.Builder().scheme("file").path(cachedImage.path).build()
                    )
                else if (view is ImageView)
                    Picasso.get().load(File(cachedImage.path)).centerCrop().fit().into(view)
            } else {
                if (view is SimpleDraweeView)
                    view.setImageURI(
                        Uri.parse(
                            if (largeImage)
                                sheetImage.largeImageUrl
                            else sheetImage.smallImageUrl
                        )
                    )
                else if (view is ImageView)
                    Picasso.get().load(
                        if (largeImage)
                            sheetImage.largeImageUrl
                        else sheetImage.smallImageUrl
                    ).centerCrop().fit().into(view)
            }
        }
    }
}
