/*
 * Collects the share content through chained calls, each of which returns the same builder, then
 * builds a single intent in share(). Images and attachments add up across repeated calls, while
 * subject, text and title keep only the last value. share() can run more than once and reuses the
 * accumulated lists.
 */
package share

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Shares a text with its subject, images and attachments through the system chooser: one
 * ACTION_SEND for at most one file, ACTION_SEND_MULTIPLE for more.
 */
class ShareBuilder(private val activity: Activity) {
    private var chooserTitle: String? = null
    private var subject: String? = null
    private var text: String? = null
    private val images = ArrayList<Uri>()
    private val attachments = ArrayList<Uri>()

    fun chooserTitle(title: String) = apply { chooserTitle = title }

    fun subject(subject: String) = apply { this.subject = subject }

    fun text(text: String) = apply { this.text = text }

    fun images(uris: List<Uri>) = apply { images.addAll(uris) }

    fun attachments(uris: List<Uri>) = apply { attachments.addAll(uris) }

    fun share() {
        // Images come first, then attachments. The list must be an ArrayList because
        // putParcelableArrayListExtra requires one.
        val files = ArrayList(images + attachments)
        val intent = Intent(if (files.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
        intent.type = when {
            files.isEmpty() -> "text/plain"
            attachments.isEmpty() -> "image/*"
            else -> "*/*"
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        if (files.size > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
        else if (files.size == 1) intent.putExtra(Intent.EXTRA_STREAM, files[0])
        // Grants the receiving app read access to the content URIs in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
