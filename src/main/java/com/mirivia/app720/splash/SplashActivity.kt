/*
 * Drives the splash screen that makes sure the current app's data is present before handing off to
 * it. retryFetch starts the flow, guarded against re-entry while loading: a stored, installed app
 * launches straight away, a stored but uninstalled one is downloaded, and an unknown one first has
 * its language list fetched, chosen and then downloaded. Each step posts a ViewState to the shared
 * view model, and updateState redraws the loading or error panels from it. Downloads run through a
 * single application-wide AsyncTask, and onUpdateResult turns its outcome into a launch or an
 * error.
 */
package com.mirivia.app720.splash

import android.os.AsyncTask
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import core.AppUpdateState
import app.base.BaseConstants
import app.remote.api.App360Client
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.asynctasks.AppUpdateTask
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.coroutines.awaitResponseResult
import com.lesscouts.janu.R
import app.base.BaseActivity
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.search.SearchRepository
import org.json.JSONArray
import org.json.JSONObject
import utils.Dimens
import app.commerce.helpers.ViewStyler
import databinding.ActivitySplashBinding
import extensions.CURRENT_APP_ID

class SplashActivity : BaseActivity() {

    private lateinit var binding: ActivitySplashBinding
    private lateinit var appPreferencesViewModel: AppPreferencesViewModel
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others, and the job is
     * also handed to the view model's factory.
     */
    private val job: Job = SupervisorJob()
    /**
     * Coroutines run on the main dispatcher, so they can touch views, resources and state
     * directly; the network await suspends rather than blocking.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ViewStyler.applyRippleBackground(
            view = binding.buttonRetryFetch,
            color = ContextCompat.getColor(this, R.color.flavor_main_color),
            forceWhiteBGColor = false,
            cornerRadius = ViewStyler.buildCornerRadii(true, true, Dimens.dpToPx(this, 5F)),
            strokeWidth = Dimens.dpToPx(this, 1F).toInt()
        )

        // The anonymous factory can only build AppPreferencesViewModel, passing it this activity's
        // job; a request for any other class throws IllegalArgumentException.
        appPreferencesViewModel = ViewModelProvider( this,object : ViewModelProvider.Factory {

                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    if (modelClass.isAssignableFrom(AppPreferencesViewModel::class.java)) {
                        return AppPreferencesViewModel(job) as T
                    }
                    throw IllegalArgumentException("Unknown ViewModel class")
                }
            }
            )[AppPreferencesViewModel::class.java]


        // Observing with the activity as lifecycle owner means state changes are drawn only while
        // the screen is active.
        appPreferencesViewModel.state.observe(this) {
            updateState(it)
        }


        // A retry tap goes through the same guard as the first start, so it does nothing while a
        // Loading state is showing.
        binding.buttonRetryFetch.setOnClickListener {
            retryFetch()
        }


        retryFetch()
    }

    /**
     * Exactly one panel is shown for Loading or Error; any other state hides both the loading and
     * the error container.
     */
    private fun updateState(viewState: ViewState) {
        if(viewState is ViewState.Loading){
            binding.statusText.text = viewState.message
            // A non-null progress shows the determinate bar with that value, for example 40; a
            // null progress swaps in the indeterminate spinner instead.
            if(viewState.progress != null){
                binding.progressBar.progress = viewState.progress
                binding.progressBar.isVisible = true
                binding.indeterminateProgress.isVisible = false
            } else {
                binding.progressBar.isVisible = false
                binding.indeterminateProgress.isVisible = true
            }
            binding.loadingContainer.isVisible = true
        } else {
            binding.loadingContainer.isVisible = false
        }

        if(viewState is ViewState.Error){
            binding.errorTitle.text = viewState.title
            binding.errorMessage.text = viewState.message
            binding.errorContainer.isVisible = true
        } else {
            binding.errorContainer.isVisible = false
        }
    }

    /**
     * The sealed subtype marks the update-already-running error apart from the plain Exception()
     * used for every other failure.
     */
    sealed class App360Exception : Exception() {
        class UpdateInProgressException: App360Exception()
    }

    private fun downloadApp(appId: Long, language: String){
        // Loading is posted synchronously before the coroutine starts, so a retry tap that arrives
        // meanwhile is already blocked by retryFetch.
        appPreferencesViewModel.setState(ViewState.Loading(message = getString(R.string.recovery_data)))
        scope.launch {
            // A closed realm cannot be queried, so the flow stops with a generic error before any
            // request is made.
            if(dao.realm.isClosed) {
                appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                return@launch
            }
            val asyncTask = myApplication.asyncTask
            // Only one update task may run app-wide; a task still running in the application
            // object stops this download with the in-progress error.
            if(asyncTask?.status == AsyncTask.Status.RUNNING){
                appPreferencesViewModel.setState(ViewState.Error(App360Exception.UpdateInProgressException(), getString(R.string.an_update_is_already_in_progress), getString(R.string.pleas_try_again_later)))
                return@launch
            }
            // The install stamp is in whole seconds, one less than now: 5,000,999 ms becomes 5000
            // − 1 = 4999.
            val installedDate = Calendar.getInstance().timeInMillis / 1000 - 1
            val appIdText = appId.toString()
            val widthPx = resources.displayMetrics.widthPixels.toString()
            val appDetails = SearchRepository.findAppById(dao.realm, appId).findFirst()
            // The stored checksum, if the app row exists, goes to the server; with no row it is
            // null.
            val checksum = appDetails?.checksum?.toString()
            val deviceLanguage = BaseConstants.languageCode
            val profileId = myPreferenceManager.getProfileId(appId).toString()
            val orderHistory = true
            val request = App360Client.fetchAppDetails(appIdText, "0", language, widthPx, profileId, orderHistory,  checksum,  installedDate.toString())
            val (_, _, fetchResult) = request.awaitResponseResult(StringDeserializer())

            val (responseBody, fuelError) = fetchResult

            // The request suspended, so the realm and the running-task checks are repeated before
            // anything is written.
            if(dao.realm.isClosed) {
                appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                return@launch
            }

            val runningTask = myApplication.asyncTask
            if (runningTask?.status == AsyncTask.Status.RUNNING) {
                appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                return@launch
            } else {
                // Only a successful response with a body starts saving; the task is stored in
                // myApplication so later checks see it as running.
                if(fuelError == null && responseBody != null){
                    appPreferencesViewModel.setState(ViewState.Loading(message = getString(R.string.saving_data)))
                    myApplication.asyncTask = (
                        AppUpdateTask(
                             this@SplashActivity,  this@SplashActivity,  appId,  myPreferenceManager,  null,  responseBody,  0L,  language,  installedDate, false, appPreferencesViewModel
                        ).apply { execute() }
                    )
                } else {
                    // A failed request is reported as a generic error when a network is available,
                    // and as the no-connection message otherwise.
                    if(Dimens.isNetworkAvailable(this@SplashActivity)) {
                        appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                    }else{
                        appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.no_wifi_no_mobile_title), getString(R.string.no_wifi_no_mobile_content)))

                    }
                    return@launch
                }
            }
        }
    }

    /**
     * Copies each element of the JSON array as a string, in order; an empty array gives an empty
     * list.
     */
    private fun parseLanguages(array: JSONArray): List<String> {
        val langs = mutableListOf<String>()
        for (i in 0 until array.length()) {
            langs.add(array.getString(i))
        }
        return langs
    }

    /**
     * Branches on the stored row for CURRENT_APP_ID: installedDate above zero launches the app, a
     * row with no install date downloads it in its stored language, and no row fetches the app
     * list from the server.
     */
    private fun handleMarqueBlanche(){
        val app = SearchRepository.findAppById(dao.realm, CURRENT_APP_ID).findFirst()
        if( app != null){
            if(app.installedDate > 0){
                launchAppIntent()
            }else {
                downloadApp(app.appId, app.language)
            }
        }else{
            scope.launch {
                // This branch sets Loading only inside the coroutine, after confirming no update
                // task is running.
                val runningTask = myApplication.asyncTask
                if (runningTask?.status == AsyncTask.Status.RUNNING) {
                    appPreferencesViewModel.setState(ViewState.Error(App360Exception.UpdateInProgressException(), getString(R.string.an_update_is_already_in_progress), getString(R.string.pleas_try_again_later)))
                    return@launch
                }
                appPreferencesViewModel.setState(ViewState.Loading(message = getString(R.string.recovery_data)))
                val request = App360Client.fetchApps(CURRENT_APP_ID.toString())
                val (_, _, fetchResult) = request.awaitResponseResult(StringDeserializer())

                val (responseBody, fuelError) = fetchResult

                if( fuelError == null && responseBody != null){
                    // A body that is not valid JSON ends the flow with the generic error.
                    val json = try {
                        JSONObject(responseBody)
                    }catch(e: Exception){
                        appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                        return@launch
                    }
                    // Reads apps[0].languages; a missing level anywhere along that path yields
                    // null rather than throwing.
                    val availableLanguages: List<String>? = json.optJSONArray("apps")
                        ?.optJSONObject(0)
                        ?.optJSONArray("languages")
                        ?.let { parseLanguages(it) }

                    // A null or empty language list skips this block and falls through to the
                    // generic error at the end of the coroutine.
                    availableLanguages?.takeIf { it.isNotEmpty() }?.let { langs ->
                        if (langs.size == 1) {
                            downloadApp(CURRENT_APP_ID, langs[0])

                            return@launch
                        }

                        // The saved language is only a hint for matching; it is replaced by the
                        // exact code from the list when its prefix matches.
                        var selectedLanguage: String = myPreferenceManager.getLanguage(CURRENT_APP_ID)
                        var selectedIndex = -1

                        val options = mutableListOf<String>()
                        langs.forEachIndexed { _, lang ->
                            val locale = Locale(lang)
                            val fullLabel = locale.getDisplayLanguage(locale)
                            options.add(fullLabel.capitalize())
                            // Preselect the language whose two-letter prefix matches the saved one
                            if (selectedLanguage.length >= 2 && lang.length >= 2 && lang.substring(0, 2).equals(selectedLanguage.substring(0, 2), true)) {
                                // The loop does not stop on a match, so if several codes share the
                                // prefix the last one wins: a saved "fr_FR" against ["en","fr"]
                                // picks index 1 and "fr".
                                selectedIndex = options.size - 1
                                selectedLanguage = lang
                            }
                        }

                        if (selectedIndex != -1) {
                            downloadApp(CURRENT_APP_ID, selectedLanguage)
                            return@launch
                        } else {
                            // The dialog is shown only when nothing matched, so selectedIndex is
                            // -1 here and the first item is preselected after coerceAtLeast(0).
                            MaterialDialog.Builder(this@SplashActivity)
                                .title(getString(R.string.content_language))
                                .positiveText(android.R.string.ok)
                                .items(options)
                                .itemsCallbackSingleChoice(selectedIndex.coerceAtLeast(0)) { _, _, which, _ ->
                                    downloadApp(CURRENT_APP_ID, langs[which])
                                    true
                                }
                                .cancelable(false)
                                .show()
                            return@launch
                        }
                    }
                } else {
                    if(Dimens.isNetworkAvailable(this@SplashActivity)) {
                        appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                    }else{
                        appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.no_wifi_no_mobile_title), getString(R.string.no_wifi_no_mobile_content)))
                    }
                    return@launch
                }
                // Reached only when no usable language list was found, since every other path
                // returns earlier.
                appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
            }
        }
    }


    /**
     * Any Loading state counts as busy, so a second tap cannot start a parallel fetch or download.
     */
    private fun retryFetch(){
        if(appPreferencesViewModel.state.value is ViewState.Loading){
            return
        }
        handleMarqueBlanche()
    }

    override fun onDestroy() {
        // A fetch under way goes on through a configuration change: the recreated screen shows its state.
        if (!isChangingConfigurations) job.cancel()
        super.onDestroy()
    }

    /**
     * A failed download is shown as the generic error, so the retry button can start the flow
     * again.
     */
    override fun onDownloadFailed(appId: Long, parseTimeMs: Long) {
        appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
    }

    override fun onUpdateResult(appUpdateState: AppUpdateState, appId: Long) {

        // The realm must be open to check the result, otherwise the generic error is shown.
        if( dao.realm.isClosed) {
            appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
            return
        }
        when (appUpdateState) {

            AppUpdateState.SUCCESS_DOWNLOAD -> {
                // Refreshing first lets this query see what the update task wrote before checking
                // the app row.
                dao.realm.refresh()

                val app = SearchRepository.findAppById(dao.realm, appId).findFirst()
                if( app != null){
                    // Success is accepted only when the app row exists and carries an install date
                    // above zero; anything else shows the generic error.
                    if(app.installedDate > 0){
                        launchAppIntent()
                    }else {
                        appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                    }
                }else{
                    appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                }
            }

            else -> {
                appPreferencesViewModel.setState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
            }
        }


    }

    /**
     * Hands out the same job the activity scope and the view model use, so cancelling it stops
     * their coroutines too.
     */
    fun getJob(): Job {
        return job
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
