/*
 * Checks the account parts of the navigation drawer against the backend server's accounts. Each
 * test launches the activity, then logIn writes one logged-in user into Realm, and the drawer
 * header and account actions react to that record. Logging out, the data request and account
 * deletion each go through a dialog whose positive button is clicked. The test then polls the
 * local user table and, where it applies, the server's records.
 */
package com.mirivia.app720.app

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.lesscouts.janu.R
import models.Invoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.TestApp
import user.UserFragment

/** Job 7: the account part of the main screen, against the backend stand-in's accounts. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    /**
     * Writes the user straight into Realm rather than through a login screen; the tests then wait
     * for the header to reflect it.
     */
    private fun logIn(activity: AppActivity) {
        activity.dao.realm.executeTransaction {
            it.copyToRealm(Invoice(id = 1, email = "alice@example.com", firstName = "Alice", lastName = "Martin", identifier = "M100", isLoggedIn = true))
        }
    }

    /**
     * The account block lives in the NavigationView's first header view, looked up afresh on every
     * call.
     */
    private fun header(activity: AppActivity) = activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)

    @Test
    fun headerShowsTheUserAndLogoutAsksFirst() {
        val activity = TestApp.launch()
        logIn(activity)
        TestApp.idleUntil { header(activity).findViewById<View>(R.id.layoutAccount).visibility == View.VISIBLE }
        assertEquals("Alice Martin", header(activity).findViewById<TextView>(R.id.textViewUserName).text.toString())
        assertEquals("alice@example.com", header(activity).findViewById<TextView>(R.id.textViewUserEmail).text.toString())

        activity.drawerItem(R.id.menu_user)
        // With a user logged in, the user item opens a log-out confirmation; the count check shows
        // nothing is removed before confirming.
        val dialog = latestDialog()!!
        assertEquals(activity.getString(R.string.log_out), dialog.titleText())
        assertEquals(1L, activity.dao.userDao().query().count())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // refresh brings this Realm instance to the latest committed state, so a deletion made on
        // another thread is seen by the count.
        TestApp.idleUntil { activity.dao.realm.refresh(); activity.dao.userDao().query().count() == 0L }
        TestApp.idleUntil { header(activity).findViewById<View>(R.id.layoutAccount).visibility == View.GONE }
    }

    @Test
    fun dataRequestAndDeletionReachTheBackend() {
        val activity = TestApp.launch()
        logIn(activity)
        // Idling lets the login write reach the drawer before its items are tapped.
        idle()

        activity.drawerItem(R.id.menu_ask_account_info)
        val ask = latestDialog() as MaterialDialog
        // The request dialog comes pre-filled with the stored user's e-mail.
        assertEquals("alice@example.com", ask.inputEditText.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.idleUntil { latestDialog()?.titleText() == activity.getString(R.string.rgpd_ask_account_info_success_title) }
        // single() also fails if the request reached the server more than once.
        assertEquals("alice@example.com", server.dataRequests.single()["email"])

        activity.drawerItem(R.id.menu_delete_my_account)
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.idleUntil { latestDialog()?.titleText() == activity.getString(R.string.rgpd_remove_user_account_success_title) }
        // Deletion must remove the account on the server and the local user alike.
        assertNull(server.user("alice@example.com"))
        assertEquals(0L, activity.dao.userDao().query().count())
    }

}
