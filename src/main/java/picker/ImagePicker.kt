/*
 * pickImage opens a chooser with the content picker plus a camera capture that writes into a new
 * cache file, and remembers that file in cameraFile. getImageFromResult later reads either the
 * picked content or that file. Because cameraFile is shared, only the latest pick's capture file
 * is known.
 */
package picker

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

/**
 * Picks a photo: the gallery, or the camera, through Android's own intents.
 */
object ImagePicker {
    private var cameraFile: File? = null

    fun pickImage(fragment: Fragment, title: String, requestCode: Int) {
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val file = File(fragment.requireContext().cacheDir, "capture-${System.currentTimeMillis()}.jpg")
        cameraFile = file
        val output = FileProvider.getUriForFile(fragment.requireContext(), "com.lesscouts.janu.fileprovider", file)
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val chooser = Intent.createChooser(pick, title).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(capture))
        fragment.startActivityForResult(chooser, requestCode)
    }

    /**
     * The picked photo copied into a local file, or the camera's file when no uri came back.
     */
    fun getImageFromResult(context: Context, data: Intent?): File? {
        // A result without a data uri is treated as a camera capture, and the file is returned
        // only if the camera actually wrote it.
        val uri = data?.data ?: return cameraFile?.takeIf { it.exists() }
        val file = File(context.cacheDir, "picked-${System.currentTimeMillis()}.jpg")
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }
}
