/*
 * Provides the shared base for the app's activities. In onCreate it sets up preferences and a
 * Realm-backed dao, and for AppActivity also the app and audio view models, all before calling
 * super. showLanguagePicker settles on a content language, either directly or through a
 * single-choice dialog, and every route ends in getAppUpdate. getAppUpdate fetches app details
 * over the network and passes the response body to an AppUpdateTask. It stores that task on the
 * application, so a running task blocks new updates from any activity. launchAppIntent passes the
 * link extras on to AppActivity and finishes the current screen.
 */
package app.base

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.AsyncTask
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.remote.api.App360Client
import app.translation.MainAppViewModel
import links.LinkCallback
import com.mirivia.app720.MyApplication
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.apps.AppsActivity
import com.mirivia.app720.asynctasks.AppUpdateTask
import com.mirivia.app720.splash.SplashActivity
import com.lesscouts.janu.R
import com.mirivia.app720.app.features.audio.AudioPlayerViewModel
import logging.Logger
import com.github.kittinunf.fuel.core.Request
import io.realm.Realm
import java.util.Calendar
import java.util.Locale
import app.dao.AppDao
import utils.ActivityUtils
import utils.Dimens
import com.afollestad.materialdialogs.MaterialDialog

abstract class BaseActivity : AppCompatActivity(), LinkCallback, AppUpdateCallback {
    /**
     * True between onStart and onStop.
     */
    private var started = false
    private lateinit var realmViewModel: RealmViewModel
    companion object {
        private val TAG = "BaseActivity"
        val updateRequestCode = 1111
        val fallbackRequestCode = 126

        /**
         * Intent extra keys that launchAppIntent reads from its own intent and passes on to
         * AppActivity.newIntent.
         */
        val extraLinkType = "linkType"

        val extraLinkId = "linkId"
        val qrCodePermissionRequestCode = 125
        val REQUEST_WRITE_PERMISSION = 127
    }

    /**
     * Assigned in onCreate from RealmViewModel, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dao: AppDao
    lateinit var myPreferenceManager: PreferenceManager

    val myApplication: MyApplication
        get() = application as MyApplication
    /**
     * Each route that picks a language calls getAppUpdate with update time 0, i.e. a first
     * download. An empty list does nothing. A single language without letUserChoose skips every
     * check. Otherwise the stored language is matched to the list by its first two letters,
     * ignoring case. For example, stored "EN_us" with list ["de", "en"] gives selectedIndex 1 and
     * currentLanguage "en".
     */
    fun showLanguagePicker(languages: List<String>, channelId: Long, cancelable: Boolean, letUserChoose: Boolean, applicationName: String, overrideLanguage: String?) {
        var selectedIndex = -1
        if(languages.isEmpty()){
            return
        }else if (languages.size == 1 && !letUserChoose) {
            getAppUpdate(channelId, 0,
                    languages[0], true, applicationName)
        }else {
            // Replaced by the matching list entry, so getAppUpdate receives the list's spelling
            // rather than the stored one.
            var currentLanguage =
                    myPreferenceManager.getLanguage(channelId)
            val languageItems = Array(size = languages.size) { index: Int -> "" }
            languages.forEachIndexed { index, language ->
                val locale = Locale(language)
                // Each item names the language in that language itself, e.g. "de" is shown as
                // "Deutsch".
                languageItems[index] = locale.getDisplayLanguage(locale).capitalize()
                // The length checks keep substring(0, 2) from throwing on short or empty codes.
                // Matching does not stop at the first hit, so the last matching list entry wins.
                if (currentLanguage.length >= 2 && language.length >= 2 && language.substring(
                                startIndex = 0,
                                endIndex = 2
                        ).equals(currentLanguage.substring(0, 2), true)) {
                    currentLanguage = language
                    selectedIndex = index
                }
            }

            // The dialog is skipped only when the user need not choose and the stored language is
            // in the list.
            if (!letUserChoose && selectedIndex != -1) {
                getAppUpdate(channelId, 0,
                        currentLanguage, true, applicationName)
                return
            }
            val dialog = MaterialDialog.Builder(
                    this)
                    .title(getString(R.string.content_language))
                    .positiveText(android.R.string.ok)
                    .items(*languageItems)

            // The override language is shown but disabled. An override that is not in the list
            // changes nothing.
            if(overrideLanguage != null){
                val selectedItemIndex = languages.indexOf(overrideLanguage)
                if(selectedItemIndex != -1){
                    dialog.itemsDisabledIndices(selectedItemIndex)
                }
            }

            // The first item is preselected when no stored language matched. Items were built in
            // list order, so `which` indexes straight back into languages.
            val builder = dialog
                    .itemsCallbackSingleChoice(if (selectedIndex == -1) 0 else selectedIndex
                    ) { dialog, itemView, which, text ->
                        getAppUpdate(channelId, 0,
                                languages[which], true, applicationName)
                        true
                    }
                    .cancelable(cancelable)

            // A cancel button appears only when the dialog can be dismissed anyway.
            if (cancelable) {
                builder.negativeText(android.R.string.cancel)
            }
            builder
                    .show()

        }



    }
    /**
     * Returns the request, or null when it refuses to start: an update task is already running, or
     * the Realm is closed. An update time of 0 means a first download. It then picks the download
     * title and texts and sends history=true. It is also the only case that reports failure
     * through onAppUpdateFailed. onAsyncTaskSet receives the task just before it runs.
     */
    fun getAppUpdate(
            channelId: Long,
            updateTimeInSeconds: Long,
            lang: String,
            showLoadingDialog: Boolean,
            applicationName: String,
            onAsyncTaskSet: ((AppUpdateTask) -> Unit)? = null
    ): Request? {

        // The task lives on the application, so this check covers updates started from any
        // activity.
        val asyncTask = myApplication.asyncTask
        if (asyncTask != null && asyncTask.status == AsyncTask.Status.RUNNING) {
            val msg = getString(R.string.an_update_is_already_in_progress)
            Dimens.showMessage(this, msg)
            return null
        }

        if(dao.realm.isClosed){
            return null
        }

        // The current time in whole seconds minus one, e.g. 10500 ms gives 10 - 1 = 9. It is
        // handed to the task as currentTime.
        val currentTime = Calendar.getInstance().timeInMillis / 1000 - 1

        Logger.tag(TAG).log("getAppUpdate - appId: " + channelId + ", updateTimeInSeconds: " + updateTimeInSeconds + ", lang=" + lang)

        var dialog: MaterialDialog? = null

        // An indeterminate, non-cancelable dialog. Every response path closes it first.
        if (showLoadingDialog) {
            var loadingDialogTitle: String = if (updateTimeInSeconds == 0L)
                getString(R.string.dialog_app_download_title, applicationName)
            else
                getString(R.string.dialog_app_update_title, applicationName)
            val builder = MaterialDialog.Builder(this)
                    .title(loadingDialogTitle)
                    .content(R.string.pleas_wait)
                    .cancelable(false)
                    .progress(true, 100)
            dialog = builder.show()
        }

        // Null when no user is stored.
        val userId = dao.userDao().query().findFirst()?.id?.toString()
        val firstDownload = updateTimeInSeconds == 0L
        return App360Client.fetchAppDetails(
                appId = channelId.toString(),
                updateTimeInSeconds = updateTimeInSeconds.toString(),
                lang = lang,
                width = resources.displayMetrics.widthPixels.toString(),
                userId = userId,
                history = firstDownload,
                externalDb = AppConfig.remoteHost,
                installDate = myPreferenceManager.getTotalUsageCount(channelId).toString()
        ).responseString { request, response, result ->
            try {
                // Exceptions from closing the dialog are swallowed, so the response is still
                // handled.
                dialog?.cancel()
            } catch (e: Exception) {
            }

            // Activity has been closed
            if(dao.realm.isClosed||isFinishing) {
                return@responseString
            }

            // A Fuel Result splits into its value (component1) and its error (component2).
            val fuelError = result.component2()
            val responseBody = result.component1()
            // Proceeds only when the error is null and the body is non-null. Every other combination
            // goes to the failure branch.
            if (fuelError == null && responseBody != null) {
                // Checked again because another update may have started while this request was in
                // flight.
                val currentAsyncTask = myApplication.asyncTask
                if (currentAsyncTask != null && currentAsyncTask.status == AsyncTask.Status.RUNNING) {
                    val msg = getString(R.string.an_update_is_already_in_progress)
                    Dimens.showMessage(this, msg)
                    return@responseString
                }
                Logger.tag(TAG).log("getAppUpdate - activity" + " active")
                val savingData: String
                if (updateTimeInSeconds == 0L) {
                    savingData = getString(R.string.saving_data)
                } else {
                    savingData = getString(R.string.updating_data)
                }
                // Built but not shown here. The task receives it and decides when to show it.
                val progressDialog = MaterialDialog.Builder(this)
                        .title(savingData)
                        .content(R.string.pleas_wait)
                        .cancelable(false)
                        .progress(false, 100, true)
                        .build()
                val asyncTask = AppUpdateTask(
                        activity = this,
                        lifecycleOwner = this,
                        channelId = channelId,
                        preferenceManager = myPreferenceManager,
                        progressDialog = progressDialog,
                        responseBody = responseBody,
                        updateTimeInSeconds = updateTimeInSeconds,
                        currentLanguage = lang,
                        currentTime = currentTime,
                        showLoadingDialog = showLoadingDialog)

                // Lets the caller get hold of the task before it starts.
                onAsyncTaskSet?.invoke(asyncTask)

                asyncTask.execute()
                // Stored so that later calls, here or in other activities, see the running task
                // and back off.
                myApplication.asyncTask = asyncTask
            } else {
                if(fuelError != null){
                    Logger.tag(TAG).log("getAppUpdate - " + fuelError.response.responseMessage)

                }else{
                    Logger.tag(TAG).log("getAppUpdate - request failed" )
                }

                // Only a failed first download is reported. A failed incremental update is only
                // logged.
                if (updateTimeInSeconds == 0L) {
                    onAppUpdateFailed(channelId, updateTimeInSeconds)
                }
            }
        }

    }
    /**
     * Link changes are ignored unless a subclass overrides this.
     */
    override fun onLinkChanged(newLinkId: Long) {
    }



    /**
     * Looks up the AudioManager from the given context each time it is invoked.
     */
    private class AudioManagerProvider(private val context: Context) : () -> AudioManager {

        override fun invoke(): AudioManager {
            return context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
    }

    /**
     * Builds an AudioPlayerViewModel for any requested class that viewModelClass can be assigned
     * to, and throws for any other class. The cast to AppActivity throws for other activities, so
     * this factory is used only under the AppActivity check in onCreate.
     */
    private class AudioViewModelFactory(
            private val viewModelClass: Class<*>,
            private val activity : BaseActivity
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(viewModelClass)) {
                val context = (activity as AppActivity).applicationContext
                @Suppress("UNCHECKED_CAST")
                return AudioPlayerViewModel(
                        context,
                            AudioManagerProvider(context)) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Same pattern as AudioViewModelFactory, building MainAppViewModel. It reads activity.dao,
     * which onCreate assigns before creating this factory.
     */
    private class AppViewModelFactory(
            private val viewModelClass: Class<*>,
            private val activity : BaseActivity
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(viewModelClass)) {
                val context = (activity as AppActivity).applicationContext
                val dao = activity.dao
                @Suppress("UNCHECKED_CAST")
                return MainAppViewModel(context, dao) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
    /**
     * Logs only the activity class. Neither the intent nor isNewIntent is logged.
     */
    fun logIntent(intent: Intent?, isNewIntent: Boolean) {
        Logger.tag(TAG).log("logIntent - " + javaClass)
    }

    /**
     * Carries the link type and id from this activity's intent over to AppActivity. SplashActivity
     * keeps the existing task. AppsActivity and all other activities clear it.
     */
    fun launchAppIntent() {
        val linkType = getIntent()?.getStringExtra(extraLinkType)
        val linkId = getIntent()?.getStringExtra(extraLinkId)

        val launchIntent = AppActivity.newIntent(this, linkType, linkId)
        if(this is AppsActivity){
            // Both branches clear the back stack, which CLEAR_TASK does only with NEW_TASK.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }else if (this is SplashActivity){
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }else{
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }


        startActivity(launchIntent)
        // Called right after startActivity so the slide animation applies to this transition.
        this.overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit)
        // Removes the current screen so back navigation does not return to it.
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Compaction runs before this activity opens Realm. compactRealm returns false while any
        // Realm instance is still open, and the result is only logged.
        val realmConfiguration = Realm.getDefaultConfiguration()
        if(realmConfiguration != null){
            val isCompacted = Realm.compactRealm(realmConfiguration)
            Logger.tag(TAG).log("isRealmFileCompacted : " + isCompacted + " from " + javaClass)

        }

        myPreferenceManager = myApplication.myPreferenceManager

        // A ViewModel survives configuration changes, so the dao is kept across rotations.
        realmViewModel = ViewModelProvider(this).get(RealmViewModel::class.java)
        dao = realmViewModel.dao

        // The dao must already be set here, because AppViewModelFactory reads it.
        if(this is AppActivity){
            mainAppViewModel = ViewModelProvider(this, AppViewModelFactory(MainAppViewModel::class.java, this)).get(MainAppViewModel::class.java)
            audioPlayerViewModel = ViewModelProvider(this, AudioViewModelFactory(AudioPlayerViewModel::class.java, this)).get(AudioPlayerViewModel::class.java)

        }
        // super.onCreate runs after setup, so fragments restored during it can already use the dao
        // and the view models.
        super.onCreate(savedInstanceState)
        logIntent(getIntent(), false)
    }

    override fun onNewIntent(intent: Intent?) {
        logIntent(intent, true)
        super.onNewIntent(intent)

    }
    override fun onStart() {
        super.onStart()
        ActivityUtils.onActivityStart(this)

        started = true
    }

    override fun onStop() {
        started = false
        super.onStop()
    }


}
