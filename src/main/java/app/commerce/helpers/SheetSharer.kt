/*
 * Shares a sheet through the system share sheet. When the sheet has a screen and exactly one
 * technique, that technique's PDF is first downloaded into the cache directory while a progress
 * dialog shows. The sheet's downloaded photos and attachments are then turned into FileProvider
 * content URIs and passed to ShareBuilder, together with the title and the plain-text description.
 * setupShareButton wires a floating button to this flow, and every step reads sheets and image
 * records through the activity's DAO.
 */
package app.commerce.helpers

import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import app.model.ImageFile
import app.model.Sheet
import app.search.QueryBuilder
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lesscouts.janu.R
import share.ShareBuilder
import utils.Dimens
import java.io.File

object SheetSharer {

    fun downloadAndShare(activity: AppActivity, sheetId: String, clientData: String?) {
        // An unknown sheet id returns without any feedback.
        val sheet = activity.dao.sheetDao().findById(sheetId) ?: return
        // Any other sheet, including one with several techniques, is shared at once without a PDF.
        if (sheet.screen != null && sheet.techniques.size == 1) {
            val technique = sheet.techniques[0]
            // The dialog is indeterminate. Cancelling it only hides it: the download goes on and
            // the share still opens when the download completes.
            val dialog = MaterialDialog.Builder(activity)
                    .content(R.string.pleas_wait)
                    .progress(true, 100)
                    .cancelable(true)
                    .show()
            // The "ficheTechnique_" prefix keeps the name above the three-character minimum that
            // createTempFile requires; a separator in the title would name a missing folder.
            val fileTmp = File.createTempFile("ficheTechnique_" + sheet.title.replace(File.separatorChar, '_') + "_", ".pdf", activity.cacheDir)

            // With a technique url U and clientData "abc", the request goes to U?client_data=abc.
            // A null clientData requests U unchanged.
            val downloadUrl = technique.url + if (clientData != null) "?client_data=$clientData" else ""
            Fuel.download(downloadUrl)
                    .fileDestination { _, _ -> fileTmp }
                    .response { _, _, result ->
                        dialog?.dismiss()
                        if (result is Result.Success) {
                            // The sheet is looked up again by id once the download finishes. If it
                            // no longer exists, nothing is shared and the temporary file stays in
                            // the cache.
                            val sheet = activity.dao.sheetDao().findById(sheetId) ?: return@response
                            // A content URI lets the receiving app read a file in this app's
                            // private cache. The authority must match the provider declared for
                            // the app.
                            val uri = FileProvider.getUriForFile(activity, "com.lesscouts.janu.fileprovider", File(fileTmp.path))
                            shareSheet(activity, sheet, uri)
                        } else if (result is Result.Failure) {
                            Dimens.showMessage(activity, "Le téléchargement de la fiche technique a échoué")
                        }
                    }
        } else {
            shareSheet(activity, sheet, null)
        }
    }

    fun shareSheet(activity: AppActivity, sheet: Sheet, uri: Uri?) {
        val imageUris = ArrayList<Uri>()
        val attachmentUris = ArrayList<Uri>()
        // The sheet type decides which stored image size is looked up: quiz, free quiz and puzzle
        // sheets use the small variant, and all others use the large one.
        val type = if (sheet.type == Sheet.quizzType || sheet.type == Sheet.freeQuizzType || sheet.type == Sheet.puzzleType) {
            ImageFile.TYPE_SHEET_SMALL
        } else {
            ImageFile.TYPE_SHEET_LARGE
        }
        // At most 12 images are shared. Images with no downloaded file are skipped silently.
        for (sheetImage in sheet.photos.take(12)) {
            // take(12) runs before the downloaded check. So if 3 of the first 12 photos are
            // missing, only 9 are shared, even when later photos are downloaded.
            val image = QueryBuilder.queryImageFile(activity.dao.realm, type, sheet.id, sheetImage.imageKey)
                    .findFirst()?.takeIf { it.downloaded } ?: continue
            imageUris.add(FileProvider.getUriForFile(activity, "com.lesscouts.janu.fileprovider", File(image.path)))
        }
        // Attachments have no count limit and are matched by name under the attachment image type.
        for (sheetAttachment in sheet.attachments.filterNotNull()) {
            val image = QueryBuilder.queryImageFile(activity.dao.realm, ImageFile.TYPE_ATTACHMENT, sheet.id, sheetAttachment.name)
                    .findFirst()?.takeIf { it.downloaded } ?: continue
            attachmentUris.add(FileProvider.getUriForFile(activity, "com.lesscouts.janu.fileprovider", File(image.path)))
        }
        if (uri != null) {
            // The downloaded PDF goes last, after the sheet's own attachments.
            attachmentUris.add(uri)
        }

        // A failure while building or launching the share is told to the user.
        try {
            ShareBuilder(activity)
                    .chooserTitle(activity.getString(R.string.share_with))
                    .subject(sheet.title)
                    .text(HtmlCompat.fromHtml(sheet.description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
                    .images(imageUris)
                    .attachments(attachmentUris)
                    .share()
        } catch (e: Exception) {
            Dimens.showMessage(activity, activity.getString(R.string.an_error_has_occurred))
        }
    }

    fun setupShareButton(
        floatingActionButtonShare: FloatingActionButton,
        activity: AppActivity,
        canShare: Boolean,
        sheetId: String,
        clientData: String?
    ) {
        // canShare decides both visibility and whether a listener is set. When it is false, the
        // button is hidden and gets no listener.
        if (canShare) {
            floatingActionButtonShare.visibility = View.VISIBLE
            floatingActionButtonShare.setOnClickListener {
                YoYo.with(Techniques.BounceIn)
                        .duration(300)
                        .playOn(floatingActionButtonShare)
                // Each tap starts a new lookup and, for PDF sheets, a new download while the
                // bounce animation plays.
                downloadAndShare(activity, sheetId, clientData)
            }
        } else {
            floatingActionButtonShare.visibility = View.GONE
        }
    }
}
