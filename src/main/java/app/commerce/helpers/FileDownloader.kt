/*
 * Downloads a file into the save directory derived from timestamp and typeId, replacing any
 * existing file of the same name, while a non-cancelable progress dialog is shown. On success, a
 * Realm transaction gives the matching image record the file's absolute path and marks it
 * downloaded, and onSuccess runs in that transaction's success callback. Any download or
 * transaction failure dismisses the dialog and calls onFailure. When there is no save directory,
 * or an old file cannot be deleted, the method returns without a dialog or any callback.
 */
package app.commerce.helpers

import android.content.Context
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.lesscouts.janu.R
import app.search.ImageSaver
import app.search.QueryBuilder
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

object FileDownloader {
    fun downloadFile(
        context: Context,
        timestamp: Int,
        typeId: String,
        name: String,
        url: String,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        val saveLocation = ImageSaver.getSaveDirectory(context, timestamp, typeId)
        saveLocation?.let {
            val finalFile = File(saveLocation, name)

            // The old file is removed first so that finalFile.exists() after the download reflects
            // only this download.
            if (finalFile.exists())
                if (!finalFile.delete())
                    return

            val progressDialog = MaterialDialog.Builder(context).content(R.string.pleas_wait).progress(true, 100).cancelable(false).show()

            Fuel.download(url)
                .destination { _, _ ->
                    finalFile
                }
                .response { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            progressDialog.dismiss();
                            onFailure.invoke();
                        }
                        is Result.Success<*> -> {
                            // A success reported by Fuel is still checked against the disk, and a
                            // missing file is treated as a failure.
                            if (finalFile.exists()) {
                                RealmHelper.runTransaction(
                                    {
                                        // If no record matches, findFirst returns null and nothing
                                        // is updated.
                                        QueryBuilder.queryImageFile(
                                            it.realm,
                                            timestamp,
                                            typeId,
                                            name
                                        )
                                            .findFirst()?.apply {
                                                path = finalFile.absolutePath
                                                downloaded = true
                                            }
                                    },
                                    {
                                        progressDialog.dismiss()
                                        onSuccess.invoke()
                                    },
                                    {
                                        progressDialog.dismiss()
                                        onFailure.invoke()
                                    }
                                )
                            } else {
                                progressDialog.dismiss()
                                onFailure.invoke()
                            }
                        }

                    }
                }
        }
    }
}
