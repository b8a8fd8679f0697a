/*
 * Tests favourites end to end. Covered are the sheet's floating favourite button; the favourites
 * screen with its empty view, drag reordering stored in Realm and swipe removal; dated events
 * opened from the wall's agenda strip and from the Agenda category; and reminder alarms with their
 * request codes, notification posting and rescheduling after a reboot. Each action is followed by
 * one pass of the main looper, so UI and Realm updates land before the checks. Tests run in name
 * order and share the default Realm, so each one starts by clearing favourites, and the last one
 * removes what it creates.
 */
package favorites

import adapters.MixAdapter
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import app.features.wall.SheetsAgendaAdapter
import app.features.wall.WallAdapter
import com.mirivia.app720.model.SheetsAgenda
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.FavoriteButtons
import app.dao.AppDao
import app.model.Category
import app.model.SheetInstance
import app.navigation.SheetNavigator
import app.sheets.SheetFragment
import com.lesscouts.janu.R
import com.mirivia.app720.MyApplication
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.bootup.App360BootUpBroadcastReceiver
import model.Favorite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import app.sheets.SheetDetailAdapter
import cart.ShopScreens
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.squareup.picasso.PicassoProvider
import org.robolectric.Shadows.shadowOf
import testing.TestApp
import app.commerce.helpers.FavoriteNotificationHelper
import app.model.AppEnvironment
import app.model.Occurrence
import app.model.Sheet
import io.realm.Realm
import extensions.AppEnvironmentQueries
import io.realm.RealmList
import java.util.Calendar
import java.util.Date

/** Issue 10: favourites, their screen and their reminders. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FavoritesTest {

    @Before
    fun setUp() {
        // Registers Picasso's provider, so Picasso has a context in the screens that load images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    /**
     * Runs the main looper's queued tasks once, with no condition to wait for.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    /** The app with no favourites left by earlier tests. */
    private fun launch(): AppActivity {
        val activity = TestApp.launch()
        // Clears favourites left by an earlier test, since the Realm is shared across tests.
        activity.dao.realm.executeTransaction { it.delete(Favorite::class.java) }
        idle()
        return activity
    }

    private fun stored(activity: AppActivity, typeId: String, occurrenceId: String?) =
        activity.dao.favoriteDao().queryFavorite(activity.dao.userDao().currentUserId(), Favorite.sheetType(), typeId, occurrenceId).findFirst()

    private fun add(activity: AppActivity, type: String, typeId: String, occurrenceId: String?) {
        // Goes through the same helper the buttons use, then idles so the screens and reminders
        // follow.
        FavoriteButtons.performFavoriteAction(FavoriteButtons.FavoriteAction.ACTION_ADD, activity.dao, activity.applicationContext, type, typeId, occurrenceId)
        idle()
    }

    /** Job 1: the favourite button of a sheet, and of one occurrence, adds then removes the favourite. */
    @Test
    fun favoriteButtonAddsAndRemovesTheFavorite() {
        val activity = launch()
        SheetNavigator.openSheet(activity, "101", "1")
        idle()
        // The favourite button can be reached only after the floating menu has been opened.
        activity.findViewById<View>(R.id.floatingActionButtonMenu).performClick()
        idle()
        val button = activity.findViewById<View>(R.id.floatingActionButtonFavorite)
        button.performClick()
        idle()
        assertNotNull(stored(activity, "101", null))
        button.performClick()
        idle()
        assertNull(stored(activity, "101", null))

        val sheet = activity.dao.sheetDao().findById("202")!!
        // The sheet is opened on occurrence 202-2, so the heart must store that occurrence and
        // leave 202-1 unstored.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, SheetFragment.newInstance(sheet, "2", null, "202-2", true))
            .addToBackStack(null).commit()
        idle()
        activity.findViewById<View>(R.id.floatingActionButtonFavorite).performClick()
        idle()
        assertNotNull(stored(activity, "202", "202-2"))
        assertNull(stored(activity, "202", "202-1"))
        activity.findViewById<View>(R.id.floatingActionButtonFavorite).performClick()
        idle()
        assertNull(stored(activity, "202", "202-2"))
    }

    /** Job 2: the favourites screen, its empty view, drag to reorder (stored) and swipe to remove. */
    @Test
    fun favoritesScreenListsReordersAndRemoves() {
        val activity = launch()
        SheetNavigator.openFavorites(activity)
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as FavoritesFragment
        val root = fragment.requireView()
        val list = root.findViewById<RecyclerView>(R.id.recyclerView)
        // With no favourites, the empty view shows and the list is hidden.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(View.GONE, list.visibility)

        add(activity, Favorite.sheetType(), "101", null)
        add(activity, Favorite.sheetType(), "202", "202-2")
        add(activity, Favorite.categoryType(), "3", null)
        val adapter = list.adapter as MixAdapter
        assertEquals(View.GONE, root.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(View.VISIBLE, list.visibility)
        // Rows come in insertion order: whole sheet 101, sheet 202 on occurrence 202-2, then
        // category 3.
        assertEquals(3, adapter.itemCount)
        assertEquals("101", (adapter.items[0] as SheetInstance).sheet.id)
        assertNull((adapter.items[0] as SheetInstance).occurrence)
        assertEquals("202-2", (adapter.items[1] as SheetInstance).occurrence?.id)
        assertEquals("3", (adapter.items[2] as Category).id)

        // A drag of the first row onto the second swaps them on screen and in the stored order.
        val handler = FavoritesMoveHandler(activity.applicationContext, adapter, activity.dao)
        assertTrue(handler.onItemMove(0, 1))
        idle()
        // Stored order after the move: 202, 101, 3.
        assertEquals(listOf("202", "101", "3"),
            activity.dao.favoriteDao().findAllFor(activity.dao.userDao().currentUserId()).findAll().map { it.typeId })
        assertEquals("202-2", (adapter.items[0] as SheetInstance).occurrence?.id)
        // Moves outside the list are refused.
        assertFalse(handler.onItemMove(1, 7))

        // A swipe removes the row's favourite, and the list follows.
        handler.onItemDismiss(2)
        idle()
        // Dismissing index 2 removes the category and leaves the two sheet rows.
        assertEquals(2, adapter.itemCount)
        assertTrue(adapter.items.none { it is Category })
        // The list shifts after each removal, so index 0 is dismissed twice to empty it.
        handler.onItemDismiss(0)
        idle()
        handler.onItemDismiss(0)
        idle()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.emptyView).visibility)
    }

    /** Issue 23, job 1: an agenda card of a one-date event opens it with that date; the heart stores it with its reminders. */
    @Test
    fun agendaCardOpensTheEventWithItsDate() {
        val activity = launch()
        val wall = activity.findViewById<RecyclerView>(R.id.recyclerViewWall)
        val wallAdapter = wall.adapter as WallAdapter
        // Finds the agenda strip among the wall's rows.
        val agenda = wallAdapter.items!!.indexOfFirst { it is SheetsAgenda }
        // Creating and binding the strip's holder by hand gives access to its inner adapter
        // without laying out the wall.
        val strip = wallAdapter.onCreateViewHolder(wall, wallAdapter.getItemViewType(agenda)).also { wallAdapter.onBindViewHolder(it, agenda) }
            .itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter as SheetsAgendaAdapter
        // Position of sheet 201 inside the strip.
        val concert = (wallAdapter.items!![agenda] as SheetsAgenda).sheets.indexOfFirst { it.sheet.id == "201" }
        strip.onCreateViewHolder(wall, 0).also { strip.onBindViewHolder(it, concert) }.itemView.performClick()
        idle()
        assertEquals("Concert au parc", activity.findViewById<TextView>(R.id.textViewSubtitle).text.toString())
        activity.findViewById<View>(R.id.floatingActionButtonMenu).performClick()
        idle()
        activity.findViewById<View>(R.id.floatingActionButtonFavorite).performClick()
        idle()
        assertNotNull(stored(activity, "201", "201-1"))
        // Two alarms are expected: 30 minutes before the start and at 18:00 the day before.
        assertEquals(2, alarms(activity.applicationContext).size)
        // Job 3: another screen shows no sheet subtitle.
        SheetNavigator.openFavorites(activity)
        idle()
        // The subtitle must be cleared once another screen is shown.
        assertEquals("", activity.findViewById<TextView>(R.id.textViewSubtitle).text.toString())
    }

    /** Issue 29: from the Agenda tile's list, a one-date event opens on its date and takes the heart; a several-date one lists its dates. */
    @Test
    fun categoryRowOpensAOneDateEventOnItsDate() {
        val activity = launch()
        val wall = activity.findViewById<RecyclerView>(R.id.recyclerViewWall)
        val wallAdapter = wall.adapter as WallAdapter
        val tile = wallAdapter.items!!.indexOfFirst { it is Category && it.title == "Agenda" }
        wallAdapter.onCreateViewHolder(wall, wallAdapter.getItemViewType(tile)).also { wallAdapter.onBindViewHolder(it, tile) }.itemView.performClick()
        idle()
        // Taps the row with the given title in the category's sheet list, opens the floating menu
        // and returns the view of the screen it opened.
        fun open(title: String): View {
            val list = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView().findViewById<RecyclerView>(R.id.recyclerViewSheets)
            ShopScreens.rows(list).single { ShopScreens.text(it, R.id.textViewSheetTitle) == title }.performClick()
            idle()
            activity.findViewById<View>(R.id.floatingActionButtonMenu).performClick()
            idle()
            return activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        }
        val concert = open("Concert au parc")
        assertEquals(View.VISIBLE, concert.findViewById<View>(R.id.textViewDate).visibility)
        // A one-date event shows its date and its hours.
        assertEquals("20:00 - 22:30", concert.findViewById<TextView>(R.id.textViewSchedule).text.toString())
        concert.findViewById<View>(R.id.floatingActionButtonFavorite).performClick()
        idle()
        assertNotNull(stored(activity, "201", "201-1"))
        assertEquals(2, alarms(activity.applicationContext).size)

        // popBackStackImmediate returns to the category list synchronously, before the next
        // lookup.
        activity.supportFragmentManager.popBackStackImmediate()
        val market = open("Marché du dimanche")
        val details = market.findViewById<RecyclerView>(R.id.recyclerViewSheet)
        // The market event lists its three occurrences as rows.
        assertEquals(3, ShopScreens.rows(details).count { details.getChildViewHolder(it) is SheetDetailAdapter.OccurrencesViewHolder })
        assertEquals(View.GONE, market.findViewById<View>(R.id.textViewDate).visibility)
        // An event with several dates shows no date and offers no heart.
        assertNotEquals(View.VISIBLE, market.findViewById<View>(R.id.floatingActionButtonFavorite).visibility)
    }

    /** Issue 23, job 2: a favourite added after a removal comes last, and dragging it up is kept on reopening. */
    @Test
    fun aFavoriteAddedAfterARemovalKeepsItsDraggedPlace() {
        val activity = launch()
        add(activity, Favorite.sheetType(), "101", null)
        add(activity, Favorite.sheetType(), "102", null)
        // Removal is not idled on its own; the next add idles for both.
        FavoriteButtons.performFavoriteAction(FavoriteButtons.FavoriteAction.ACTION_REMOVE, activity.dao, activity.applicationContext, Favorite.sheetType(), "101", null)
        // Sheet 301, added after the removal, comes last: the order is 102, then 301.
        add(activity, Favorite.sheetType(), "301", null)
        fun open(): MixAdapter {
            SheetNavigator.openFavorites(activity)
            idle()
            return (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as FavoritesFragment).requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as MixAdapter
        }
        val adapter = open()
        // Moves row 1 (sheet 301) to position 0.
        assertTrue(FavoritesMoveHandler(activity.applicationContext, adapter, activity.dao).onItemMove(1, 0))
        idle()
        activity.supportFragmentManager.popBackStackImmediate()
        // Reopening reads the stored order back: 301 before 102.
        assertEquals(listOf("301", "102"), open().items.map { (it as SheetInstance).sheet.id })
    }

    private fun alarms(context: Context) = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    private fun contentText(alarm: org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm): String {
        // The alarm's PendingIntent holds the intent with the Notification in the "notification"
        // extra; its EXTRA_TEXT is returned.
        val intent = shadowOf(alarm.operation).savedIntent
        val notification = intent.getParcelableExtra<Notification>("notification")!!
        return notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString()
    }

    /** Job 3: reminders 30 min before and at 18:00 the day before; refresh replaces them; publisher; reboot. */
    @Test
    fun remindersAreScheduledReplacedPublishedAndRestoredAfterReboot() {
        val activity = launch()
        val app = activity.applicationContext as MyApplication
        add(activity, Favorite.sheetType(), "201", "201-1")
        val start = activity.dao.sheetDao().findById("201")!!.findOccurrence("201-1")!!.dateStart
        // 30 minutes before the start is 1 800 000 ms earlier.
        val thirtyBefore = start.time - 30 * 60 * 1000
        // The previous calendar day at 18:00 with minutes set to 0; seconds and milliseconds come
        // from start. A start at 20:00 on the 15th gives 18:00 on the 14th.
        val dayBefore = Calendar.getInstance().apply { time = start; add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 0) }.timeInMillis
        // Two reminders for one occurrence take request codes 10000 and 10001; on failure the
        // message lists the stored favourites.
        assertEquals(activity.dao.favoriteDao().favorites().findAll().joinToString { it.userId.toString() + ":" + it.typeId + "/" + it.sheetOccurrenceId },
            listOf(10000, 10001), app.getFavoriteStore().scheduledIds)
        assertEquals(setOf(thirtyBefore, dayBefore), alarms(app).map { it.triggerAtTime }.toSet())

        // A second favourite: the earlier alarms are cancelled, not kept beside the new ones.
        add(activity, Favorite.sheetType(), "202", "202-1")
        // Two favourites give four alarms in all, so none from the first round are left beside the
        // new ones.
        assertEquals(4, alarms(app).size)
        // Removing the first one renumbers: request code 10000 now carries the other event's text.
        FavoriteButtons.performFavoriteAction(FavoriteButtons.FavoriteAction.ACTION_REMOVE, activity.dao, app, Favorite.sheetType(), "201", "201-1")
        idle()
        assertEquals(2, alarms(app).size)
        val first = alarms(app).single { shadowOf(it.operation).requestCode == 10000 }
        // The remaining event's reminder names its hour, 08:00.
        assertEquals(activity.getString(R.string.notification_favorite_content_hour, "08:00"), contentText(first))

        // The alarm's broadcast reaches the publisher, which posts the notification under its id.
        first.operation!!.send()
        idle()
        // The notification is posted under id 10000, the same as the alarm's request code.
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(10000)
        assertNotNull(posted)

        // After a reboot (alarms lost), the boot receiver schedules them again.
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling every alarm stands in for the loss a reboot causes.
        alarms(app).forEach { alarmManager.cancel(it.operation) }
        assertEquals(0, alarms(app).size)
        App360BootUpBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // The boot receiver brings back the two alarms of the remaining favourite.
        assertEquals(2, alarms(app).size)
    }

    /** The reminder rules: past occurrences get none, one without an hour only the day-before one, a passed reminder time none. */
    @Test
    fun remindersFollowTheOccurrencesDatesAndHours() {
        // This test launches no activity and works on the default Realm directly.
        val app = TestApp.app as MyApplication
        val now = Date().time
        // One day is 86 400 000 ms.
        val day = 24 * 3600 * 1000L
        Realm.getDefaultInstance().use { realm ->
          try {
            realm.executeTransaction {
                it.delete(Favorite::class.java)
                // Creates an app environment only when none exists; cleanup deletes every
                // environment titled "test".
                if (AppEnvironmentQueries.query(it).findFirst() == null) it.copyToRealm(AppEnvironment(id = 918, appId = 918, title = "test"))
                // Occurrences: past is yesterday at 10:00, allday is in three days with no hour,
                // hour is in three days at 10:00, and soon is in two hours at 12:00.
                it.copyToRealm(Sheet(id = "e", title = "Event", occurrences = RealmList(
                    Occurrence("past", Date(now - day), timeStart = "10:00"),
                    Occurrence("allday", Date(now + 3 * day)),
                    Occurrence("hour", Date(now + 3 * day), timeStart = "10:00"),
                    Occurrence("soon", Date(now + 2 * 3600 * 1000L), timeStart = "12:00"))))
                listOf("past", "allday", "hour", "soon").forEach { id -> AppDao(it).favoriteDao().addFavorite(Favorite.sheetType(), "e", id) }
            }
            // Runs after the transaction has committed, so the four favourites are visible to it.
            FavoriteNotificationHelper.refreshFavoriteNotifications(app, AppDao(realm))
          } finally {
            // Cleanup runs even if scheduling throws, so later tests in the shared Realm do not
            // see this sheet.
            realm.executeTransaction {
                it.delete(Favorite::class.java)
                AppDao(it).sheetDao().findById("e")?.deleteFromRealm()
                it.where(AppEnvironment::class.java).equalTo("title", "test").findAll().deleteAllFromRealm()
            }
          }
        }
        val triggers = alarms(app).map { it.triggerAtTime }.sorted()
        fun dayBefore(start: Long) = Calendar.getInstance().apply { timeInMillis = start - day; set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 0) }.timeInMillis
        // Expected triggers: soon gives only now + 1.5 h, because its 18:00 day-before time is
        // already past; hour gives its day-before time and now + 3 days − 30 min; allday gives
        // only its day-before time; past gives none.
        assertEquals(listOf(now + 2 * 3600 * 1000L - 30 * 60 * 1000L, dayBefore(now + 3 * day), now + 3 * day - 30 * 60 * 1000L, dayBefore(now + 3 * day)).sorted(), triggers)
        // Four alarms take four consecutive request codes, starting at 10000.
        assertEquals(listOf(10000, 10001, 10002, 10003), app.getFavoriteStore().scheduledIds)
    }
}
