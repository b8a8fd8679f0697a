package com.mirivia.app720.app

import android.app.AlertDialog
import android.app.Instrumentation
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import testing.TestApp
import com.google.android.material.navigation.NavigationView
import com.lesscouts.janu.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Small steps the main-screen tests share: what the container shows, a drawer or toolbar tap, the last dialog. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun AppActivity.current(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

fun AppActivity.drawerItem(id: Int) {
    onNavigationItemSelected(findViewById<NavigationView>(R.id.navigationView).menu.findItem(id))
    idle()
}

fun AppActivity.toolbarAction(id: Int) {
    onOptionsItemSelected(RoboMenuItem(id))
    idle()
}

fun AppActivity.deliver(intent: Intent) {
    Instrumentation().callActivityOnNewIntent(this, intent)
    idle()
}

/** The last activity this screen started, after dropping the older ones. */
fun AppActivity.lastStarted(): Intent? {
    var last: Intent? = null
    while (true) last = shadowOf(this).nextStartedActivity ?: return last
}

fun latestDialog(): AlertDialog? = TestApp.latestDialog()

fun AlertDialog.titleText(): String = shadowOf(this).title.toString()

fun AlertDialog.messageText(): String = shadowOf(this).message.toString()
