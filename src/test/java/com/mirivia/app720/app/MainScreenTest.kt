/*
 * Checks the main screen right after launch against the preferences and data the backend provides:
 * the toolbar title, home's tabs, the drawer header colour and which drawer items show. Items that
 * depend on data are awaited with idleUntil, and one test then edits Realm and waits for them to
 * hide. The colour test writes the toolbar style into preferences and calls applyStatusBarTheme
 * directly, reading the toolbar, status bar and title colours after each change.
 */
package com.mirivia.app720.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import app.model.AppEnvironment
import com.google.android.material.navigation.NavigationView
import com.lesscouts.janu.R
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.app.features.home.HomeTabState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp

/** Jobs 1 and 5: the main screen as the launcher opens it, and its colours. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The primary colour expected for the drawer header, the toolbar and the status bar.
     */
    private val primary = Color.parseColor("#2E7D32")

    @Before
    fun setUp() {
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    @Test
    fun showsNameHomeAndDrawerFromPreferencesAndData() {
        val activity = TestApp.launch()
        // The game results and app info items become visible only after the data loads, so the
        // asserts wait for both.
        TestApp.idleUntil { activity.menuItemGameResults.isVisible && activity.menuItemInfoApp.isVisible }

        assertEquals("Janu", activity.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        val home = activity.current() as HomeFragment
        // Home shows exactly the wall and agenda tabs, in that order.
        assertEquals(listOf(HomeTabState.HomeTab.WALL, HomeTabState.HomeTab.AGENDA), home.getTabState().tabs)

        val navigationView = activity.findViewById<NavigationView>(R.id.navigationView)
        assertEquals(primary, (navigationView.getHeaderView(0).background as ColorDrawable).color)
        assertFalse(activity.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(navigationView))

        val menu = navigationView.menu
        assertTrue(menu.findItem(R.id.menu_game_results).isVisible)
        assertTrue(menu.findItem(R.id.info_app).isVisible)
        assertTrue(menu.findItem(R.id.menu_survey).isVisible)
        assertTrue(menu.findItem(R.id.menu_lang).isVisible)
        // With no user stored in this test, these items are expected to stay hidden.
        assertFalse(menu.findItem(R.id.menu_change_establishment).isVisible)
        assertFalse(menu.findItem(R.id.menu_orders_history).isVisible)
        assertFalse(menu.findItem(R.id.menu_delete_my_account).isVisible)
        assertFalse(menu.findItem(R.id.menu_ask_account_info).isVisible)
    }

    @Test
    fun drawerItemsFollowTheData() {
        val activity = TestApp.launch()
        // Waits for the survey item first, so its later hiding is a change and not the starting
        // state.
        TestApp.idleUntil { activity.menuItemDrawerWidgetSurvey.isVisible }
        val realm = activity.dao.realm
        realm.executeTransaction {
            activity.dao.surveyDao().questionsQuery().findAll().forEach { it.enabled = false }
            // Disabling every survey question and turning every game into an article leaves no
            // data for either item, so both must hide while the info item stays.
            activity.dao.sheetDao().gamesQuery().findAll().forEach { it.type = "article" }
        }
        TestApp.idleUntil { !activity.menuItemDrawerWidgetSurvey.isVisible && !activity.menuItemGameResults.isVisible }
        assertTrue(activity.menuItemInfoApp.isVisible)
    }

    @Test
    fun toolbarAndStatusBarTakeThePreferencesColours() {
        val activity = TestApp.launch()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val title = activity.findViewById<TextView>(R.id.toolbarTitle)

        assertEquals(primary, (toolbar.background as ColorDrawable).color)
        assertEquals(primary, activity.window.statusBarColor)
        assertEquals(Color.WHITE, title.currentTextColor)

        val preferences = activity.getAppPreferences()
        // applyStatusBarTheme is called after each write so the asserts read the style as applied.
        activity.dao.realm.executeTransaction { preferences.toolbarStyle = AppEnvironment.STYLE_LIGHT }
        activity.applyStatusBarTheme(preferences)

        assertEquals(Color.WHITE, (toolbar.background as ColorDrawable).color)
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        // The light style gives a white bar with a black title and sets the light-status-bar flag,
        // which makes the system draw dark status icons.
        assertEquals(Color.BLACK, title.currentTextColor)
        assertNotEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        activity.dao.realm.executeTransaction { preferences.toolbarStyle = AppEnvironment.STYLE_DARK }
        activity.applyStatusBarTheme(preferences)
        // The dark style returns the bar to the primary colour and clears the flag.
        assertEquals(primary, activity.window.statusBarColor)
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }
}
