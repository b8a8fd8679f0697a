/*
 * Translates a set of requests through the Google Cloud Translation v2 REST endpoint. translate
 * groups requests by language pair and sends one JSON POST per group, built by
 * createTranslateRequest. It hands the UTF-8 body to toTranslationResults, which pairs
 * translations with the group's requests by position. Any exception inside a group turns every
 * request of that group into an Error, while other groups still translate. Results are
 * concatenated in group order.
 */
package app.translation

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import request.TranslationRequest
import request.TranslationResult
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class TranslateProvider : Translator {
    override suspend fun translate(requests: Set<TranslationRequest>): List<TranslationResult> =
            // Requests sharing the same source and target language go out in one API call
            requests.groupBy { it.params.sourceLanguage to it.params.targetLanguage }.map { (languages, group) ->
                val texts = group.map { it.params.text }
                Timber.tag("Translation").d("Translation API request: ${languages.first} to ${languages.second}")

                coroutineScope {
                    async(Dispatchers.IO) {
                        try {
                            // Texts keep the group's order, and toTranslationResults relies on
                            // that order to match each answer to its request.
                            val response = createTranslateRequest(languages.first, languages.second, texts)
                                    .await(StringDeserializer(Charsets.UTF_8))
                            toTranslationResults(group, JSONObject(response))
                        } catch (e: Exception) {
                            Timber.tag("Translation").e(e)
                            // The message falls back from localized message to plain message to a
                            // generic text naming both languages.
                            val errorMessage = e.localizedMessage
                                    ?: e.message
                                    ?: "An error occurred while translating ${languages.first} to ${languages.second}"
                            // Every request in the failed group gets the same message, so the
                            // output still holds one result per input request.
                            group.map { TranslationResult.Error(errorMessage, it) }
                        }
                    }
                }
            }.awaitAll().flatten()

    private fun createTranslateRequest(
            sourceLanguage: String,
            targetLanguage: String,
            texts: List<String>
    ): Request = Fuel.post("https://translation.googleapis.com/language/translate/v2?key=YOUR_GOOGLE_TRANSLATE_API_KEY")
            .header("Accept" to "application/json")
            .jsonBody(JSONObject().apply {
                put("q", JSONArray().apply { texts.forEach { put(it) } })
                // The group's source language, and plain text so that no HTML entities come back.
                put("source", sourceLanguage)
                put("target", targetLanguage)
                put("format", "text")
            }.toString())
            .header("Content-Type" to "application/json; charset=utf-8")

    private fun toTranslationResults(
            requests: List<TranslationRequest>,
            jsonObject: JSONObject
    ): List<TranslationResult> {
        // A body without data or translations throws JSONException here, and the catch in
        // translate turns it into Error results.
        val jsonArray = jsonObject.getJSONObject("data").getJSONArray("translations")
        val translations = List(jsonArray.length()) { jsonArray.getJSONObject(it) }
                .map { it.getString("translatedText") }

        // Pairing is by index: for a group [a, b], translations[0] goes with a. Extra translations
        // are ignored, and too few throw, which becomes Error results.
        return requests.mapIndexed { i, request ->
            TranslationResult.Translation(
                    text = translations[i],
                    request = request
            )
        }
    }
}
