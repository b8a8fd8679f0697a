/*
 * Binds the navigation drawer's header views and account menu items in setup, which must run
 * before any lateinit field is read, or Kotlin throws UninitializedPropertyAccessException.
 * Callers use the public entries: four of them forward to an abstract handler that the subclass
 * supplies, while showOrdersHistory acts directly. onHelpClicked has no forwarding entry here.
 */
package com.mirivia.app720.app.lifecycles

import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleObserver
import app.navigation.SheetNavigator
import com.google.android.material.navigation.NavigationView
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity

/**
 * The account part of the drawer: its header (name, e-mail) and account items. The drawer's items
 * call the public entries here, which lead to the subclass's handlers.
 */
abstract class UserLifecycle(val activity: AppActivity) : LifecycleObserver {

    lateinit var accountLayout: View
    lateinit var nameView: TextView
    lateinit var emailView: TextView
    lateinit var logoutMenuItem: MenuItem
    lateinit var accountInfoMenuItem: MenuItem
    lateinit var removeAccountMenuItem: MenuItem
    lateinit var ordersMenuItem: MenuItem

    fun setup() {
        val navigationView = activity.findViewById<NavigationView>(R.id.navigationView)
        // The drawer's first header view holds the account layout and the name and e-mail views.
        val header = navigationView.getHeaderView(0)
        accountLayout = header.findViewById(R.id.layoutAccount)
        nameView = header.findViewById(R.id.textViewUserName)
        emailView = header.findViewById(R.id.textViewUserEmail)
        val menu = navigationView.menu
        logoutMenuItem = menu.findItem(R.id.menu_user)
        accountInfoMenuItem = menu.findItem(R.id.menu_ask_account_info)
        removeAccountMenuItem = menu.findItem(R.id.menu_delete_my_account)
        ordersMenuItem = menu.findItem(R.id.menu_orders_history)
    }

    /**
     * Forwards to onLogoutClicked.
     */
    fun openUserProfile() = onLogoutClicked()

    fun showUserInfo() = onUserInfoClicked()

    fun askAccountInfo() = onAccountInfoClicked()

    fun showOrdersHistory() {
        // The drawer is closed before the order history sheet opens.
        activity.closeDrawer()
        SheetNavigator.openOrderHistory(activity)
    }

    fun deleteAccount() = onRemoveAccountClicked()

    abstract fun onLogoutClicked()

    abstract fun onHelpClicked()

    abstract fun onAccountInfoClicked()

    abstract fun onRemoveAccountClicked()

    abstract fun onUserInfoClicked()
}
