/*
 * Walks one back-press sequence through the main activity. An open drawer closes, home's second
 * tab falls back to the first, and an opened cart pops back to home. At home a quit dialog
 * appears, and only its confirmation finishes the activity. Each step starts from the state the
 * previous one left, and the main looper is idled after each press so transactions and dialogs are
 * in place before the asserts.
 */
package com.mirivia.app720.app

import android.content.DialogInterface
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.navigation.SheetNavigator
import cart.CartFragment
import com.lesscouts.janu.R
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.common.fix.ViewPagerFixed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.os.Looper
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp

/** Job 4: back closes the drawer, returns home to its first tab, pops a screen, and asks before quitting. */
@RunWith(RobolectricTestRunner::class)
class BackTest {

    @Before
    fun setUp() {
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    @Test
    fun backStepsFromDrawerToQuit() {
        val activity = TestApp.launch()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)

        // false opens the drawer without animation, so it is fully open at once.
        drawer.openDrawer(GravityCompat.START, false)
        idle()
        activity.onBackPressed()
        // The drawer slides shut: let the clock run and the drawer settle as drawing would.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); drawer.computeScroll() }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        // Setting the pager to item 1 puts home on a non-first tab, so the next back press is
        // taken by the pager rather than the back stack.
        val home = activity.current() as HomeFragment
        val pager = home.getCachedView(R.id.viewPager) as ViewPagerFixed
        pager.currentItem = 1
        idle()
        activity.onBackPressed()
        idle()
        assertEquals(0, pager.currentItem)

        SheetNavigator.openCart(activity)
        idle()
        assertTrue(activity.current() is CartFragment)
        activity.onBackPressed()
        idle()
        assertTrue(activity.current() is HomeFragment)
        // Popping the cart must land on home without finishing the activity.
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        idle()
        val dialog = latestDialog()!!
        assertEquals(activity.getString(R.string.dialog_quit_app_title), dialog.titleText())
        assertEquals(activity.getString(R.string.dialog_quit_app_content), dialog.messageText())
        // Showing the quit dialog alone does not finish the activity; only its positive button
        // does.
        assertFalse(activity.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
