package utils

import java.io.File

object FileUtils {

    /** Deletes the file, or the directory with all it holds; a missing file is ignored. */
    fun delete(file: File): Boolean = file.deleteRecursively()
}
