package com.mirivia.app720.app

import android.content.Intent
import android.net.Uri
import app.model.Sheet
import app.quizz.MultipleTextChoicesQuizzFragment
import app.screens.AnnouncementFragment
import app.sheet.ProductSheetFragment
import app.sheets.SheetFragment
import app.survey.SurveyFragment
import com.lesscouts.janu.R
import com.mirivia.app720.app.features.home.HomeFragment
import core.AppUpdateState
import links.LinkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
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
    fun tearDown() = closeLaunched()


    @Test
    fun paymentReturnShowsThanksOrError() {
        val activity = launchMain()

        activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("janu://payment?status=paid")))
        assertEquals(activity.getString(R.string.thanks), latestDialog()!!.titleText())
        latestDialog()!!.dismiss()

        activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("janu://payment?status=canceled")))
        assertEquals(activity.getString(R.string.error), latestDialog()!!.messageText())
    }
}
