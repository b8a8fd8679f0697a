/*
 * Calendar and Date extensions check whether two moments fall on the same day or month of the same
 * year, and shift a calendar in place. addDays and addMinutes change the receiver and return it
 * for chaining.
 */
package app.commerce.helpers

import app.dates.toCalendar
import java.util.Calendar
import java.util.Date

fun Calendar.isSameDay(calendar: Calendar): Boolean =
    get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) && get(Calendar.YEAR) == calendar.get(Calendar.YEAR)

fun Date.isSameDate(date: Date): Boolean =
    toCalendar().isSameDay(date.toCalendar())

fun Calendar.isSameMonth(calendar: Calendar): Boolean =
    get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && get(Calendar.YEAR) == calendar.get(Calendar.YEAR)

fun Calendar.addDays(days: Int): Calendar = apply {
    add(Calendar.DATE, days)
}

fun Calendar.addMinutes(minutes: Int): Calendar = apply {
    add(Calendar.MINUTE, minutes)
}
