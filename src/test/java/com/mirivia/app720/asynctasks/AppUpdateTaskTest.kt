/*
 * Checks that AppUpdateTask downloads content into Realm. A first launch fills sheets, categories,
 * ads, survey questions, announcements and games, and records the app as installed in French. A
 * truncated JSON body changes nothing and is reported as a failure. An update after a backend
 * change brings in only the changed sheet and keeps local progress. Account calls made through
 * App360Client get status strings computed by the backend. Each test uses the backend started in
 * setUp.
 */
package com.mirivia.app720.asynctasks

import android.os.AsyncTask
import app.model.Announcement
import app.model.Offer
import app.model.Tag
import app.remote.api.App360Client
import app.search.SearchRepository
import backend.BackendServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import com.mirivia.app720.app.AppActivity
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp

@RunWith(RobolectricTestRunner::class)
class AppUpdateTaskTest {
    private lateinit var activity: AppActivity

    @After
    fun tearDown() = TestApp.settle()

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestApp.startBackend()
    }

    /** Job 1: the launcher downloads the content through AppUpdateTask; a bad body reports failure. */
    @Test
    fun downloadFillsRealmAndMarksTheAppInstalled_badBodyFails() {
        activity = TestApp.launch("fr")
        val dao = activity.dao
        // Refresh lets this Realm instance see writes committed by the download on other threads.
        dao.realm.refresh()
        val app = SearchRepository.findAppById(dao.realm, 918).findFirst()!!
        assertTrue(app.installedDate > 0)
        assertEquals("fr", app.language)
        assertEquals("Janu", dao.preferences().load()?.title)
        val article = dao.sheetDao().findById("101")!!
        assertEquals("Bienvenue à Janu", article.title)
        assertEquals("1", article.categoryId)
        // Related sheets must keep the order 201, 301.
        assertEquals(listOf("201", "301"), article.relatedSheets.map { it.id })
        assertEquals(listOf("Culture", "Famille"), article.tags.map { it.title })
        assertEquals(3, dao.sheetDao().findById("202")!!.occurrences.size)
        // Sheet 301 has two variation types, with 3 and 2 options in that order.
        assertEquals(listOf(3, 2), dao.sheetDao().findById("301")!!.variationTypes.map { it.options.size })
        assertEquals("janu", dao.categoryDao().findById("6")?.validCode)
        assertEquals(1L, dao.adDao().forSheet("101").count())
        assertEquals(2L, dao.surveyDao().questionsQuery().count())
        assertTrue(dao.realm.where(Announcement::class.java).count() > 0)
        assertTrue(dao.sheetDao().gamesQuery().count() >= 4)

        // A body cut short changes nothing and is reported as a failed update.
        activity.appUpdateLifecycle!!.updateAllowed = false
        // The body stops inside a string value, so parsing fails before any sheet is written.
        val task = AppUpdateTask(activity, activity, 918, activity.myPreferenceManager, null,
            """{"response": {"full": true, "sheets": [{"id": "101", "title": "X"""",
            5L, "fr", 10L, false)
        task.execute()
        TestApp.idleUntil { task.status == AsyncTask.Status.FINISHED && activity.appUpdateLifecycle!!.updateAllowed }
        dao.realm.refresh()
        // Sheet 101 keeps its earlier title and sheet 102 is still present, although the body says
        // full: true.
        assertEquals("Bienvenue à Janu", dao.sheetDao().findById("101")?.title)
        assertNotNull(dao.sheetDao().findById("102"))
    }

    /** Job 2: after a content change, the update brings the changed sheet in and keeps the rest. */
    @Test
    fun updateBringsTheChangedSheetAndKeepsTheRest() {
        activity = TestApp.launch("fr")
        val dao = activity.dao
        // assertSame below requires findById to return this very instance after the update.
        val kept = dao.sheetDao().findById("102")!!
        val before = dao.preferences().load()!!.lastUpdateTimeInSeconds
        // Sheet 503 is marked completed locally; the update must not reset that flag.
        dao.realm.executeTransaction { dao.sheetDao().findById("503")!!.isCompleted = true }
        server.touchSheet("101", "Bienvenue !")
        activity.appUpdateLifecycle!!.checkUpdate()
        // Refresh runs on each pass, because the update commits its changes from elsewhere.
        TestApp.idleUntil { dao.realm.refresh(); dao.sheetDao().findById("101")?.title == "Bienvenue !" }
        assertSame(kept, dao.sheetDao().findById("102"))
        assertTrue(dao.sheetDao().findById("503")!!.isCompleted)
        assertEquals(listOf("201", "301"), dao.sheetDao().findById("101")!!.relatedSheets.map { it.id })
        assertTrue(dao.preferences().load()!!.lastUpdateTimeInSeconds > before)
        assertEquals(2L, dao.realm.where(Offer::class.java).count())
        assertEquals(5L, dao.realm.where(Tag::class.java).count())
    }

    /**
     * Reads response.status from the JSON body; the !! fails the test when the body is null.
     */
    private fun status(body: String?): String = JSONObject(body!!).getJSONObject("response").getString("status")

    /** Job 3: each account call gets the stand-in's computed answer. */
    @Test
    fun accountCallsGetComputedAnswers() {
        // responseString() returns a triple whose third part is the result; component1 is its
        // success value.
        assertEquals("ok", status(App360Client.login("alice@example.com", "secret1", "918").responseString().third.component1()))
        assertEquals("bad_password", status(App360Client.login("alice@example.com", "wrong", "918").responseString().third.component1()))
        assertEquals("email_unknown", status(App360Client.login("nobody@example.com", "x", "918").responseString().third.component1()))
        assertEquals("ok", status(App360Client.recoverPassword("alice@example.com", "fr", "918").responseString().third.component1()))
        assertEquals("bad_code", status(App360Client.changePassword("alice@example.com", "newpass", "000000", "918").responseString().third.component1()))
        assertEquals("email_already_exists", status(App360Client.checkEmailAvailability("bob@example.com").responseString().third.component1()))
    }
}
