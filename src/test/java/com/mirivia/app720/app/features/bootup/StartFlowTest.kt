/*
 * Covers two start-up flows. In the first, choosing English in the drawer's language dialog makes
 * the app download its content again in that language and relaunch AppActivity. In the second, a
 * boot broadcast restores geofences, favourite reminders and alarms, and a push click then opens
 * the sheet it links to. Results are read from the test backend's request log, from Realm, from
 * the preferences and from Robolectric shadows.
 */
package com.mirivia.app720.app.features.bootup

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import app.base.BaseActivity
import app.dao.AppDao
import app.sheets.SheetFragment
import backend.BackendServer
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.material.navigation.NavigationView
import com.lesscouts.janu.R
import com.mirivia.app720.MyApplication
import com.mirivia.app720.app.AppActivity
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import io.realm.Realm
import model.Favorite
import notifications.NotificationClickListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.TestApp

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    /**
     * Flattens a view tree depth-first, parent before children, so the dialog's radio buttons can
     * be found by their text inside its decor view.
     */
    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun theDrawersLanguageItemDownloadsTheAppInTheChosenLanguage() {
        val activity = TestApp.launch("fr")
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.menu_lang, 0)
        TestApp.idleUntil { TestApp.latestDialog() is MaterialDialog }
        val dialog = TestApp.latestDialog() as MaterialDialog
        // first throws if no radio button reads "English", which fails the test at this step.
        all(dialog.window!!.decorView).filterIsInstance<RadioButton>().first { it.text == "English" }.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        TestApp.idleUntil { shadowOf(activity).nextStartedActivity?.component?.className == AppActivity::class.java.name }
        // The last /api/app request is the one the language change sent; lang=en and update=0 are
        // expected on it.
        val request = server.requests.last { it.path == "/api/app" }
        assertEquals("en", request.param("lang"))
        assertEquals("0", request.param("update"))
        assertEquals("en", TestApp.app.myPreferenceManager.getLanguage(918))
        // Each pass opens a fresh Realm, closed by use, and waits until sheet 101 carries the
        // English title.
        TestApp.idleUntil { Realm.getDefaultInstance().use { AppDao(it).sheetDao().findById("101")?.title == "Welcome to Janu" } }
    }

    @Test
    fun afterARebootGeofencesAndRemindersComeBackAndAPushOpensItsLink() {
        TestApp.launch("fr")
        val app = TestApp.app as MyApplication
        // Fine location is granted before the boot broadcast is delivered, so the receiver runs
        // with the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A favourite with occurrence 201-1 gives the reminder store something to schedule after
        // the reboot.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { AppDao(it).favoriteDao().addFavorite(Favorite.sheetType(), "201", "201-1") }
        }

        // The receiver is called directly, so its work starts synchronously inside this call.
        App360BootUpBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        @Suppress("UNCHECKED_CAST")
        val geofences = GeofencingClient::class.java.getDeclaredField("geofences").apply { isAccessible = true }.get(null) as Map<String, Geofence>
        assertTrue(geofences.containsKey("102-0"))
        assertTrue(app.getFavoriteStore().scheduledIds.isNotEmpty())
        assertTrue(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.isNotEmpty())

        val data = JSONObject().put(BaseActivity.extraLinkType, "sheet").put(BaseActivity.extraLinkId, "101")
        // The listener gets a hand-built click event whose additionalData carries link type
        // "sheet" and link id "101".
        NotificationClickListener(app, app.myPreferenceManager).onClick(object : INotificationClickEvent {
            override val notification = object : INotification {
                override val notificationId = "n1"
                override val title: String? = "Janu"
                override val body = "Bienvenue"
                override val additionalData: JSONObject? = data
            }
        })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("101", intent.getStringExtra(BaseActivity.extraLinkId))
        // The started intent is fed to a new AppActivity to show that the link really opens a
        // SheetFragment.
        val activity = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
        TestApp.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is SheetFragment }
    }
}
