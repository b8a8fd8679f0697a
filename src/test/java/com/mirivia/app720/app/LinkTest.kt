/*
 * Checks how the main activity handles links: as launch extras, as new intents for each link type,
 * deferred while a screen is disabled, and as payment-return URIs. Links arrive through deliver,
 * which calls onNewIntent and idles the looper, so each assert sees the screen after its
 * transaction. pendingLink is the shared state: it holds a type and id while a link cannot open,
 * and it is null once the link has opened.
 */
package com.mirivia.app720.app

import android.content.Intent
import android.net.Uri
import app.quizz.MultipleTextChoicesQuizzFragment
import app.screens.AnnouncementFragment
import app.sheet.ProductSheetFragment
import app.sheets.SheetFragment
import app.survey.SurveyFragment
import com.lesscouts.janu.R
import com.mirivia.app720.app.features.home.HomeFragment
import core.AppUpdateState
import links.LinkType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp

/** Job 3: links open their screens, wait for the next update when they cannot yet, and payment returns. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {

    @Before
    fun setUp() {
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    @Test
    fun notificationLinkOpensTheSheet() {
        // The link type and id travel as extras of the launch intent and are handled on start,
        // with no later intent.
        val activity = TestApp.launch { putExtra("linkType", LinkType.sheet); putExtra("linkId", "101") }
        TestApp.idleUntil { activity.current() is SheetFragment }
        assertNull(activity.pendingLink)
    }

    @Test
    fun eachLinkTypeOpensItsScreen() {
        val activity = TestApp.launch()

        // Each intent replaces the container's screen in turn, and every assert reads only the
        // newest one.
        activity.deliver(AppActivity.newIntent(activity, LinkType.home, null))
        assertTrue(activity.current() is HomeFragment)
        activity.deliver(AppActivity.newIntent(activity, LinkType.game, "501"))
        assertTrue(activity.current() is MultipleTextChoicesQuizzFragment)
        activity.deliver(AppActivity.newIntent(activity, LinkType.item, "301"))
        assertTrue(activity.current() is ProductSheetFragment)
        activity.deliver(AppActivity.newIntent(activity, LinkType.announcement, "m1"))
        assertTrue(activity.current() is AnnouncementFragment)
        activity.deliver(AppActivity.newIntent(activity, LinkType.survey, null))
        assertTrue(activity.current() is SurveyFragment)
        // No link was deferred along the way, so nothing is left pending.
        assertNull(activity.pendingLink)
    }

    @Test
    fun surveyLinkIsKeptOnlyWhileTheSurveyIsOff() {
        val activity = TestApp.launch()
        val preferences = activity.getAppPreferences()
        // Turning the survey off before the link makes the link wait instead of opening.
        activity.dao.realm.executeTransaction { preferences.surveyEnabled = false }

        activity.openLink(LinkType.survey, null, true)
        idle()
        // The deferred link is stored as the survey type with a null id, while home stays shown.
        assertEquals(Pair<String, String?>(LinkType.survey, null), activity.pendingLink)
        assertTrue(activity.current() is HomeFragment)

        activity.dao.realm.executeTransaction { preferences.surveyEnabled = true }
        // A successful update replays the pending link; with the survey now on, it opens and
        // pendingLink clears.
        activity.onAppUpdateState(AppUpdateState.SUCCESS_UPDATE, 0)
        idle()
        assertTrue(activity.current() is SurveyFragment)
        assertNull(activity.pendingLink)
    }

    @Test
    fun paymentReturnShowsThanksOrError() {
        val activity = TestApp.launch()

        // The status query parameter picks the outcome: paid shows the thanks dialog, canceled
        // shows the error message.
        activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("janu://payment?status=paid")))
        TestApp.idleUntil { latestDialog()?.titleText() == activity.getString(R.string.thanks) }
        // Dismissing the thanks dialog leaves only the second outcome's dialog to match.
        latestDialog()!!.dismiss()

        activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("janu://payment?status=canceled")))
        TestApp.idleUntil { latestDialog()?.messageText() == activity.getString(R.string.error) }
    }
}
