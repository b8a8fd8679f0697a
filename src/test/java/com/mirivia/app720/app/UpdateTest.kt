/*
 * Checks the update cycle. The check runs after launch, and a changed sheet is downloaded with its
 * update dialog, after which a deferred link opens. A newer app version on the server is offered
 * only once. Tests count update requests on the server to know a check has happened before acting,
 * and call checkUpdate directly to force further checks.
 */
package com.mirivia.app720.app

import app.sheets.SheetFragment
import backend.BackendServer
import com.lesscouts.janu.R
import links.LinkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import android.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp

/** Job 6: the update check while the screen is started, the update download, and the newer-app offer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    /**
     * Counts the update requests the server has seen; tests compare the count before and after a
     * check.
     */
    private fun updateChecks() = server.requests.count { it.path == "/api/update" }

    @Test
    fun updateDownloadsWithItsDialogAndTheNewContentShows() {
        val activity = TestApp.launch()
        TestApp.idleUntil { updateChecks() > 0 }

        // The sheet is not stored yet: its link waits for the next update.
        activity.dao.realm.executeTransaction { activity.dao.sheetDao().findById("101")!!.deleteFromRealm() }
        activity.openLink(LinkType.sheet, "101", true)
        idle()
        assertEquals(Pair<String, String?>(LinkType.sheet, "101"), activity.pendingLink)

        // The server changes sheet 101's title, so the next check has content to download.
        server.touchSheet("101", "Bienvenue, deuxième version")
        activity.appUpdateLifecycle!!.checkUpdate()
        // Waits for the update dialog, titled with the app name, and then for the pending link to
        // open.
        TestApp.idleUntil { ShadowDialog.getShownDialogs().any { (it as? AlertDialog)?.titleText() == activity.getString(R.string.dialog_app_update_title, "Janu") } }
        TestApp.idleUntil { activity.current() is SheetFragment }
        assertEquals("Bienvenue, deuxième version", activity.dao.sheetDao().findById("101")!!.title)
        assertEquals(null, activity.pendingLink)
    }

    @Test
    fun newerAppIsOfferedOnceADay() {
        val activity = TestApp.launch()
        TestApp.idleUntil { updateChecks() > 0 }
        // Raising the server's Android version code is what brings up the newer-app offer.
        server.androidVersionCode = 700

        activity.appUpdateLifecycle!!.checkUpdate()
        val title = activity.getString(R.string.new_app_playstore_dialog_title)
        TestApp.idleUntil { latestDialog()?.titleText() == title }
        val offer = latestDialog()!!
        offer.dismiss()

        val checks = updateChecks()
        activity.appUpdateLifecycle!!.checkUpdate()
        TestApp.idleUntil { updateChecks() > checks }
        // The second check is counted first, then the looper is given time. The same dialog still
        // being latest shows no second offer was made.
        repeat(10) { idle(); Thread.sleep(50) }
        assertSame(offer, latestDialog())
        // The time the offer was shown is kept in the preference manager.
        assertTrue(activity.myPreferenceManager.newAppDialogShownAt > 0)
    }
}
