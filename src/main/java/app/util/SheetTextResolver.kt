package app.util

import app.commerce.helpers.TranslationBinder
import app.model.Sheet
import text.TranslatableText
import java.util.Locale

/**
 * The title a sheet shows, by the same rule as its body (TranslationBinder.resolveDisplayText):
 * the translation when automatic translation is on and the sheet shows its translated texts,
 * else the original; null for a blank title.
 */
object SheetTextResolver {

    fun resolveTranslation(sheet: Sheet, translationEnabled: Boolean, appLocale: Locale): TranslatableText? =
        TranslationBinder.resolveDisplayText(
            sheet.originalLanguage, sheet.isShowingTranslatedTexts, translationEnabled, appLocale,
            sheet.title, sheet.titleTranslations
        )

    fun resolveLocale(sheet: Sheet, translationEnabled: Boolean, appLocale: Locale): Locale =
        resolveTranslation(sheet, translationEnabled, appLocale)?.locale ?: appLocale
}
