/*
 * The translation state is held as LiveData, filled at construction from the stored preferences
 * and from the current app's language, and translations run on a main-thread scope.
 * setTranslationRequests drops requests already in flight and hands the rest to the translator. It
 * writes every result into Realm in one transaction and then removes those requests from the
 * in-flight set. dispatch switches whether a message or sheet shows its translated texts, and
 * onCleared cancels the scope.
 */
package app.translation

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.dao.AppDao
import app.model.Announcement
import app.model.Sheet
import app.model.Translation
import app.search.SearchRepository
import extensions.CURRENT_APP_ID
import io.realm.RealmList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import request.TranslationIntent
import request.TranslationRequest
import request.TranslationResult
import java.util.Locale

/**
 * The app-wide translation state: whether automatic translation is on, the app's language, the
 * requests in flight. Results are stored in the messages' and sheets' Translation lists.
 */
class MainAppViewModel(private val context: Context, private val dao: AppDao) : ViewModel() {
    private val translator: Translator = TranslateProvider()
    /**
     * The Main dispatcher lets LiveData values be set directly after the suspending translate
     * call. The Job lets onCleared cancel every launched translation.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    val translationEnabled = MutableLiveData(dao.preferences().load()?.autoTranslation ?: false)
    /**
     * A missing or empty app language falls back to the device's default locale.
     */
    val appLocale = MutableLiveData(
        SearchRepository.findAppById(dao.realm, CURRENT_APP_ID).findFirst()?.language?.takeIf { it.isNotEmpty() }
            ?.let { Locale(it) } ?: Locale.getDefault()
    )
    val translationRequests = MutableLiveData<Set<TranslationRequest>>(emptySet())

    fun setTranslationRequests(requests: Set<TranslationRequest>) {
        // Only requests not already in flight are sent. For example, with {A, B} in flight, asking
        // for {B, C} sends just C.
        val pending = requests - translationRequests.value!!
        if (pending.isEmpty()) return
        translationRequests.value = translationRequests.value!! + pending
        scope.launch {
            val results = translator.translate(pending)
            // If the Realm was closed while translating, the results are discarded, but the
            // requests are still removed from the in-flight set below.
            if (!dao.realm.isClosed) dao.realm.executeTransaction { results.forEach(::store) }
            translationRequests.value = translationRequests.value!! - pending
        }
    }

    fun dispatch(intent: TranslationIntent) {
        dao.realm.executeTransaction {
            when (intent) {
                is TranslationIntent.Message -> dao.announcementDao().queryById(intent.id).findFirst()
                    ?.isShowingTranslatedTexts = intent.isShowingTranslatedTexts
                is TranslationIntent.Sheet -> dao.sheetDao().findById(intent.id)
                    ?.isShowingTranslatedTexts = intent.isShowingTranslatedTexts
            }
        }
    }

    /** A translation replaces the earlier one for the same languages; a failure keeps its error text. */
    private fun store(result: TranslationResult) {
        // Both result kinds reduce to request, text and error, where exactly one of text and error
        // is null.
        val (request, text, error) = when (result) {
            is TranslationResult.Translation -> Triple(result.request, result.text, null)
            is TranslationResult.Error -> Triple(result.request, null, result.message)
        }
        val translations: RealmList<Translation> = when (request) {
            is TranslationRequest.Message -> {
                // If the message no longer exists, the return skips this result and nothing is
                // stored.
                val message: Announcement = dao.announcementDao().queryById(request.id).findFirst() ?: return
                // Storing any result, an error included, switches the item to show its translated
                // texts.
                message.isShowingTranslatedTexts = true
                if (request is TranslationRequest.Message.Title) message.titleTranslations else message.bodyTranslations
            }
            is TranslationRequest.Sheet -> {
                val sheet: Sheet = dao.sheetDao().findById(request.id) ?: return
                sheet.isShowingTranslatedTexts = true
                if (request is TranslationRequest.Sheet.Title) sheet.titleTranslations else sheet.bodyTranslations
            }
        }
        val params = request.params
        // Removing before adding keeps one entry per source and target language pair.
        translations.removeAll { it.sourceLanguage == params.sourceLanguage && it.targetLanguage == params.targetLanguage }
        translations.add(dao.realm.copyToRealm(Translation(params.sourceLanguage, params.targetLanguage, text, error)))
    }

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }
}
