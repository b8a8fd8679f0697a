package com.mirivia.app720.asynctasks

import app.remote.api.App360Client
import backend.BackendServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import com.mirivia.app720.app.AppActivity
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.TestApp

@RunWith(RobolectricTestRunner::class)
class AppUpdateTaskTest {
    private lateinit var activity: AppActivity

    @After
    fun tearDown() {
        if (::activity.isInitialized) activity.appUpdateLifecycle?.stop()
    }

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        server = TestApp.startBackend()
    }

    private fun status(body: String?): String = JSONObject(body!!).getJSONObject("response").getString("status")

    /** Job 3: each account call gets the stand-in's computed answer. */
    @Test
    fun accountCallsGetComputedAnswers() {
        assertEquals("ok", status(App360Client.login("alice@example.com", "secret1", "918").responseString().third.component1()))
        assertEquals("bad_password", status(App360Client.login("alice@example.com", "wrong", "918").responseString().third.component1()))
        assertEquals("email_unknown", status(App360Client.login("nobody@example.com", "x", "918").responseString().third.component1()))
        assertEquals("ok", status(App360Client.recoverPassword("alice@example.com", "fr", "918").responseString().third.component1()))
        assertEquals("bad_code", status(App360Client.changePassword("alice@example.com", "newpass", "000000", "918").responseString().third.component1()))
        assertEquals("email_already_exists", status(App360Client.checkEmailAvailability("bob@example.com").responseString().third.component1()))
    }
}
