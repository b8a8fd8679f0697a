/*
 * Formats occurrence times and dates for display, shifting dates by a cut-off time given as an
 * HHMM integer. getStartDate moves the start back one day when the start time is earlier than the
 * cut-off. getEndDate drops the end when both dates fall on the same day or an overnight end is at
 * or before the cut-off. formatDateRange uses the long format for a single date and the medium
 * format for both ends of a range, and a cut-off of 0 disables both shifts.
 */
package app.commerce.helpers

import app.model.Occurrence
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

object SheetTimeFormatter {
    /**
     * Left-pads to four digits, so 930 becomes "0930" and is returned as "09:30".
     */
    fun formatTime(hhmm: Int): String {
        var padded = hhmm.toString()
        while (padded.length != 4)
            padded = "0" + padded

        val hour = padded.substring(0, 2)
        val minute = padded.substring(2, 4)
        return "$hour:$minute"
    }

    fun formatDateRange(
        cutOffTime: Int,
        sheetOccurrence: Occurrence,
        dateFormatMedium: DateFormat,
        dateFormatLong: DateFormat
    ): String {
        val startDate = getStartDate(sheetOccurrence, cutOffTime);
        val endDate = getEndDate(sheetOccurrence, cutOffTime);
        val start = if (endDate !=null) dateFormatMedium?.format(startDate)?.toUpperCase() else dateFormatLong?.format(startDate)?.toUpperCase()
        val end = if (endDate !=null) dateFormatMedium?.format(endDate)?.toUpperCase() else null
        return if (end!=null) "$start - $end" else start!!
    }

    fun formatTimeRange(sheetOccurrence: Occurrence): String? {
        val startTime = sheetOccurrence.timeStart;
        val endTime = sheetOccurrence.timeEnd;
        if (startTime == null && endTime == null)
            return null;

        if (endTime == null)
            return startTime;
        return "$startTime - $endTime";
    }

    fun getEndDate(sheetOccurrence: Occurrence, cutOffTime: Int): Date? {
        val start = sheetOccurrence.dateStart
        val end = sheetOccurrence.dateEnd
        val startTime = sheetOccurrence.timeStart
        val endTime = sheetOccurrence.timeEnd
        if (start.isSameDate(end))
            return null
        // With cut-off 600, start "22:00" and end "02:00" on a later date, "02:00" sorts before
        // "22:00" as a string and 200 <= 600, so null is returned and the night counts as one day;
        // an end of "00:00" never takes this path.
        if (startTime != null && endTime != null && cutOffTime != 0) {
            if(endTime!="00:00") {
                val compValue = endTime.compareTo(startTime)
                if (compValue < 0 && Integer.parseInt(endTime.replace(":", "")) <= cutOffTime) {
                    return null
                }
            }
        }
        return end
    }

    // A start time before the cut-off belongs to the previous day
    fun getStartDate(sheetOccurrence: Occurrence, cutOffTime: Int): Date {
        var start = sheetOccurrence.dateStart
        val startTime = sheetOccurrence.timeStart
        if (cutOffTime != 0) {
            if (startTime != null) {
                // For example, "05:30" parses to 530, which is below a cut-off of 600, so the
                // start moves to the previous day.
                val compValue = Integer.parseInt(startTime.replace(":", ""))
                if (compValue < cutOffTime) {
                    with(Calendar.getInstance()) {
                        time = start
                        addDays(-1)
                        start = time
                    }
                }
            }
        }
        return start
    }
}
