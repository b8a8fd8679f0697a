/*
 * Turns a batch of translation requests into results, suspending while it works.
 */
package app.translation

import request.TranslationRequest
import request.TranslationResult

interface Translator {
    suspend fun translate(requests: Set<TranslationRequest>): List<TranslationResult>
}
