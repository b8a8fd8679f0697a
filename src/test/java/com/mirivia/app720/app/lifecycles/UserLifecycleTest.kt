/*
 * Exercises the drawer's account section against the test backend. The header and the
 * log-in/log-out item follow the user record stored in Realm. Confirmation dialogs guard logout,
 * the data request and account deletion. Login is either opened or offered, depending on the
 * preferences and on whether a user is stored. Each test starts from the activity that setUp
 * launches, and the private helpers wrap each step: store a logged-in user, select a menu item,
 * confirm the latest dialog, or look for a message among all dialogs shown.
 */
package com.mirivia.app720.app.lifecycles

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.google.android.material.navigation.NavigationView
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import models.Invoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.TestApp
import user.UserFragment

/** Issue 7, job 7: the account part of the drawer, run by UserApp360Lifecycle. */
@RunWith(RobolectricTestRunner::class)
class UserLifecycleTest {
    private lateinit var server: BackendServer
    private lateinit var activity: AppActivity

    @Before
    fun setUp() {
        server = TestApp.startBackend()
        activity = TestApp.launch()
    }

    @After
    fun tearDown() = TestApp.settle()

    private fun storeAlice() {
        // The header is expected to follow the Realm write on its own, so the helper only waits
        // for the name text to appear.
        activity.dao.realm.executeTransaction {
            it.copyToRealm(Invoice(id = 1, email = "alice@example.com", firstName = "Alice", lastName = "Martin", isLoggedIn = true))
        }
        TestApp.idleUntil { header(R.id.textViewUserName) == "Alice Martin" }
    }

    /**
     * Reads the first header view, which holds the account name and email fields.
     */
    private fun header(id: Int) = navigation().getHeaderView(0).findViewById<TextView>(id).text.toString()

    private fun navigation() = activity.findViewById<NavigationView>(R.id.navigationView)

    private fun select(id: Int) {
        // Calls the activity's item listener directly instead of tapping the menu, then lets the
        // looper run once.
        activity.onNavigationItemSelected(navigation().menu.findItem(id))
        // A condition that is already true makes idleUntil run a single idle pass.
        TestApp.idleUntil { true }
    }

    private fun dialog(): AlertDialog = TestApp.latestDialog()!!

    private fun message() = shadowOf(dialog()).message?.toString()

    /**
     * Searches every AlertDialog shown so far, not just the latest, so a success message is still
     * found after another dialog has opened.
     */
    private fun shown(res: Int) = activity.getString(res) in
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().map { shadowOf(it).message?.toString() }

    private fun confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idleUntil { true }
    }

    private fun storedUser() = activity.dao.userDao().query().findFirst()

    @Test
    fun headerShowsNameAndEmailThenLogoutAfterConfirmation() {
        // While no user is stored, the account block in the header stays hidden.
        assertEquals(View.GONE, navigation().getHeaderView(0).findViewById<View>(R.id.layoutAccount).visibility)
        storeAlice()
        assertEquals("alice@example.com", header(R.id.textViewUserEmail))
        assertEquals(activity.getString(R.string.log_out), navigation().menu.findItem(R.id.menu_user).title.toString())
        assertTrue(navigation().menu.findItem(R.id.menu_ask_account_info).isVisible)

        select(R.id.menu_user)
        assertEquals(activity.getString(R.string.log_out_body), message())
        confirm()
        // Logout counts as done only when both the Realm row and the header name have been
        // cleared.
        TestApp.idleUntil { storedUser() == null && header(R.id.textViewUserName).isEmpty() }
        assertEquals(activity.getString(R.string.log_in), navigation().menu.findItem(R.id.menu_user).title.toString())
    }

    @Test
    fun dataRequestAndAccountDeletionReachTheBackend() {
        storeAlice()
        select(R.id.menu_ask_account_info)
        confirm()
        TestApp.idleUntil { shown(R.string.rgpd_ask_account_info_success_content) }
        // single() requires the backend to have recorded exactly one data request, carrying the
        // stored email.
        assertEquals("alice@example.com", server.dataRequests.single()["email"])

        select(R.id.menu_delete_my_account)
        assertEquals(activity.getString(R.string.rgpd_remove_user_account_content), message())
        confirm()
        TestApp.idleUntil { shown(R.string.rgpd_remove_user_account_success_content) }
        // The backend must no longer know the user, and the local record must also go.
        assertNull(server.user("alice@example.com"))
        TestApp.idleUntil { storedUser() == null }
    }

    @Test
    fun deletionOfAnUnknownAccountShowsTheBackendStatus() {
        // The email is one the backend does not know, so deletion must fail and keep the local
        // record.
        activity.dao.realm.executeTransaction { it.copyToRealm(Invoice(id = 99, email = "x@example.com", isLoggedIn = true)) }
        TestApp.idleUntil { true }
        select(R.id.menu_delete_my_account)
        confirm()
        TestApp.idleUntil { shown(R.string.user_connect_error_id_unknown) }
        assertTrue(storedUser() != null)
    }

    @Test
    fun loginIsOpenedWhenRequiredAndOfferedWhenOptional() {
        assertNull(storedUser()?.email)
        select(R.id.menu_user)
        TestApp.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is UserFragment }
        // popBackStack is asynchronous, so the test waits for UserFragment to leave the container.
        activity.supportFragmentManager.popBackStack()
        TestApp.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) !is UserFragment }

        // loginRequired is written inside a Realm transaction, as the preferences are a Realm
        // object.
        activity.dao.realm.executeTransaction { activity.getAppPreferences().loginRequired = true }
        storeAlice()
        // Deleting every user while login is required must make the app open UserFragment without
        // any menu action.
        activity.dao.realm.executeTransaction { activity.dao.userDao().deleteAll() }
        TestApp.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is UserFragment }
        assertFalse(storedUser() != null)
    }

    @Test
    fun loginIsOfferedWhileNobodyIsLoggedIn() {
        // The offer is set up when the screen (launched by setUp) is created with no user stored.
        assertTrue(activity.getAppPreferences().isLoginEnabled)
        assertNull(storedUser()?.email)
        TestApp.idleUntil(30000) { shown(R.string.log_in_body) }
        // The last dialog with the offer's message is used, in case the offer was shown more than
        // once.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .last { shadowOf(it).message?.toString() == activity.getString(R.string.log_in_body) }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is UserFragment }
    }
}
