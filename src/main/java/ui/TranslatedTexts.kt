package ui

import app.commerce.helpers.TranslationBinder
import app.model.Announcement
import app.model.Sheet
import text.TranslatableText
import java.util.Locale

/** The body a message shows: its translation when one is shown, else the original. */
object MessageText {
    fun of(message: Announcement, isAppTranslationEnabled: Boolean, appLocale: Locale): TranslatableText? =
        TranslationBinder.resolveDisplayText(message.originalLanguage, message.isShowingTranslatedTexts,
            isAppTranslationEnabled, appLocale, message.body, message.bodyTranslations)
}

/** The body a sheet shows: its translation when one is shown, else the original. */
object SheetText {
    fun of(sheet: Sheet, isAppTranslationEnabled: Boolean, appLocale: Locale): TranslatableText? =
        TranslationBinder.resolveDisplayText(sheet.originalLanguage, sheet.isShowingTranslatedTexts,
            isAppTranslationEnabled, appLocale, sheet.description, sheet.bodyTranslations)
}
