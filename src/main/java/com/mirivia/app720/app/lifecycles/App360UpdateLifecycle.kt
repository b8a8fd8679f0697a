/*
 * Watches the host activity's lifecycle to poll a remote service for updates and to keep the
 * activity in step with the stored app settings. On start it attaches a change listener to an
 * asynchronously queried settings object and, if updates are allowed, starts a timer whose task
 * posts checkUpdate to the UI thread. checkUpdate cancels in-flight requests and calls
 * checkForAppUpdate. That method's response callback either asks the activity to fetch the update
 * or resumes pending downloads, and it may show a Play Store dialog. The started flag is shared by
 * start, stop, the response callback and resumeDownloads, so responses that arrive after stop are
 * only logged; stop also removes listeners and cancels the timer and requests.
 */
package com.mirivia.app720.app.lifecycles

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.model.AppEnvironment
import app.remote.api.App360Client
import extensions.AppEnvironmentQueries
import app.search.QueryBuilder
import app.commerce.helpers.OneSignalTagHelper
import app.downloads.DownloadTask
import app.navigation.SheetNavigator
import user.UserFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.lesscouts.janu.R
import io.realm.ObjectChangeSet
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class App360UpdateLifecycle(val activity: AppActivity) : LifecycleObserver {
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private var updateRequest: Request? = null
    private var downloadRequest: Request? = null
    private var downloadTask: DownloadTask? = null
    /**
     * Set to true in start and false in stop; the response callback and resumeDownloads do nothing
     * but log while it is false.
     */
    private var started: Boolean = false
    private var appPreferences: AppEnvironment? = null
    /**
     * Read in two places: start, to decide whether to schedule polling, and the response callback,
     * to decide whether an available update is fetched or only logged.
     */
    var updateAllowed = true

    /**
     * Runs the update query and handles the reply asynchronously. It only decides what to do next
     * and returns no result; the work happens in the activity and in resumeDownloads.
     */
    private fun checkForAppUpdate(
        appId: Long,
        updateTimeInSeconds: Long,
        lang: String,
        showLoadingDialog: Boolean,
        title: String
    ) {
        Timber.tag("App360")
            .d("checkForAppUpdate - appId: $appId, updateTimeInSeconds: $updateTimeInSeconds, lang=$lang")
        // Kept in a field so that checkUpdate and cancelRequests can cancel it.
        updateRequest =
            App360Client.checkForUpdate(
                appId.toString(),
                updateTimeInSeconds.toString(),
                ""
            ).responseString { _, _, result ->
                val body = result.component1()
                val error = result.component2()
                // There are three outcomes: a non-blank body with no error is processed, an error
                // is logged with its details, and a null or blank body without an error is logged
                // as a failed request.
                if (error == null && body != null && !body.isBlank()) {
                    if (started) {
                        // Nullable so that a JSON parse failure leaves it null, which skips both
                        // the update handling and the dialog.
                        var updateAvailable: Boolean? = null
                        var isPreBrandname = false
                        try {
                            val responseJson = JSONObject(body)
                            // getBoolean throws if "update" is missing, which leaves
                            // isPreBrandname false. optLong returns 0 when the field is missing,
                            // so isPreBrandname is then false as well.
                            updateAvailable =
                                responseJson.getJSONObject("response").getBoolean("update")
                            // the server reports a Play Store build newer than version code 683
                            isPreBrandname =
                                responseJson.getJSONObject("response")
                                    .optLong("android_version_code") > 683
                        } catch (e: JSONException) {
                            Timber.tag("App360").e(e.message ?: "")
                        }

                        if (updateAvailable != null) {
                            if (updateAvailable) {
                                Timber.tag("App360").d("checkForAppUpdate - update available")

                                if (updateAllowed) {
                                    Timber.tag("App360").d("checkForAppUpdate - update available && allow updateApp")
                                    // Stored so that a later checkUpdate or cancelRequests can
                                    // cancel the fetch; the completion lambda is empty.
                                    downloadRequest = activity.getAppUpdate(
                                        appId,
                                        updateTimeInSeconds,
                                        lang,
                                        showLoadingDialog,
                                        title
                                    ) { }
                                } else {
                                    Timber.tag("App360").d("checkForAppUpdate - update available but disallow updateApp")
                                }
                            } else {
                                Timber.tag("App360").d("checkForAppUpdate - update not available")
                                // Pending downloads are resumed only when no update is available.
                                resumeDownloads()
                            }

                            // the Play Store dialog is shown at most once a day
                            if (isPreBrandname && Calendar.getInstance().getTimeInMillis() >
                                activity.myPreferenceManager.newAppDialogShownAt + 24 * 60 * 60 * 1000
                            ) {
                                // The time is recorded before the dialog is shown, so the next
                                // poll sees the new timestamp even if the dialog stays open.
                                activity.myPreferenceManager.markNewAppDialogShown()
                                MaterialDialog.Builder(activity)
                                    .title(R.string.new_app_playstore_dialog_title)
                                    .content(
                                        activity.getString(
                                            R.string.new_app_playstore_dialog_content,
                                            "Brightleaf"
                                        )
                                    )
                                    .negativeText(R.string.new_app_playstore_dialog_negative_text)
                                    .positiveText(R.string.new_app_playstore_dialog_positive_text)
                                    .onPositive { _, _ ->
                                        val appPackageName =
                                            activity.getPackageName()
                                        // The market URI is tried first. If no activity can handle
                                        // it, the web store URL is opened instead.
                                        try {
                                            activity.startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + appPackageName)
                                                )
                                            )
                                        } catch (e: ActivityNotFoundException) {
                                            activity.startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
                                                )
                                            )
                                        }
                                    }
                                    .cancelable(false).show()
                            }
                        }
                    } else {
                        Timber.tag("App360").e("checkForAppUpdate - activity not active")
                    }
                } else if (error != null) {
                    // The log text uses the response message if it is non-blank, otherwise the
                    // error message, otherwise the status code. For example, a blank message and a
                    // null error message give "checkForAppUpdate - 404".
                    Timber.tag("App360")
                        .e(
                            "checkForAppUpdate - " + (error.response.responseMessage.takeIf { !it.isBlank() }
                                ?: error.message
                                ?: error.response.statusCode.toString())
                        )
                } else {
                    Timber.tag("App360").e("checkForAppUpdate - request failed")
                }
            }
    }

    /**
     * Called by the change listener added in start. A null changeset is treated as a full apply,
     * so the status bar theme is set, while the login-related steps run only on a real change.
     */
    private fun applyPreferences(appPreferences: AppEnvironment, changes: ObjectChangeSet?) {
        if (appPreferences.isValid) {
            val keyManual = appPreferences.keyManual
            val appId = appPreferences.appId
            OneSignalTagHelper.updateAppData(appId, keyManual, "")
            activity.setAppPreferences(appPreferences)
            activity.menuEstablishment.setTitle(appPreferences.title)
            activity.menuItemLang
                .setVisible(appPreferences.languages.size > 1)

            // The theme is applied on a null changeset or when headerStyle changed, so other field
            // changes do not restyle the status bar.
            if (changes == null || changes.isFieldChanged("headerStyle")) {
                activity.applyStatusBarTheme(appPreferences)
            }

            if (changes != null && changes.isFieldChanged("userConnectionRequired")) {
                // If the user screen is on top, the back-stack handling is re-run so that it
                // reacts to the new requirement.
                if (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is UserFragment) {
                    activity.onBackStackChanged()
                }

                // The login sheet opens only when a connection is now required and no user record
                // is stored.
                if (appPreferences.userConnectionRequired && activity.dao.userDao().query().findFirst() == null) {
                    SheetNavigator.showLogin(activity)
                }
            }
        } else {
            // The listener throws when isValid is false, so callers must not rely on it returning
            // normally.
            throw IllegalStateException(AppActivity.errorMessage)
        }
    }

    fun cancelRequests() {
        updateRequest?.let { request -> request.tryCancel() }
        downloadRequest?.let { request -> request.tryCancel() }
        // cancel(false) does not interrupt work already running in the task before its executor is
        // shut down.
        downloadTask?.cancel(false)
        downloadTask?.executor()?.shutdownNow()
    }

    fun checkUpdate() {
        // Previous requests are cancelled first so that only one check and one fetch are in
        // flight. refresh makes the read below see the latest stored preferences.
        updateRequest?.let { request -> request.tryCancel() }
        downloadRequest?.let { request -> request.tryCancel() }
        activity.dao.realm.refresh()
        val appPreferences = activity.getAppPreferences()
        // The showLoadingDialog flag is true when updateTimeInSeconds is 0 or a link is pending.
        checkForAppUpdate(
            appPreferences.appId,
            appPreferences.lastUpdateTimeInSeconds,
            activity.myPreferenceManager.getLanguage(appPreferences.appId),
            appPreferences.lastUpdateTimeInSeconds == 0L || activity.pendingLink != null,
            appPreferences.title
        )
    }

    /**
     * cancel stops future runs of the scheduled task, and purge drops cancelled tasks from the
     * timer's queue.
     */
    fun cancelTimer() {
        timer?.cancel()
        timer?.purge()
    }

    /**
     * Any running task is cancelled before counting, and a new task starts only if the pending
     * count is above zero, so at most one task is tracked in downloadTask.
     */
    fun resumeDownloads() {
        if (started) {
            downloadTask?.cancel(false)
            val downloads = QueryBuilder.pendingDownloads(activity.dao.realm).count()
            Timber.tag("remaining downloads").d(downloads.toString())
            if (downloads > 0) {
                downloadTask = DownloadTask(activity)
                downloadTask!!.execute()
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // This is set before the listener and timer exist, so their first callbacks are not
        // ignored.
        started = true
        // Listeners on the previous object are removed so that repeated starts do not stack
        // duplicate listeners.
        appPreferences?.removeAllChangeListeners()
        // findFirstAsync returns at once, and the listener fires once the row has loaded and after
        // each later change.
        appPreferences = AppEnvironmentQueries.query(activity.dao.realm).findFirstAsync()
        appPreferences!!.addChangeListener { it: AppEnvironment, changes: ObjectChangeSet? ->
            applyPreferences(
                it,
                changes
            )
        }

        if (updateAllowed) {
            scheduleUpdateCheck()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        // Clearing started first makes any response still in flight only log instead of acting.
        this.started = false
        appPreferences?.removeAllChangeListeners()
        cancelTimer()
        cancelRequests()
    }

    fun scheduleUpdateCheck() {
        // Timer runs the task on its own background thread, so the task posts to the UI thread
        // before touching the database. It skips the check when the realm is already closed.
        timerTask = object : TimerTask() {
            override fun run() {
                activity.runOnUiThread(Runnable {
                    if (!activity.dao.realm.isClosed) {
                        checkUpdate()
                    }
                })
            }
        }
        timer = Timer()
        // An initial delay of 0 runs the first check at once, then every UPDATE_INTERVAL_MS.
        timer!!.schedule(timerTask, 0, UPDATE_INTERVAL_MS)
    }

    companion object {
        /**
         * 90 * 1000 = 90,000 ms, so checks run every 90 seconds.
         */
        private val UPDATE_INTERVAL_MS = 90 * 1000L
    }
}
