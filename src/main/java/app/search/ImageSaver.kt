package app.search

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object ImageSaver {
    /** Saves a game's picture as PNG; returns its path, or "" when it could not be written. */
    fun saveBitmap(context: Context, bitmap: Bitmap, sheetId: String): String {
        val dir = File(context.filesDir, "games").apply { mkdirs() }
        val file = File(dir, "$sheetId.png")
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.absolutePath
        } catch (e: Exception) {
            ""
        }
    }

    /** The folder where the files of an owner are downloaded, or null when it cannot be made. */
    fun getSaveDirectory(context: Context, timestamp: Int, typeId: String): File? {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "$typeId/$timestamp")
        return if (dir.isDirectory || dir.mkdirs()) dir else null
    }
}
