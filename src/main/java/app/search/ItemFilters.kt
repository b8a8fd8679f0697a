/*
 * Orders and filters lists of Sheet for search results. sortBySearchMode and filterByCategory
 * choose an ordering from a search mode or a category sort key; both hand distance ordering to
 * sortByDistance and return the list as given when no search location is supplied.
 * filterOccurrences, for the two time sort keys, expands each scheduled sheet into one
 * SheetInstance per occurrence that passes the past/future, cutoff and date-range tests, and puts
 * unscheduled instances ahead of the time-sorted ones.
 */
package app.search

import android.location.Location
import app.dates.toCalendar
import app.geo.Coordinates
import app.model.Category
import app.model.Occurrence
import app.model.SearchSettings.SearchMode
import app.model.Sheet
import app.model.SheetInstance
import java.util.Calendar
import java.util.Date

fun List<Sheet>.sortBySearchMode(searchMode: SearchMode, searchLocation: Location?): List<Sheet> {
	var filtered = this
	when (searchMode) {
		SearchMode.SORTED_BY_ALPHA -> {}
		SearchMode.SORTED_BY_DISTANCE -> {
			searchLocation?.let {
				filtered = sortByDistance(filtered, searchLocation)
			}
		}
	}
	return filtered
}

fun List<Sheet>.filterByCategory(category: Category, searchLocation: Location?): List<Sheet> {
	var filteredList = this
	when (category.sortKey) {
		Category.optionSortKey -> {
			filteredList = sortByOptionValue(filteredList, category.optionValue)
		}
		Category.distanceSortKey -> {
			searchLocation?.apply {
				filteredList = sortByDistance(filteredList, searchLocation)
			}
		}
	}
	return filteredList
}

/**
 * Sheets whose first place has no coordinates are set aside, sorted by title and appended after
 * the distance-ordered ones.
 */
private fun sortByDistance(list: List<Sheet>, searchLocation: Location): List<Sheet> {
	val result = mutableListOf<Sheet>()
	val withGeo = mutableListOf<Pair<Sheet, Coordinates>>()
	list.forEach {
		val geo = it.places.firstOrNull()
		val coords = geo?.coordinates
		if (coords == null) {
			result.add(it)
		} else {
			withGeo.add(it to coords)
		}
	}

	result.sortBy { it.title }

	// sort by distance; items without coordinates follow, sorted by title
	return withGeo.sortedWith { a, b ->
		compareByDistance(searchLocation, a, b)
	}.map { it.first } + result
}

/**
 * Both distances are truncated to whole meters, so sheets within the same meter compare equal and,
 * because sortedWith is stable, keep their input order.
 */
private fun compareByDistance(
	searchLocation: Location,
	a: Pair<Sheet, Coordinates>,
	b: Pair<Sheet, Coordinates>
): Int {
	val loc1 = a.second
	val loc2 = b.second
	val distance1 = distanceMeters(loc1.latitude, loc1.longitude, searchLocation.latitude, searchLocation.longitude)
	val distance2 = distanceMeters(loc2.latitude, loc2.longitude, searchLocation.latitude, searchLocation.longitude)
	return if (distance1 < distance2) {
		-1
	} else if (distance1 > distance2) {
		1
	} else {
		0
	}
}

/**
 * distanceBetween writes the distance in meters into results[0] as a Float; toInt drops the
 * fraction, e.g. 1234.9 becomes 1234.
 */
private fun distanceMeters(lata: Double, lnga: Double, latb: Double, lngb: Double): Int {
	val results = FloatArray(1)
	Location.distanceBetween(lata, lnga, latb, lngb, results)
	return results[0].toInt()
}

private fun sortByOptionValue(list: List<Sheet>, optionValue: String): List<Sheet> {
	return list.sortedBy {
		// Sheets without an attribute whose key equals optionValue sort under 0.
		val itemAttr = it.attributes.firstOrNull{ attr -> attr.key == optionValue }
		itemAttr?.value ?: 0
	}
}

fun List<Sheet>.filterOccurrences(
	sortKey: String?,
	lastMinuteDeal: Boolean,
	selectedDateRange: Pair<Date, Date>?,
	lastHalfHour: Int? = null
): List<SheetInstance> {
	val tempList = mutableListOf<SheetInstance>()
	val nowDate = Date()

	// Only the two time keys expand occurrences; a null or any other key takes the else branch.
	val isTimeFilter = sortKey == Category.timeAscendingSortKey || sortKey == Category.timeDescendingSortKey

	if (isTimeFilter) {
		forEach { item ->
			if (item.isScheduled) {
				item.occurrences.forEach { occurrence ->
					var mayIncludeOccurrence = true
					// With lastMinuteDeal only occurrences starting strictly after now remain;
					// otherwise only those starting strictly before now.
					if (lastMinuteDeal) {
						if (occurrence.dateStart.after(nowDate) == false) {
							mayIncludeOccurrence = false
						}
					} else {
						if (!occurrence.dateStart.before(nowDate)) {
							mayIncludeOccurrence = false
						}
					}

					// A null or 0 lastHalfHour skips the cutoff check.
					if (lastHalfHour != null && lastHalfHour != 0) {
						if (isExcludedOccurrence(occurrence, lastHalfHour, selectedDateRange)) {
							mayIncludeOccurrence = false
						}
					}

					if (mayIncludeOccurrence) {
						if (selectedDateRange != null) {
							// Both bounds are strict, so an occurrence starting exactly at the
							// range start or ending exactly at its end is dropped.
							if ((occurrence.dateStart.after(selectedDateRange.first)) and (occurrence.dateEnd.before(selectedDateRange.second))) {
								tempList.add(SheetInstance(item, occurrence))
							}
						} else {
							tempList.add(SheetInstance(item, occurrence))
						}
					}
				}
			} else {
				// Unscheduled items get an instance with no occurrence, so they land in the leading
				// group below.
				tempList.add(SheetInstance(item))
			}
		}

		val unscheduledInstances = tempList.filter { instance -> instance.occurrence == null }
		val scheduledInstances = tempList.filter{ instance -> instance.occurrence != null }.toMutableList()

		when (sortKey) {
			Category.timeAscendingSortKey -> {
				// Sorted by end, then start, earliest first; the reversal leaves the ascending key
				// earliest-first only for last-minute deals and latest-first otherwise.
				scheduledInstances.sortWith(compareBy<SheetInstance>({ it.occurrence!!.dateEnd }, { it.occurrence!!.dateStart }))
				if (!lastMinuteDeal) scheduledInstances.reverse()
			}
			Category.timeDescendingSortKey -> {
				// The descending key mirrors this: latest-first for last-minute deals,
				// earliest-first otherwise.
				scheduledInstances.sortWith(compareBy<SheetInstance>({ it.occurrence!!.dateEnd }, { it.occurrence!!.dateStart }))
				if (lastMinuteDeal) scheduledInstances.reverse()
			}
		}

		val result = mutableListOf<SheetInstance>()
		result.addAll(unscheduledInstances)
		result.addAll(scheduledInstances)
		return result
	} else {
		// Other sort keys wrap each item once, without occurrence, in input order.
		forEach { tempList.add(SheetInstance(it)) }
		return tempList
	}
}

private fun isExcludedOccurrence(occurrence: Occurrence, excludeLast: Int, dateRange: Pair<Date, Date>?): Boolean {
	// check half hour
	val cutoffTime = occurrence.cutoffTime
	// The occurrence is kept when there is no date range, no cutoff, or a cutoff of "00:00".
	return if (dateRange == null || cutoffTime == null || cutoffTime == "00:00") {
		false
	} else {
		val selectedEndDate = dateRange.second
		if (!isSameDate(selectedEndDate, occurrence.dateStart)) {
			false
		} else {
			// Removing the colon turns a cutoff like "00:25" into 25, which is excluded when
			// lastHalfHour is 30; "01:10" becomes 110 and is kept. Non-digit characters make toInt
			// throw NumberFormatException.
			val threshold = cutoffTime.replace(":", "").toInt()
			threshold <= excludeLast
		}
	}
}

private fun isSameDate(d1: Date, d2: Date): Boolean {
	val c1 = d1.toCalendar()
	val c2 = d2.toCalendar()
	return c1.isSameCalendarDay(c2)
}

/**
 * Both day of year and year must match, so the same date in different years does not count.
 */
private fun Calendar.isSameCalendarDay(other: Calendar) =
	get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR) && get(Calendar.YEAR) == other.get(Calendar.YEAR)
