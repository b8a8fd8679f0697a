/*
 * Builds an AlertDialog from the sheet and occurrence named in its arguments; both are looked up
 * through the activity's dao each time the dialog is created. Each button callback first performs
 * its favourite or calendar action and then reports it through sendResult. The report goes to the
 * target fragment set in newInstance, which receives it in onActivityResult under FavoriteResult's
 * request code. A missing sheet or occurrence gives a dialog with only a title.
 */
package app.sheets

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.commerce.helpers.CalendarHelper
import app.commerce.helpers.FavoriteButtons
import app.commerce.helpers.SheetTimeFormatter
import app.model.FavoriteType
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R

/**
 * The dialog of one occurrence of a sheet: its date and hours, with adding it to (or removing it
 * from) the favourites and adding it to the calendar. What was done goes back to the fragment
 * given to newInstance as a FavoriteResult.
 */
class OccurrenceDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity() as AppActivity
        // The sheet id must be present; a dialog built without newInstance throws here through the
        // non-null assertion.
        val sheetId = requireArguments().getString(ARG_SHEET_ID)!!
        val occurrenceId = requireArguments().getString(ARG_OCCURRENCE_ID)
        val sheet = activity.dao.sheetDao().findById(sheetId)
        val occurrence = sheet?.findOccurrence(occurrenceId)
        val builder = AlertDialog.Builder(activity).setTitle(sheet?.title)
        // When either lookup fails, the dialog still opens with the sheet's title, if any, and no
        // message or buttons.
        if (sheet == null || occurrence == null) return builder.create()
        val cutOffTime = activity.getAppPreferences().cutOffTime
        // The message is the date range, then a newline, then the time range, or the all-day text
        // when formatTimeRange returns null.
        builder.setMessage(
            SheetTimeFormatter.formatDateRange(cutOffTime, occurrence, activity.dateFormatMedium, activity.dateFormatLong) +
                    "\n" + (SheetTimeFormatter.formatTimeRange(occurrence) ?: getString(R.string.all_the_day))
        )
        // With favourites disabled there is no positive button; only the calendar and close
        // buttons remain.
        if (activity.getAppPreferences().isFavoriteEnabled) {
            val type = FavoriteType.SHEET.value
            // The favourite state is read once, when the dialog is built, and it decides both the
            // label and the action. For example, an occurrence that is already a favourite shows
            // the remove label, performs ACTION_REMOVE and sends REMOVE_FROM_FAVORITES.
            val isFavorite = activity.dao.favoriteDao().queryFavorite(
                activity.dao.userDao().currentUserId(), type, sheetId, occurrence.id
            ).findFirst() != null
            builder.setPositiveButton(
                if (isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites
            ) { _, _ ->
                FavoriteButtons.performFavoriteAction(
                    if (isFavorite) FavoriteButtons.FavoriteAction.ACTION_REMOVE else FavoriteButtons.FavoriteAction.ACTION_ADD,
                    activity.dao, activity.applicationContext, type, sheetId, occurrence.id
                )
                sendResult(if (isFavorite) FavoriteResult.Action.REMOVE_FROM_FAVORITES else FavoriteResult.Action.ADD_TO_FAVORITES)
            }
        }
        builder.setNeutralButton(R.string.add_to_calendar) { _, _ ->
            CalendarHelper.addToCalendar(activity, sheet.title, occurrence)
            sendResult(FavoriteResult.Action.ADD_TO_CALENDAR)
        }
        builder.setNegativeButton(R.string.close, null)
        return builder.create()
    }

    private fun sendResult(action: FavoriteResult.Action) {
        // With no target fragment, the action has still been performed; only the result report is
        // dropped.
        targetFragment?.onActivityResult(
            FavoriteResult.requestCode,
            Activity.RESULT_OK,
            Intent().putExtra(FavoriteResult.extraKey, action)
        )
    }

    companion object {
        private const val ARG_SHEET_ID = "sheetId"
        private const val ARG_OCCURRENCE_ID = "occurrenceId"

        fun tag(): String = "OccurrenceDialogFragment"

        fun newInstance(fragment: Fragment, sheetId: String, occurrenceId: String): OccurrenceDialogFragment =
            OccurrenceDialogFragment().also { dialog ->
                dialog.arguments = Bundle().also { bundle ->
                    bundle.putString(ARG_SHEET_ID, sheetId)
                    bundle.putString(ARG_OCCURRENCE_ID, occurrenceId)
                }
                // The target fragment is kept with the dialog, and sendResult calls it directly
                // rather than going through the activity.
                dialog.setTargetFragment(fragment, FavoriteResult.requestCode)
            }
    }
}
