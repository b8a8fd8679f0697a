package request

/** A text to translate from one language to another. */
data class TranslationParams(val text: String, val sourceLanguage: String, val targetLanguage: String)

/** A title or body of a message or sheet to translate. */
sealed class TranslationRequest {
    abstract val id: String
    abstract val params: TranslationParams

    sealed class Message : TranslationRequest() {
        data class Title(override val id: String, override val params: TranslationParams) : Message()
        data class Body(override val id: String, override val params: TranslationParams) : Message()
    }

    sealed class Sheet : TranslationRequest() {
        data class Title(override val id: String, override val params: TranslationParams) : Sheet()
        data class Body(override val id: String, override val params: TranslationParams) : Sheet()
    }
}

/** What the translation service gave for a request. */
sealed class TranslationResult {
    data class Translation(val text: String, val request: TranslationRequest) : TranslationResult()
    data class Error(val message: String, val request: TranslationRequest) : TranslationResult()
}

/** Shows a message's or sheet's translated texts (true) or its original texts (false). */
sealed class TranslationIntent {
    data class Message(val id: String, val isShowingTranslatedTexts: Boolean) : TranslationIntent()
    data class Sheet(val id: String, val isShowingTranslatedTexts: Boolean) : TranslationIntent()
}
