/*
 * Checks SheetNavigator's routing. Each sheet id opens its screen type and adds one back-stack
 * entry, and navigating to the sheet already shown adds none. A photo opens its own screen, and a
 * category with a code asks for that code before opening. Each check idles the main looper, then
 * reads the container's current fragment and the back-stack count.
 */
package com.mirivia.app720.app

import android.content.Intent
import app.form.page.FormFragment
import app.navigation.SheetNavigator
import app.puzzle.PuzzleFragment
import app.quizz.FreeQuizzFragment
import app.quizz.MultipleTextChoicesQuizzFragment
import app.screens.CategoryFragment
import app.screens.PhotoFragment
import app.sheets.SheetFragment
import com.lesscouts.janu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp

/** The navigator's rules: the screen each sheet type opens in, tours, locked categories and sheet actions. */
@RunWith(RobolectricTestRunner::class)
class SheetNavigatorTest {

    @Before
    fun setUp() {
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    @Test
    fun eachSheetTypeOpensItsScreenOnTheBackStack() {
        val activity = TestApp.launch()
        val expected = listOf(
            "101" to SheetFragment::class.java, "301" to SheetFragment::class.java,
            "501" to MultipleTextChoicesQuizzFragment::class.java, "503" to FreeQuizzFragment::class.java,
            "504" to PuzzleFragment::class.java, "601" to FormFragment::class.java
        )
        // Entry i must leave i + 1 entries, so every open pushes exactly one.
        expected.forEachIndexed { i, (sheetId, screen) ->
            SheetNavigator.openSheet(activity, sheetId, null)
            idle()
            assertEquals(screen, activity.current()!!.javaClass)
            assertEquals(i + 1, activity.supportFragmentManager.backStackEntryCount)
        }

        // Navigating from 601 to 601 while it is current must keep the count at six, the size of
        // the list.
        SheetNavigator.navigateToSheet(activity, "601", "601")
        idle()
        assertEquals(expected.size, activity.supportFragmentManager.backStackEntryCount)
        SheetNavigator.openPhoto(activity, "402", 1)
        idle()
        assertTrue(activity.current() is PhotoFragment)
    }

    @Test
    fun lockedCategoryAsksForItsCode() {
        val activity = TestApp.launch()
        val category = activity.dao.categoryDao().query().findFirst()!!
        // Setting validCode makes openCategory ask for the code instead of opening.
        activity.dao.realm.executeTransaction { category.validCode = "1234" }

        SheetNavigator.openCategory(activity, category)
        TestApp.idleUntil { (latestDialog() as? com.afollestad.materialdialogs.MaterialDialog)?.inputEditText != null }
        // Nothing is pushed while the code dialog waits.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(activity.getString(R.string.code), latestDialog()!!.let { (it as com.afollestad.materialdialogs.MaterialDialog).inputEditText.hint.toString() })

        // Passed true, it opens while still locked. The false call below opens only once
        // enteredCode is set to the same code, which makes two entries.
        SheetNavigator.openCategoryById(activity, category.id, true)
        idle()
        assertTrue(activity.current() is CategoryFragment)

        activity.dao.realm.executeTransaction { category.enteredCode = "1234" }
        SheetNavigator.openCategoryById(activity, category.id, false)
        idle()
        assertEquals(2, activity.supportFragmentManager.backStackEntryCount)
    }
}
