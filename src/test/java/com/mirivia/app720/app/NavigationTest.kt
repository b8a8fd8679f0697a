/*
 * Checks that drawer items and toolbar actions open what they name: started intents, replaced
 * fragments, a permission request, a call dialog and the cart badge. Started activities are read
 * with lastStarted, which drains Robolectric's queue. A test therefore calls it once before acting
 * to drop intents started during launch. SharingScreen is placed in the container to observe the
 * share action reaching the current fragment.
 */
package com.mirivia.app720.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.BaseActivity
import app.games.results.GameResultsFragment
import app.model.CartItem
import app.screens.CategoryFragment
import app.screens.WebViewFragment
import app.survey.SurveyFragment
import cart.CartFragment
import com.lesscouts.janu.R
import interfaces.ShareableFragment
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import search.SearchFragment
import testing.TestApp

/** Job 2: the drawer items and toolbar actions open what they name. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * A bare ShareableFragment that only counts share calls, so a test can see whether the toolbar
     * action reached the screen in the container.
     */
    class SharingScreen : Fragment(), ShareableFragment {
        var shared = 0
        override fun share() { shared++ }
    }

    @Before
    fun setUp() {
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    @Test
    fun drawerItemsFireTheirIntents() {
        val activity = TestApp.launch()
        // Drains the launch-time starts, so the next lastStarted returns only the share intent.
        activity.lastStarted()

        activity.drawerItem(R.id.share_app)
        val share = activity.lastStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT, and its text must contain the
        // configured share address.
        val shared = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://share.example/app"))

        activity.drawerItem(R.id.report_bug)
        val mail = activity.lastStarted()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // A bug report goes out as a SENDTO intent with a mailto address as its data.
        assertEquals("mailto:support@company.example", mail.data.toString())
    }

    @Test
    fun toolbarActionsOpenTheirScreens() {
        val activity = TestApp.launch()

        activity.toolbarAction(R.id.action_cart)
        assertTrue(activity.current() is CartFragment)
        activity.toolbarAction(R.id.action_search)
        assertTrue(activity.current() is SearchFragment)

        activity.lastStarted()
        activity.toolbarAction(R.id.action_qrcode)
        // The QR action first asks for the camera permission. The test grants it and feeds back a
        // granted result under the activity's QR request code, after which the scan intent must be
        // started.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(BaseActivity.qrCodePermissionRequestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("com.google.zxing.client.android.SCAN", activity.lastStarted()!!.action)
    }

    @Test
    fun cartBadgeCountsTheQuantities() {
        val activity = TestApp.launch()
        val realm = activity.dao.realm
        realm.executeTransaction {
            // Two lines with quantities 2 and 3: the badge sums quantities rather than counting
            // lines, so it reads 5, not 2.
            it.copyToRealm(CartItem(sheetId = "301", sheet = activity.dao.sheetDao().findById("301"), quantity = 2))
            it.copyToRealm(CartItem(sheetId = "302", sheet = activity.dao.sheetDao().findById("302"), quantity = 3))
        }
        // The lambda looks the badge up again on each poll instead of holding one view.
        val badge = { activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_cart).actionView!!.findViewById<TextView>(R.id.notif_count) }
        TestApp.idleUntil { badge().text.toString() == "5" }
    }

    @Test
    fun shareAsksTheCurrentScreen() {
        val activity = TestApp.launch()
        val screen = SharingScreen()
        // replace puts the screen in the container, where the share action looks for the current
        // fragment.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, screen).addToBackStack(null).commit()
        idle()

        activity.toolbarAction(R.id.action_share)
        // Exactly one call shows the action was handled once.
        assertEquals(1, screen.shared)
    }

    @Test
    fun callConfirmsThenDials() {
        val activity = TestApp.launch()
        activity.lastStarted()

        activity.toolbarAction(R.id.action_call)
        // The wait is for a dialog with a non-empty title, so the assert never reads a blank one.
        TestApp.idleUntil { latestDialog()?.titleText().orEmpty().isNotEmpty() }
        val dialog = latestDialog()!!
        assertEquals("+32 2 555 01 23", dialog.titleText())
        // Nothing is dialled before the dialog is confirmed.
        assertEquals(null, activity.lastStarted())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val dial = activity.lastStarted()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The space in the number can come percent-encoded in the URI, so %20 is turned back into
        // a space before comparing.
        assertEquals("tel:+32 2 555 01 23", dial.data.toString().replace("%20", " "))
    }
}
