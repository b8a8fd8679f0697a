/*
 * Runs the account part of the navigation drawer for an activity whose lifecycle events drive it:
 * it watches stored user and order records, updates the account header and menu items, and runs
 * the log-in, log-out, account-info and account-removal dialogs. ON_CREATE calls setup and, while
 * no user is stored, starts a timer that keeps offering log-in. ON_START attaches change listeners
 * to async queries whose callbacks refresh the header, push group tags and toggle the orders item;
 * ON_STOP detaches them and ON_DESTROY cancels the timer. Account-data and deletion requests show
 * a progress dialog, then turn the reply's status or HTTP code into a message dialog.
 */
package com.mirivia.app720.app.lifecycles

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import models.Invoice
import app.model.Purchase
import app.model.AppEnvironment
import app.remote.api.App360Client
import com.mirivia.app720.app.AppActivity
import com.github.kittinunf.fuel.core.FuelError
import com.lesscouts.janu.R
import io.realm.OrderedCollectionChangeSet
import io.realm.Realm
import io.realm.RealmResults
import java.util.Timer
import java.util.TimerTask
import app.dao.AppDao
import org.json.JSONObject
import utils.runIgnoringErrors
import app.common.Validators
import app.navigation.SheetNavigator
import user.UserFragment
import app.commerce.helpers.OneSignalTagHelper
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class UserApp360Lifecycle(activity: AppActivity) : UserLifecycle(activity) {

    companion object {
        /**
         * The first log-in prompt comes 15000 ms (15 s) after onCreate, then one every 5 × 60000 =
         * 300000 ms.
         */
        private const val pollDelay = 15000L
        private const val pollPeriod =  5L * DateUtils.MINUTE_IN_MILLIS

        /**
         * Shared by both error mappers: an alert with the outline icon tinted red; SRC_ATOP keeps
         * the icon's shape and replaces only its colour.
         */
        private fun showErrorDialog(resId: Int, context: Context){
            MaterialDialog.Builder(context)
                    .icon(ContextCompat.getDrawable(context, R.drawable.ic_alert_circle_outline)!!.apply {
                        colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(context, R.color.beauty_red), BlendModeCompat.SRC_ATOP)
                    })
                    .title(R.string.error)
                    .positiveText(android.R.string.ok)
                    .content(resId)
                    .show()
        }

        /**
         * Maps the HTTP status of a failed request to a message; a code not listed here, such as
         * 502, gets the generic minus-one message.
         */
        fun showFuelError(error: FuelError, context: Context){
            val errorCode = error.response.statusCode
            val textId = when (errorCode){
                400 -> R.string.request_error_code_400
                401 -> R.string.request_error_code_401
                403 -> R.string.request_error_code_403
                404 -> R.string.request_error_code_404
                410 -> R.string.request_error_code_410
                500 -> R.string.request_error_code_500
                503 -> R.string.request_error_code_503
                else -> R.string.request_error_code_minus1
            }
            showErrorDialog(textId, context)
        }

        /**
         * Maps the server's "status" field to a message; any status not listed, including one the
         * server leaves out, gets the generic unknown-error text.
         */
        fun handleStatusError(error: String, context: Context){
            val textId = when (error){
                "id_unknown" -> R.string.user_connect_error_id_unknown
                "missing_arguments" -> R.string.fields_missing
                "email_unknown" -> R.string.email_unknown
                "bad_password" -> R.string.incorrect_password
                "email_already_exists" -> R.string.email_already_exists
                "bad_code" -> R.string.invalid_reset_code
                else -> R.string.error_unknown
            }
            showErrorDialog(textId, context)
        }
    }

    /**
     * Timer and task for the repeating log-in prompt; set only by onCreate, and only when no user
     * is stored then.
     */
    private var timer : Timer? = null
    private var timerTask : TimerTask? = null
    /**
     * The current log-in prompt, kept so the timer does not stack a second one and so stop and
     * destroy can dismiss it.
     */
    var dialog: MaterialDialog? = null
    /**
     * Live query results kept so their change listeners can be removed before a new query or on
     * stop.
     */
    private var users : RealmResults<Invoice>? = null
    private var orders : RealmResults<Purchase>? = null

    /**
     * Deletes users in a background transaction and closes the drawer at once without waiting; the
     * users listener then sees the empty result and resets the header.
     */
    private fun onLogoutConfirmed(dialog: MaterialDialog, action: DialogAction){
        activity.dao.realm.executeTransactionAsync({ logoutUser(it) },{ noOp() })
        activity.closeDrawer()
    }

    /**
     * Runs inside the async transaction, so it wraps the background Realm passed in, not the
     * activity's.
     */
    private fun logoutUser(realm: Realm){
        AppDao(realm).userDao().deleteAll()
    }

    /**
     * Success callback of the async logout transaction; nothing else has to happen there.
     */
    private fun noOp(){}

    /**
     * Only sends when the entered text passes the email validator; otherwise nothing is sent and
     * the drawer stays open.
     */
    private fun onEmailEntered(user: Invoice, dialog: MaterialDialog, text: CharSequence?){
        text?.let {
            if (Validators.isValidEmail(it.toString())){
                sendAccountInfo(user.id, it.toString())
                activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
            }
        }
    }

    /**
     * Starts the server-side removal and closes the drawer right away; local records are deleted
     * only when removeAccount gets an "ok" reply.
     */
    private fun onRemoveConfirmed(user: Invoice, dialog: MaterialDialog, action: DialogAction){
        removeAccount(user.id)
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
    }

    /**
     * Shows the orders item only when at least one order exists, e.g. 0 hides it and 3 shows it.
     */
    private fun updateOrdersMenu(orders: RealmResults<Purchase>, change: OrderedCollectionChangeSet?){
        ordersMenuItem.isVisible = orders.size > 0
    }

    /**
     * Only the first stored user counts. If login is required and none is stored, the login sheet
     * opens on each change that leaves the result empty.
     */
    private fun onUsersChanged(users: RealmResults<Invoice>, change: OrderedCollectionChangeSet?){
        val user = users.firstOrNull()

        if (activity.getAppPreferences().loginRequired && user == null)
            SheetNavigator.showLogin(activity)

        // With no user or no tags, an empty list is passed to addGroupTags.
        val tagNames = user?.tags?.map { it.name }?.toList() ?: listOf()
        OneSignalTagHelper.addGroupTags(tagNames)
        updateHeader(user)
    }

    /**
     * A stored user whose isLoggedIn is false is shown the same as no user: the item reads "log
     * in" and the account section is hidden.
     */
    private fun updateHeader(user: Invoice?){
        if (user != null && user.isLoggedIn){
            logoutMenuItem.title = activity.getString(R.string.log_out)
            accountLayout.visibility = View.VISIBLE

            emailView.text = user.email
            nameView.text = "${user.firstName} ${user.lastName}"
            // Account info is offered only when the configured manual key differs from the default
            // environment's key.
            accountInfoMenuItem.isVisible = activity.getAppPreferences()
                    .keyManual != AppEnvironment.DEFAULT.keyManual
            removeAccountMenuItem.isVisible = true
        } else {
            logoutMenuItem.title = activity.getString(R.string.log_in)
            accountLayout.visibility = View.GONE

            nameView.text = ""
            emailView.text = ""
            accountInfoMenuItem.isVisible = false
            removeAccountMenuItem.isVisible = false
        }
    }

    /**
     * Asks the server to send the user's data to the given email. The reply's "response" object
     * decides the dialog: "ok" gives the green success dialog, any other status goes to
     * handleStatusError, and an empty object gives no dialog beyond closing the progress one.
     */
    fun sendAccountInfo(id: Long, email: String){
        val progress = MaterialDialog.Builder(activity)
                .content(R.string.pleas_wait)
                .progress(true, 100)
                .cancelable(true)
                .show()

        // The numeric id and the app id are sent as strings, e.g. id 42 becomes "42".
        App360Client.requestUserData(
                "$id",
                email,
                activity.getAppPreferences().appId.toString()
        ).responseString { _, _, it ->
            progress.dismiss()

            val body = it.component1()
            val error = it.component2()

            // A null error means the request succeeded at HTTP level; otherwise only the status
            // code picks the message.
            if (error == null){
                body?.let { b ->
                    val json = JSONObject(b).getJSONObject("response")
                    if (json.length() != 0){
                        val status = json.optString("status")
                        if (status == "ok") {
                            MaterialDialog.Builder(activity)
                                    .icon(ContextCompat.getDrawable(activity, R.drawable.ic_checkmark_circle_outline)!!.apply {
                                        colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(activity, R.color.beauty_green), BlendModeCompat.SRC_ATOP)
                                    })
                                    .title(R.string.rgpd_ask_account_info_success_title)
                                    .content(R.string.rgpd_ask_account_info_success_content)
                                    .positiveText(android.R.string.ok)
                                    .show()
                        }
                        else{
                            handleStatusError(status, activity)
                        }
                    }
                }
            }
            else{
                showFuelError(error, activity)
            }
        }
    }

    /**
     * Asks the server to delete the account. On an "ok" status it deletes all local users at once,
     * so the users listener hides the account section, then shows the success dialog.
     */
    fun removeAccount(id: Long){
        val progress = MaterialDialog.Builder(activity)
                .content(R.string.pleas_wait)
                .progress(true, 100)
                .cancelable(true)
                .show()


        App360Client.deleteUser("$id").responseString { _, _, it ->
            progress.dismiss()

            val body = it.component1()
            val error = it.component2()

            if (error == null){
                body?.let { b ->
                    val json = JSONObject(b).getJSONObject("response")
                    if (json.length() != 0){
                        val status = json.optString("status")
                        if (status == "ok") {
                            activity.dao.realm.executeTransaction {
                                with(AppDao(it)){
                                    userDao().deleteAll()
                                }
                            }
                            MaterialDialog.Builder(activity)
                                    .icon(ContextCompat.getDrawable(activity, R.drawable.ic_checkmark_circle_outline)!!.apply {
                                        colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(activity, R.color.beauty_green), BlendModeCompat.SRC_ATOP)
                                    })
                                    .title(R.string.rgpd_remove_user_account_success_title)
                                    .content(R.string.rgpd_remove_user_account_success_content)
                                    .positiveText(android.R.string.ok)
                                    .show()

                        }
                        else{
                            handleStatusError(status, activity)
                        }
                    }
                }
            }
            else{
                showFuelError(error, activity)
            }
        }
    }


    /**
     * Listeners are removed from the previous results first, so calling this on each ON_START
     * leaves only one listener. The async query loads off the main thread and the listener fires
     * once loaded and on each later change.
     */
    fun observeOrders(){
        orders?.removeAllChangeListeners()

        orders = activity.dao.orderDao().query().findAllAsync().apply {
            addChangeListener { orders, change -> updateOrdersMenu(orders, change) }
        }
    }

    /**
     * Same pattern as observeOrders; onUsersChanged is the only listener on the user results.
     */
    fun observeUsers(){
        users?.removeAllChangeListeners()

        users = activity.dao.userDao().query().findAllAsync().apply {
            addChangeListener { users, change -> onUsersChanged(users, change) }
        }
    }

    /**
     * Closes any open prompt and stops further ticks; purge drops the cancelled task from the
     * timer's queue. Listeners are already removed in stop.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy(){
        dialog?.dismiss()

        timer?.cancel()
        timer?.purge()
    }

    /**
     * setup runs first, whatever the branch. Without login, or when login is required, no prompt
     * timer starts: the required case is handled by onUsersChanged opening the login sheet itself.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate(){
        super.setup()

        if (!activity.getAppPreferences().isLoginEnabled || activity.getAppPreferences().loginRequired)
            return


        // While nobody is logged in, periodically offer to log in
        if (activity.dao.userDao().query().findFirst() == null){

            timerTask = object : TimerTask(){
                override fun run() {
                    runIgnoringErrors(activity) {
                            // TimerTask runs on the timer's own thread, so dialogs and queries on
                            // the activity's Realm are moved to the UI thread.
                            activity.runOnUiThread {
                                // Checked again on each tick: once a user is stored, the timer
                                // stops and any open prompt is closed.
                                if (activity.dao.userDao().query().findFirst() == null) {
                                    // No prompt while the user fragment is on screen or a previous
                                    // prompt is still showing.
                                    if (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) !is UserFragment
                                            && dialog?.isShowing != true){

                                        dialog = MaterialDialog.Builder(activity)
                                                        .title(R.string.connection)
                                                        .content(R.string.log_in_body)
                                                        .positiveText(R.string.log_in)
                                                        .negativeText(android.R.string.cancel)
                                                        .onPositive { _, _, ->
                                                            SheetNavigator.showLogin(activity)
                                                        }
                                                        .onNegative { _, _ ->
                                                            timer?.cancel()
                                                            timer?.purge()
                                                        }
                                                        .show()
                                    }
                                }
                                else {
                                    timer?.cancel()
                                    timer?.purge()
                                    dialog?.dismiss()
                                }
                            }
                    }
                }
            }

            // Scheduled only after timerTask is built, using the 15 s delay and 5 min period.
            timer = Timer().apply {
                schedule(timerTask, pollDelay, pollPeriod)
            }
        }
    }

    /**
     * The same drawer item logs out or logs in: with any stored user it asks for confirmation,
     * otherwise it opens the login sheet.
     */
    override fun onLogoutClicked() {


        if (activity.dao.userDao().query().findFirst() != null)
            MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.log_out))
                    .content(activity.getString(R.string.log_out_body))
                    .cancelable(true)
                    .positiveText(activity.getString(R.string.log_out))
                    .negativeText(activity.getString(android.R.string.cancel))
                    .onPositive { dialog, action -> onLogoutConfirmed(dialog, action) }
                    .show()
        else{
            SheetNavigator.showLogin(activity)
            activity.closeDrawer()
        }
    }

    override fun onHelpClicked() {

    }

    /**
     * Opens an input prefilled with the stored email; submitting goes through onEmailEntered's
     * validation. With no stored user nothing happens.
     */
    override fun onAccountInfoClicked() {


        activity.dao.userDao().query().findFirst()?.let {
                MaterialDialog.Builder(activity)
                        .title(R.string.rgpd_ask_account_info_title)
                        .content(R.string.rgpd_ask_account_info_content)
                        .negativeText(android.R.string.cancel)
                        .input("",  it
                                .email) { dialog, text ->
                             onEmailEntered(it, dialog, text)
                        }
                        .positiveText(R.string.ask)
                        .show()
        }
    }

    /**
     * Asks for confirmation before onRemoveConfirmed contacts the server; with no stored user
     * nothing happens.
     */
    override fun onRemoveAccountClicked() {


        activity.dao.userDao().query().findFirst()?.let {
                MaterialDialog.Builder(activity)
                        .title(R.string.rgpd_remove_user_account_title)
                        .content(R.string.rgpd_remove_user_account_content)
                        .negativeText(android.R.string.cancel)
                        .positiveText(R.string.delete)
                        .onPositive{ dialog, action ->
                            onRemoveConfirmed(it, dialog, action)
                        }
                        .show()

        }
    }

    /**
     * Re-queries on each start, so the header and orders item match the data after returning to
     * the activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start(){
        observeUsers()
        observeOrders()
    }

    /**
     * Listeners are detached so no UI updates run while stopped; start attaches new ones.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop(){
        dialog?.dismiss()

        users?.removeAllChangeListeners()
        orders?.removeAllChangeListeners()
    }

    /**
     * Opens the login sheet and closes the drawer, whether or not a user is stored.
     */
    override fun onUserInfoClicked() {
        SheetNavigator.showLogin(activity)
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
    }

}
