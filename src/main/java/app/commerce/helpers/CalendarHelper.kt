/*
 * Builds a calendar event intent from an occurrence's start and end dates and a title, then lets
 * the user pick the calendar app through a chooser.
 */
package app.commerce.helpers

import android.content.Context
import android.content.Intent
import app.dates.endOfDay
import app.dates.startOfDay
import app.dates.toCalendar
import app.model.Occurrence
import java.util.Date

object CalendarHelper {

    fun addToCalendar(context: Context, title: String, sheetOccurrence: Occurrence) {
        val beginDate: Date = sheetOccurrence.dateStart
        val endDate: Date = sheetOccurrence.dateEnd
        val intent = Intent(Intent.ACTION_EDIT)
        intent.setType("vnd.android.cursor.item/event")
        intent.putExtra("title", title)
        intent.putExtra("beginTime", beginDate.time)
        intent.putExtra("endTime", endDate.time)
        // The all-day flag is set only when the start equals the value startOfDay gives for its
        // day and the end equals the value endOfDay gives for its day; any other pair of times
        // sends a timed event.
        if (beginDate == beginDate.toCalendar().startOfDay().time && endDate == endDate.toCalendar()
                .endOfDay().time
        ) {
            intent.putExtra("allDay", true)
        }
        try {
            context.startActivity(Intent.createChooser(intent, "Choisir le calendrier"))
        } catch (ignored: Exception) {
        }
    }
}
