/*
 * Schedules local reminder notifications for the current user's favorite event occurrences.
 * refreshFavoriteNotifications matches each favorite to its sheet and chosen occurrence, cancels
 * the alarms whose request codes were saved on the last run, and then schedules new ones and saves
 * their codes. This cancel-then-schedule order keeps stale alarms from firing for dropped
 * favorites. Each upcoming occurrence can get up to two alarms: one 30 minutes before its start
 * when it has a start time, and one at 18:00 the day before. Each alarm carries a fully built
 * Notification inside a broadcast Intent to NotificationPublisher, keyed by a request code that
 * counts up from 10000.
 */
package app.commerce.helpers

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import app.dao.AppDao
import app.model.AppEnvironment
import app.model.Occurrence
import app.model.Sheet
import extensions.AppEnvironmentQueries
import logging.Logger
import com.mirivia.app720.MyApplication
import com.mirivia.app720.features.notifications.NotificationPublisher
import com.lesscouts.janu.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

object FavoriteNotificationHelper {
    /**
     * Log tag used by both notification configurators.
     */
    val TAG = "NotificationHelper"

    fun refreshFavoriteNotifications(context: Context, dao: AppDao) {
        // With no app environment the method returns before cancelling anything, so alarms from
        // the previous run stay in place.
        val appEnvironment = AppEnvironmentQueries.query(dao.realm).findFirst() ?: return
        val favorites = dao.favoriteDao().findAllFor(dao.userDao().currentUserId()).findAll()
        val occurrences = ArrayList<Pair<Sheet, Occurrence>>()

        for (favorite in favorites) {
            val occurrenceId = favorite.sheetOccurrenceId
            // A favorite is skipped when it has no occurrence id, has no sheet, or its id matches
            // none of the sheet's occurrences.
            val pair = if (occurrenceId != null) {
                favorite.sheet?.let { sheet ->
                    sheet.occurrences.firstOrNull { it.id == occurrenceId }?.let {
                        sheet to it
                    }
                }
            } else null

            if (pair != null) {
                occurrences.add(pair)
            }
        }

        // This must run before scheduling, because new alarms reuse request codes from 10000
        // upward. Cancelling the saved codes removes alarms for favorites or occurrences that no
        // longer qualify.
        cancelAlarms(context, (context.applicationContext as MyApplication).getFavoriteStore().scheduledIds)
        scheduleFavoriteNotifications(appEnvironment, context, occurrences)
    }

    @SuppressLint("Range")
    private fun buildNotification(
        context: Context,
        appEnvironment: AppEnvironment,
        sheet: Sheet,
        configureBuilder: (NotificationCompat.Builder) -> Unit
    ): Notification {
        // The channel id must match the one created in createChannel, or the notification has no
        // channel to post to.
        val builder = NotificationCompat.Builder(context, "channel_favorites")
        builder.setStyle(NotificationCompat.BigTextStyle())
        builder.setContentTitle(sheet.title)

        // The configurator runs after the title and style are set and before auto-cancel, icon and
        // color. It supplies the content text and timeout.
        configureBuilder(builder)

        builder.setAutoCancel(true)
        builder.setSmallIcon(R.drawable.ic_notification_24)
        // Throws if notificationColor is not a color string that Color.parseColor accepts.
        builder.setColor(Color.parseColor(appEnvironment.notificationColor))
        return builder.build()
    }

    /**
     * Rebuilds an intent with the same component and category as the scheduled ones. Intent
     * matching ignores extras, so this intent plus the request code finds the stored
     * PendingIntent.
     */
    private fun cancelAlarms(context: Context, ids: List<Int>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        for (id in ids) {
            val alarmIntent = Intent(context, NotificationPublisher::class.java)
            alarmIntent.addCategory(NotificationPublisher.Category.FAVORITES.name)

            // These flags match scheduleAlarm, so the lookup resolves the same PendingIntent that
            // was scheduled.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id,
                alarmIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                else PendingIntent.FLAG_UPDATE_CURRENT
            )

            alarmManager.cancel(pendingIntent)
        }
    }

    /**
     * Called on every scheduling pass. Creating a channel whose id already exists keeps any
     * user-changed settings, so repeating it does no harm.
     */
    private fun createChannel(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val name = context.getString(R.string.channel_favorite_name)
        val importance = NotificationManager.IMPORTANCE_HIGH

        val channel = NotificationChannel("channel_favorites", name, importance)
        channel.description = ""

        notificationManager.createNotificationChannel(channel)
    }

    private fun scheduleFavoriteNotifications(
        appEnvironment: AppEnvironment,
        context: Context,
        favoriteOccurrences: List<Pair<Sheet, Occurrence>>
    ) {
        createChannel(context)
        // The code goes up once per scheduled alarm, not once per occurrence. One occurrence can
        // therefore use two consecutive codes.
        var requestCode = 10000
        val scheduledIds = ArrayList<Int>()

        // With no favorites the loop is skipped but an empty list is still saved, so the next
        // refresh cancels nothing.
        if (favoriteOccurrences.isNotEmpty()) {
            // The current time is read once, so every occurrence is compared against the same
            // instant.
            val now = Date()
            val calendar = Calendar.getInstance()
            val simpleDateFormat = SimpleDateFormat("EEEE d MMM")

            for ((sheet, occurrence) in favoriteOccurrences) {
                // Occurrences whose dateStart has already passed get no reminders at all.
                if (occurrence.dateStart >= now) {
                    // Records the first code used for this occurrence. It is passed as
                    // firstRequestCode and only used for logging.
                    val oldRequestCode = requestCode

                    // Reminder 30 minutes before an occurrence that has a start time
                    occurrence.timeStart?.let { hour ->
                        calendar.time = occurrence.dateStart
                        // The calendar is reset from dateStart before each reminder, so the two
                        // offsets never stack.
                        calendar.addMinutes(-30)

                        // The alarm time is derived from dateStart, and timeStart only supplies
                        // the text. If dateStart is less than 30 minutes away, this reminder is
                        // dropped.
                        val date = calendar.time.takeIf { date -> date > now }

                        if (date != null) {
                            scheduledIds.add(requestCode)
                            val applicationContext = context.applicationContext
                            val alarmIntent = Intent(context, NotificationPublisher::class.java)
                            alarmIntent.putExtra(NotificationPublisher.ID_EXTRA, requestCode)
                            alarmIntent.putExtra(
                                NotificationPublisher.NOTIFICATION_EXTRA,
                                buildNotification(
                                    context,
                                    appEnvironment,
                                    sheet,
                                    FavoriteOccurrenceNotification(
                                        context,
                                        hour,
                                        sheet,
                                        requestCode,
                                        oldRequestCode,
                                        date,
                                        occurrence
                                    )::configure
                                )
                            )
                            alarmIntent.addCategory(NotificationPublisher.Category.FAVORITES.name)
                            // The application context is used so the PendingIntent does not hold
                            // the caller's context.
                            scheduleAlarm(applicationContext, date, alarmIntent, requestCode)
                            // The code only advances when an alarm was actually scheduled, so
                            // skipped reminders leave no gaps.
                            requestCode++
                        }
                    }

                    // Reminder the day before at 18:00
                    calendar.time = occurrence.dateStart
                    calendar.addDays(-1)
                    // Example: an occurrence on a Friday gives Thursday 18:00. Seconds and
                    // milliseconds are carried over from dateStart.
                    calendar[Calendar.HOUR_OF_DAY] = 18
                    calendar[Calendar.MINUTE] = 0

                    // The reminder is dropped if 18:00 the day before has already passed. For
                    // example, an occurrence tomorrow that is refreshed at 19:00 today gets no
                    // day-before reminder.
                    val date = calendar.time.takeIf { date -> date > now }

                    if (date != null) {
                        scheduledIds.add(requestCode)
                        val applicationContext = context.applicationContext
                        val alarmIntent = Intent(context, NotificationPublisher::class.java)
                        alarmIntent.putExtra(NotificationPublisher.ID_EXTRA, requestCode)
                        alarmIntent.putExtra(
                            NotificationPublisher.NOTIFICATION_EXTRA,
                            buildNotification(
                                context,
                                appEnvironment,
                                sheet,
                                FavoriteDayNotification(
                                    occurrence,
                                    context,
                                    simpleDateFormat,
                                    sheet,
                                    requestCode,
                                    oldRequestCode,
                                    date
                                )::configure
                            )
                        )
                        alarmIntent.addCategory(NotificationPublisher.Category.FAVORITES.name)
                        scheduleAlarm(applicationContext, date, alarmIntent, requestCode)
                        requestCode++
                    }
                }
            }
        }

        (context.applicationContext as MyApplication).getFavoriteStore().saveScheduledIds(scheduledIds)
    }

    /**
     * Captures one reminder's values so that configure can be passed to buildNotification as a
     * function reference.
     */
    private class FavoriteOccurrenceNotification(
        private val context: Context,
        private val hour: String,
        private val sheet: Sheet,
        private val requestCode: Int,
        private val firstRequestCode: Int,
        private val date: Date,
        private val occurrence: Occurrence
    ) {
        fun configure(builder: NotificationCompat.Builder) {
            val contentText = context.getString(R.string.notification_favorite_content_hour, hour)

            Logger.tag(TAG).log("Title: ${sheet.title}, content: $contentText, notificationId: $requestCode, requestCode: $firstRequestCode, date: $date")

            // The timeout removes the notification once the occurrence starts. Firing 30 minutes
            // early gives a timeout of 1 800 000 ms.
            builder.setTimeoutAfter(occurrence.dateStart.time - date.time)
            builder.setContentText(contentText)
        }
    }

    /**
     * Captures the values for the day-before reminder. The text includes the hour only when the
     * occurrence has a timeStart.
     */
    private class FavoriteDayNotification(
        private val occurrence: Occurrence,
        private val context: Context,
        private val simpleDateFormat: SimpleDateFormat,
        private val sheet: Sheet,
        private val requestCode: Int,
        private val firstRequestCode: Int,
        private val date: Date
    ) {
        fun configure(builder: NotificationCompat.Builder) {
            val contentText = when (occurrence.timeStart) {
                null -> context.getString(R.string.notification_favorite_content_day, simpleDateFormat.format(occurrence.dateStart))
                else -> context.getString(R.string.notification_favorite_content_day_plus_hour, simpleDateFormat.format(occurrence.dateStart), occurrence.timeStart)
            }

            Logger.tag(TAG).log("Title: ${sheet.title}, content: $contentText, notificationId: $requestCode, requestCode: $firstRequestCode, date: $date")

            // The timeout runs from 18:00 the day before until dateStart. Example: a dateStart of
            // Friday 10:00 fires at Thursday 18:00 and times out after 16 hours.
            builder.setTimeoutAfter(occurrence.dateStart.time - date.time)
            builder.setContentText(contentText)
        }
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code, so
     * rescheduling a reused code carries the new notification. The alarm is exact, wakes the
     * device, and may fire while it is idle.
     */
    private fun scheduleAlarm(context: Context, date: Date, intent: Intent, requestCode: Int) {
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            alarmManager,
            AlarmManager.RTC_WAKEUP,
            date.time,
            pendingIntent
        )
    }
}
