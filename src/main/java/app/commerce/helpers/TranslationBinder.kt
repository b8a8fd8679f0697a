package app.commerce.helpers

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.isVisible
import com.lesscouts.janu.R
import databinding.TranslationViewBinding
import io.realm.RealmList
import java.util.Locale
import app.model.Announcement
import app.model.Sheet
import app.model.Translation
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import request.TranslationIntent
import request.TranslationParams
import request.TranslationRequest
import text.TranslatableText
import app.translation.MainAppViewModel
import utils.Dimens
import ui.MessageText
import ui.SheetText

/**
 * Shared binding helper for the MT translation view ([TranslationViewBinding]).
 *
 * Handles all UI state logic: visibility, content display, button listeners,
 * layout direction, and lazy translation triggering.
 */
object TranslationBinder {

    /**
     * Shared content-binding logic used by [bindMessage] and [bindSheet].
     *
     * @param onTranslate Invoked when the user taps "Display translation"; receives (from, to) language codes.
     * @param onIsShowingTranslatedTextsChanged Invoked when the user taps "Display the original"; receives false.
     */
    private fun bindContent(
        binding: TranslationViewBinding,
        from: String?,
        deviceLanguage: String,
        translatableText: TranslatableText,
        translations: RealmList<Translation>,
        isTranslationEnabledForCurrentTargetLanguage: Boolean,
        isAppTranslationEnabled: Boolean,
        modifyTextBeforeBinding: ((String) -> String)?,
        isTranslationInFlight: Boolean,
        onTranslate: (from: String, to: String) -> Unit,
        onRetry: (from: String, to: String) -> Unit,
        onIsShowingTranslatedTextsChanged: (isShowingTranslatedTexts: Boolean) -> Unit
    ) {
        // Reset click listeners to avoid accidental reuse between views
        binding.buttonRetry.setOnClickListener(null)
        // Only some branches below attach a new toggle listener. Without this reset, a recycled
        // view would keep firing the previous item's callbacks in the hidden and in-flight states.
        binding.toggleButton.setOnClickListener(null)

        // Set appropriate text and language
        binding.contentText.setOnClickATagListener { _, _, href -> onClickATagListener(binding,href) }
        // A null callback binds the text unchanged; the callback sees the already resolved,
        // possibly translated, text.
        val textToDisplay = modifyTextBeforeBinding?.invoke(translatableText.text) ?: translatableText.text
        binding.contentText.setHtml(textToDisplay, HtmlHttpImageGetter(binding.contentText))
        // Direction follows the locale of the displayed text, which may be the translation's
        // locale rather than the source's.
        binding.root.layoutDirection = TextUtils.getLayoutDirectionFromLocale(translatableText.locale)
        binding.toggleButton.layoutDirection = TextUtils.getLayoutDirectionFromLocale(translatableText.locale)
        binding.contentText.layoutDirection = TextUtils.getLayoutDirectionFromLocale(translatableText.locale)
        // Any layout direction other than LTR maps to RTL text. For example, a Hebrew locale gives
        // RTL layout and RTL text, independent of the device locale.
        binding.contentText.textDirection = if (TextUtils.getLayoutDirectionFromLocale(translatableText.locale) == View.LAYOUT_DIRECTION_LTR) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_RTL

        // Check if translation feature is enabled and languages are different
        if (isAppTranslationEnabled && from != null && from != deviceLanguage) {
            // Any record targeting the device language counts here, even one whose text
            // is null. resolveDisplayText, by contrast, only accepts records with text.
            val translation = translations.find { it.targetLanguage == deviceLanguage }

            if (isTranslationEnabledForCurrentTargetLanguage && translation != null) {
                // The translation is shown, so offer the original
                binding.toggleButton.text = binding.root.context.getString(R.string.display_the_original)
                binding.toggleButton.isVisible = true

                // While a request is pending the toggle reads "Display the original" but gets no
                // listener, so the reset above leaves it inert until the request finishes and the
                // view is rebound.
                if (isTranslationInFlight) {
                    binding.progressBar.isVisible = true
                    binding.translationNote.isVisible = false
                } else {
                    val errorText = translation.errorText
                    binding.toggleButton.setOnClickListener { v ->
                        onShowOriginalClick(onIsShowingTranslatedTextsChanged, v)
                    }

                    // Retry is only wired when errorText exists. Otherwise the note stays
                    // hidden and the reset retry button does nothing.
                    if (errorText != null) {
                        binding.originalContent.text = errorText
                        binding.buttonRetry.setOnClickListener { v ->
                            onRetryClick(onRetry, from, deviceLanguage, v)
                        }
                        binding.translationNote.isVisible = true
                    } else {
                        binding.translationNote.isVisible = false
                    }

                    binding.progressBar.isVisible = false
                }
            } else {
                // A request for this item can be pending even when no translation is shown yet, so
                // the spinner follows that flag alone.
                binding.progressBar.isVisible = isTranslationInFlight
                binding.translationNote.isVisible = false
                binding.toggleButton.text = binding.root.context.getString(R.string.display_the_translation)
                binding.toggleButton.isVisible = true
                binding.toggleButton.setOnClickListener { v ->
                    onTranslateClick(onTranslate, from, deviceLanguage, v)
                }
            }
        } else {
            // Hide translation UI elements if translation is not relevant
            binding.toggleButton.isVisible = false
            binding.progressBar.isVisible = false
            binding.translationNote.isVisible = false
        }

        // The bind functions hide the root for invalid or empty items, so a reused view must be
        // shown again on every successful bind.
        binding.root.isVisible = true
    }

    /**
     * Opens a tapped link in an external viewer; failures are ignored.
     */
    private fun onClickATagListener(binding: TranslationViewBinding, link: String?): Boolean {
        try {
            // Parsing a null or malformed link, or having no app to open it, throws; the catch
            // turns that tap into a no-op.
            binding.root.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (ignore: Exception) { }
        // Returning true reports the tap as handled, so the view does not also process it.
        return true
    }

    /**
     * Handles the click action for the translate button
     */
    private fun onTranslateClick(
        onTranslate: (from: String, to: String) -> Unit,
        from: String,
        to: String,
        v: View
    ) {
        onTranslate(from, to)
    }

    /**
     * Handles the click action for the show original button
     */
    private fun onShowOriginalClick(
        onIsShowingTranslatedTextsChanged: (isShowingTranslatedTexts: Boolean) -> Unit,
        v: View
    ) {
        onIsShowingTranslatedTextsChanged(false)
    }

    /**
     * Handles the click action for the retry button
     */
    private fun onRetryClick(
        onRetry: (from: String, to: String) -> Unit,
        from: String,
        to: String,
        v: View
    ) {
        onRetry(from, to)
    }

    /**
     * Returns the set of messages that should be translated for the given message and source/target languages.
     * If the message already has a translation for the source and target languages, it is not included in the set.
     * @param message The message to translate
     * @param from The source language
     * @param to The target language
     * @return The set of messages that should be translated
     */
    private fun buildMessageTranslations(
        message: Announcement,
        from: String,
        to: String
    ) : Set<TranslationRequest.Message> {
        // With identical languages there is nothing to translate, and callers then dispatch the
        // switch to translated texts.
        if (from == to) return emptySet()

        val translations = hashSetOf<TranslationRequest.Message>()

        // Translate title if present and no finished translation exists
        val title = message.title.trim().toString().takeIf { !it.isBlank() }
        // A matching record with null text does not block a new request, so failed
        // translations get requested again.
        if (title != null && message.titleTranslations.none {
                it.sourceLanguage == from &&
                        it.targetLanguage == to &&
                        it.text != null
            }
        ) {
            translations += TranslationRequest.Message.Title(
                id = message.id,
                params = TranslationParams(title, from, to)
            )
        }

        // Translate body if present and no finished translation exists
        val body = message.body.trim().toString().takeIf { !it.isBlank() }
        if (body != null && message.bodyTranslations.none {
                it.sourceLanguage == from &&
                        it.targetLanguage == to &&
                        it.text != null
            }
        ) {
            translations += TranslationRequest.Message.Body(
                id = message.id,
                params = TranslationParams(body, from, to)
            )
        }

        // The set holds at most one Title and one Body. It is empty when both parts are blank or
        // already translated.
        return translations
    }

    /**
     * Returns the set of sheet posts that should be translated for the given post and source/target languages.
     * If the post already has a translation for the source and target languages, it is not included in the set.
     * @param sheet The sheet post to translate
     * @param from The source language
     * @param to The target language
     * @return The set of sheet posts that should be translated
     */
    private fun buildSheetTranslations(
        sheet: Sheet,
        from: String,
        to: String
    ) : Set<TranslationRequest.Sheet> {
        if (from == to) return emptySet()

        val translations = hashSetOf<TranslationRequest.Sheet>()

        // Translate title if present and no finished translation exists
        val title = sheet.title.trim().toString().takeIf { !it.isBlank() }
        if (title != null && sheet.titleTranslations.none {
                it.sourceLanguage == from &&
                        it.targetLanguage == to &&
                        it.text != null
            }
        ) {
            translations += TranslationRequest.Sheet.Title(
                id = sheet.id,
                params = TranslationParams(title, from, to)
            )
        }

        // Translate body if present and no finished translation exists
        val body = sheet.description.trim().toString().takeIf { !it.isBlank() }
        if (body != null && sheet.bodyTranslations.none {
                it.sourceLanguage == from &&
                        it.targetLanguage == to &&
                        it.text != null
            }
        ) {
            translations += TranslationRequest.Sheet.Body(
                id = sheet.id,
                params = TranslationParams(body, from, to)
            )
        }

        return translations
    }

    /**
     * Binds translation UI and triggers lazy translation.
     *
     * @param message The message to display/translate.
     */
    fun bindMessage(
        message: Announcement,
        binding: TranslationViewBinding,
        mainAppViewModel: MainAppViewModel,
    ) {
        // A deleted or otherwise invalid Realm object cannot be read, so the view is hidden before
        // any field is touched.
        if (!message.isValid) {
            binding.root.isVisible = false
            return
        }

        // Both LiveData values must be set before binding; a null value throws here.
        val isAppTranslationEnabled = mainAppViewModel.translationEnabled.value!!
        val appLocale = mainAppViewModel.appLocale.value!!

        // Null means there is no text to show, so the whole view is hidden.
        val translatableText = MessageText.of(message,isAppTranslationEnabled,appLocale) ?: run {
            binding.root.isVisible = false
            return
        }

        // Bind content using the shared helper logic
        bindContent(
            binding = binding,
            from = message.originalLanguage,
            deviceLanguage = Locale.getDefault().language,
            translatableText = translatableText,
            translations = message.bodyTranslations,
            isTranslationEnabledForCurrentTargetLanguage = message.isShowingTranslatedTexts,
            isAppTranslationEnabled = mainAppViewModel.translationEnabled.value!!,
            modifyTextBeforeBinding = null,
            isTranslationInFlight = mainAppViewModel.translationRequests.value?.any { it is TranslationRequest.Message && it.id == message.id } ?: false,
            onTranslate = { from, to ->
                if (message.isValid) {
                    // The object is re-checked because the tap can happen long after binding. Only
                    // the parts still lacking a finished translation are requested.
                    val translationToBeApplied = buildMessageTranslations(message, from, to)
                    mainAppViewModel.apply {
                        // An empty set means every non-blank part already has text for this
                        // language pair, so the display switches instead of sending a request.
                        if (translationToBeApplied.isNotEmpty()) {
                            setTranslationRequests(translationToBeApplied)
                        } else {
                            // nothing left to request, so switch to the translated texts
                            dispatch(
                                TranslationIntent.Message(
                                    message.id,
                                    true
                                )
                            )
                        }
                    }
                }
            },
            onRetry = { from, to ->
                if (message.isValid) {
                    // Unlike onTranslate, retry never switches the display; an empty set makes the
                    // tap a no-op.
                    val translationToBeApplied = buildMessageTranslations(message, from, to)
                    mainAppViewModel.apply {
                        if (translationToBeApplied.isNotEmpty()) {
                            setTranslationRequests(translationToBeApplied)
                        }
                    }
                }
            },
            onIsShowingTranslatedTextsChanged = { isShowingTranslatedTexts ->
                if (message.isValid) {
                    // Only the "Display the original" path reaches this, always with false.
                    mainAppViewModel.dispatch(
                        TranslationIntent.Message(
                            message.id,
                            isShowingTranslatedTexts
                        )
                    )
                }
            }
        )
    }

    /**
     * Binds translation UI and triggers lazy translation.
     *
     * @param sheet The sheet post to display/translate.
     */
    fun bindSheet(
        sheet: Sheet,
        binding: TranslationViewBinding,
        mainAppViewModel: MainAppViewModel,
        htmlModificationCallback: ((String) -> String)?,
    ) {
        if (!sheet.isValid) {
            binding.root.isVisible = false
            return
        }

        // Same preconditions as bindMessage: both values must already be set.
        val isAppTranslationEnabled = mainAppViewModel.translationEnabled.value!!
        val appLocale = mainAppViewModel.appLocale.value!!
        val translatableText = SheetText.of(sheet,isAppTranslationEnabled,appLocale) ?: run {
            binding.root.isVisible = false
            return
        }

        // Bind content using the shared helper logic
        bindContent(
            binding = binding,
            from = sheet.originalLanguage,
            deviceLanguage = Locale.getDefault().language,
            translatableText = translatableText,
            translations = sheet.bodyTranslations,
            isTranslationEnabledForCurrentTargetLanguage = sheet.isShowingTranslatedTexts,
            isAppTranslationEnabled = mainAppViewModel.translationEnabled.value!!,
            modifyTextBeforeBinding = htmlModificationCallback,
            isTranslationInFlight = mainAppViewModel.translationRequests.value?.any { it is TranslationRequest.Sheet && it.id == sheet.id } ?: false,
            onTranslate = { from, to ->
                if (sheet.isValid) {
                    // Same rule as the message version: only untranslated, non-blank parts are
                    // requested.
                    val translationToBeApplied = buildSheetTranslations(sheet, from, to)
                    mainAppViewModel.apply {
                        if (translationToBeApplied.isNotEmpty()) {
                            setTranslationRequests(translationToBeApplied)
                        } else {
                            // nothing left to request, so switch to the translated texts
                            dispatch(
                                TranslationIntent.Sheet(
                                    sheet.id,
                                    true
                                )
                            )
                        }
                    }
                }
            },
            onRetry = { from, to ->
                if (sheet.isValid) {
                    // Retry never dispatches a switch; an empty set does nothing.
                    val translationToBeApplied = buildSheetTranslations(sheet, from, to)
                    mainAppViewModel.apply {
                        if (translationToBeApplied.isNotEmpty()) {
                            setTranslationRequests(translationToBeApplied)
                        }
                    }
                }
            },
            onIsShowingTranslatedTextsChanged = { isShowingTranslatedTexts ->
                if (sheet.isValid) {
                    mainAppViewModel.dispatch(
                        TranslationIntent.Sheet(
                            sheet.id,
                            isShowingTranslatedTexts
                        )
                    )
                }
            }
        )
    }

    /**
     * Applies theme-aware colors to the translation view.
     */
    fun applyTheme(binding: TranslationViewBinding, themeColor: Int) {
        // SRC_ATOP tints only the drawable's opaque pixels, keeping its shape and transparency.
        val colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(themeColor, BlendModeCompat.SRC_ATOP)

        // Update translation content line spacing
        binding.contentText.setLineSpacing(0f, 1.2f)

        // Update toggle button color
        binding.toggleButton.setTextColor(themeColor)
        // Index 0 is the start drawable; the layout must define one or this dereferences null.
        binding.toggleButton.compoundDrawablesRelative[0].colorFilter = colorFilter

        // Update retry button color using ViewStyler
        val fillColor = ContextCompat.getColor(binding.root.context, R.color.action_button_green)
        val cornerRadii =
            ViewStyler.buildCornerRadii(startRounded = true, endRounded = true, radius = Dimens.dpToPx(binding.root.context, 6f))
        ViewStyler.applyRippleBackground(
            binding.buttonRetry,
            color = fillColor,
            forceWhiteBGColor = false,
            cornerRadius = cornerRadii,
            strokeWidth = Dimens.dpToPx(binding.root.context, 1f).toInt(),
        )

        // Update progress bar color
        binding.progressBar.indeterminateDrawable.colorFilter = colorFilter
    }

    /**
     * Resolves the display text.
     * Logic: If translation is active and enabled and a translation into the device language exists, use it.
     * Otherwise return the original text, or null when it is blank.
     */
    fun resolveDisplayText(
        originalLanguage: String?,
        isActive: Boolean,
        isAppTranslationEnabled: Boolean,
        appLocale: Locale,
        text: String,
        translations: RealmList<Translation>
    ): TranslatableText? {
        // Blank text yields null, which the bind functions treat as "hide the view".
        val trimmedText =
            text.trim().toString().takeIf { !it.isBlank() } ?: return null
        // A null language id falls back to the app locale; for example, "de" becomes Locale("de").
        val locale = originalLanguage?.let { Locale(it) } ?: appLocale
        val base = TranslatableText(trimmedText, locale)

        // With the item inactive or the feature off, the original is shown even if a translation
        // exists.
        if (!isActive || !isAppTranslationEnabled) return base

        val deviceLocale = Locale.getDefault()
        val targetLang = deviceLocale.language
        // Unlike bindContent, a record only counts if text is set, so a failed or
        // pending record falls back to the original.
        val translation = translations.find {
            it.targetLanguage == targetLang && it.text != null
        }

        // The translation is tagged with the device locale so layout direction follows the
        // translated text.
        return translation?.text?.let { TranslatableText(it, deviceLocale) } ?: base
    }
}
