package text

import java.util.Locale

/** A text to show and the locale it is written in (which sets the layout direction). */
data class TranslatableText(val text: String, val locale: Locale)
