/*
 * Robolectric test of sheet body translation. The app is launched in French with translation
 * enabled and sheet 101 is opened, so its body shows the original with a toggle offering the
 * translation. The toggle fetches the translation from the test backend, whose requests are
 * recorded in server.translations, and a second tap shows the original again. Stored translations
 * are then cleared and the backend route is pointed at a port with no listener, so the request
 * fails and the retry button appears; restoring the route and tapping retry asks exactly once
 * more.
 */
package app.translation

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.navigation.SheetNavigator
import backend.BackendRoute
import backend.BackendServer
import com.lesscouts.janu.R
import org.junit.Assert.assertEquals
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import com.mirivia.app720.app.AppActivity
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    private lateinit var activity: AppActivity

    @After
    fun tearDown() = TestApp.settle()

    /**
     * Kept from setUp so the test can read the recorded translation requests and restore the route
     * to its port.
     */
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestApp.startBackend()
    }

    /** Job 2: a sheet in another language shows its translation from the stand-in, the original on toggle, and retries a failure. */
    @Test
    fun sheetShowsTranslationTogglesBackAndRetriesAFailure() {
        activity = TestApp.launch("fr")
        // Translation must be on for the French launch, or the toggle would not appear.
        assertTrue(activity.mainAppViewModel.translationEnabled.value!!)
        SheetNavigator.openSheet(activity, "101", "1")
        val toggle = { activity.findViewById<Button>(R.id.toggleButton) }
        val content = { activity.findViewById<TextView>(R.id.contentText).text.toString() }
        TestApp.idleUntil { toggle()?.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.display_the_translation), toggle().text)
        assertTrue(content().startsWith("Janu rassemble"))

        toggle().performClick()
        // Translated text from the test backend starts with "[en] ", which marks the switch.
        TestApp.idleUntil { content().startsWith("[en] ") }
        assertEquals(activity.getString(R.string.display_the_original), toggle().text)
        // Each recorded request is a (target language, body) pair; the last one targets "en" and
        // carries the sheet's HTML body.
        assertEquals("en", server.translations.last().first)
        assertTrue(server.translations.any { it.second.contains("<p>Janu rassemble l'agenda, la boutique et les balades de la ville.</p>") })

        toggle().performClick()
        TestApp.idleUntil { content().startsWith("Janu rassemble") }

        // The translation service cannot be reached: the failure shows the retry button, which asks again.
        activity.dao.realm.executeTransaction { activity.dao.sheetDao().findById("101")!!.bodyTranslations.clear() }
        // Port 0 gets a free port, and the socket is closed right away, so nothing listens there
        // and the translation request fails.
        val deadPort = ServerSocket(0).use { it.localPort }
        BackendRoute.install(deadPort)
        // Once the stored translations are gone, the toggle offers the translation again.
        TestApp.idleUntil { toggle().text == activity.getString(R.string.display_the_translation) }
        toggle().performClick()
        val retry = { activity.findViewById<Button>(R.id.buttonRetry) }
        TestApp.idleUntil { retry().isShown }
        // Request count before the retry; the retry must add exactly one request once the route
        // points back at the server.
        val asked = server.translations.size
        BackendRoute.install(server.port)
        retry().performClick()
        TestApp.idleUntil { content().startsWith("[en] ") }
        assertEquals(asked + 1, server.translations.size)
    }
}
