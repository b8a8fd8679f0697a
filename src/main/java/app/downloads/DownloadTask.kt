package app.downloads

import android.os.AsyncTask
import app.commerce.helpers.FileDownloader
import app.model.ImageFile
import app.search.QueryBuilder
import com.mirivia.app720.app.AppActivity
import io.realm.Realm
import java.util.concurrent.ExecutorService

/**
 * Downloads the image files recorded as pending, one after the other, through FileDownloader.
 */
class DownloadTask(private val activity: AppActivity) : AsyncTask<Void, Void, List<ImageFile>>() {
    /** The downloads run through Fuel, not on an executor of this task. */
    fun executor(): ExecutorService? = null

    override fun doInBackground(vararg params: Void?): List<ImageFile> {
        val realm = Realm.getDefaultInstance()
        val pending = QueryBuilder.pendingDownloads(realm).findAll().map { realm.copyFromRealm(it) }
        realm.close()
        return pending
    }

    override fun onPostExecute(result: List<ImageFile>) {
        downloadNext(result, 0)
    }

    private fun downloadNext(files: List<ImageFile>, index: Int) {
        if (isCancelled || index >= files.size || activity.isFinishing) return
        val file = files[index]
        val next = { downloadNext(files, index + 1) }
        FileDownloader.downloadFile(activity, file.type, file.ownerId, file.imageKey, file.url, next, next)
    }
}
