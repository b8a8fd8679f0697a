/*
 * Covers SplashActivity's start. With no saved language it fetches the app list, asks for a
 * language in a dialog that cannot be cancelled, and downloads the app. A saved language is
 * matched on its first two letters. An installed app opens AppActivity at once. Fetch failures and
 * a missing network show error texts with a retry button. An AppUpdateTask already held by the
 * application is reported instead of starting a fetch. start() records every ViewState, and the
 * helpers count backend requests by path and detect the launch of AppActivity.
 */
package com.mirivia.app720.splash

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.search.SearchRepository
import backend.BackendServer
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.asynctasks.AppUpdateTask
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.lesscouts.janu.R
import testing.TestApp
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    private fun start(): Pair<SplashActivity, MutableList<ViewState>> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val states = ArrayList<ViewState>()
        // observeForever needs no lifecycle owner; it delivers the current value at once and then
        // every later one, in order.
        ViewModelProvider(splash)[AppPreferencesViewModel::class.java].state.observeForever { states.add(it) }
        return splash to states
    }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    private fun openedMainScreen(splash: SplashActivity): Boolean =
        shadowOf(splash).nextStartedActivity?.component?.className == AppActivity::class.java.name

    private fun text(splash: SplashActivity, id: Int) = splash.findViewById<TextView>(id).text.toString()

    private fun apiCalls(path: String) = server.requests.count { it.path == "/api/$path" }

    @Test
    fun firstStartAsksForTheLanguageAndDownloadsTheApp() {
        // An empty language for app 918 makes the splash ask for one.
        TestApp.app.myPreferenceManager.setLanguage(918, "")
        val (splash, states) = start()
        TestApp.idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The first /api/apps request must carry app_id=918.
        assertEquals("918", server.requests.first { it.path == "/api/apps" }.param("app_id"))
        assertFalse(shadowOf(dialog).isCancelable)
        // The dialog offers French first, then English.
        assertEquals(listOf("Français", "English"), all(dialog.window!!.decorView).filterIsInstance<RadioButton>().map { it.text.toString() })

        all(dialog.window!!.decorView).filterIsInstance<RadioButton>().first { it.text == "English" }.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.idleUntil { openedMainScreen(splash) }

        assertEquals("en", server.requests.last { it.path == "/api/app" }.param("lang"))
        val loading = states.filterIsInstance<ViewState.Loading>()
        assertEquals(splash.getString(R.string.recovery_data), loading.first().message)
        // Some Loading state must show the saving message with progress 100.
        assertTrue(loading.any { it.message == splash.getString(R.string.saving_data) && it.progress == 100 })
        Realm.getDefaultInstance().use { realm ->
            assertTrue(SearchRepository.findAppById(realm, 918).findFirst()!!.installedDate > 0)
            assertEquals("en", TestApp.app.myPreferenceManager.getLanguage(918))
        }
    }

    @Test
    fun aSavedLanguageIsMatchedOnItsFirstTwoLettersWithoutADialog() {
        // "EN-gb" must reduce to "en", with no dialog shown.
        TestApp.app.myPreferenceManager.setLanguage(918, "EN-gb")
        val (splash, _) = start()
        TestApp.idleUntil { openedMainScreen(splash) }
        assertEquals("en", server.requests.last { it.path == "/api/app" }.param("lang"))
        assertFalse(ShadowDialog.getLatestDialog() is MaterialDialog)
    }

    @Test
    fun anInstalledAppOpensTheMainScreenStraightAway() {
        TestApp.launch("fr")
        val (splash, _) = start()
        assertTrue(openedMainScreen(splash))
        // Exactly two requests to /api/apps and /api/app together since setUp, launch included.
        assertEquals(2, apiCalls("apps") + apiCalls("app"))
    }

    @Test
    fun aFailedFetchShowsTheErrorAndTheRetryFetchesOnce() {
        // With the server stopped, the first fetch fails and the error container is shown.
        server.stop()
        val (splash, _) = start()
        TestApp.idleUntil { splash.findViewById<View>(R.id.errorContainer).visibility == View.VISIBLE }
        assertEquals(splash.getString(R.string.an_error_has_occurred), text(splash, R.id.errorTitle))
        assertEquals(View.GONE, splash.findViewById<View>(R.id.loadingContainer).visibility)

        val connectivity = splash.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, retry reports the no-connection texts instead of the generic
        // error.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        splash.findViewById<View>(R.id.buttonRetryFetch).performClick()
        TestApp.idleUntil { text(splash, R.id.errorTitle) == splash.getString(R.string.no_wifi_no_mobile_title) }
        assertEquals(splash.getString(R.string.no_wifi_no_mobile_content), text(splash, R.id.errorMessage))

        // The new server replaces the field, so apiCalls counts only requests made to it from here
        // on.
        server = TestApp.startBackend()
        TestApp.app.myPreferenceManager.setLanguage(918, "fr")
        splash.findViewById<View>(R.id.buttonRetryFetch).performClick()
        TestApp.idleUntil { apiCalls("apps") == 1 }
        // The second retry must go on to download the app without fetching the list again: apps
        // stays at 1.
        splash.findViewById<View>(R.id.buttonRetryFetch).performClick()
        TestApp.idleUntil { openedMainScreen(splash) }
        assertEquals(1, apiCalls("apps"))
        assertEquals(1, apiCalls("app"))
    }

    @Test
    fun anUpdateAlreadyRunningIsReported() {
        // The owner activity is only constructed, not set up, since it serves only as the task's
        // context.
        val owner = Robolectric.buildActivity(SplashActivity::class.java).get()
        // A task on an executor that never runs it stays RUNNING.
        TestApp.app.asyncTask = AppUpdateTask(owner, owner, 918, TestApp.app.myPreferenceManager, null, "{}", 0L, "fr", 0L, false).apply { executeOnExecutor(Executor { }) }
        val (splash, _) = start()
        TestApp.idleUntil { splash.findViewById<View>(R.id.errorContainer).visibility == View.VISIBLE }
        assertEquals(splash.getString(R.string.an_update_is_already_in_progress), text(splash, R.id.errorTitle))
        // Nothing is fetched while the earlier task is reported as running.
        assertEquals(0, apiCalls("apps"))
    }
}
