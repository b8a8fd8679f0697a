package app.base

import java.util.Locale

object BaseConstants {
    /** The device's language code, e.g. "fr". */
    val languageCode: String
        get() = Locale.getDefault().language
}
