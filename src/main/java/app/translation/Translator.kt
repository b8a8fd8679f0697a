package app.translation

import request.TranslationRequest
import request.TranslationResult

interface Translator {
    suspend fun translate(set: Set<TranslationRequest>): List<TranslationResult>
}
