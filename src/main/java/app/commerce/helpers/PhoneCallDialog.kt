/*
 * Asks the user to confirm before calling a number. Only the positive button calls
 * Dimens.callPhone, while cancelling or dismissing the dialog does nothing.
 */
package app.commerce.helpers

import androidx.appcompat.app.AppCompatActivity
import utils.Dimens
import com.afollestad.materialdialogs.MaterialDialog
import com.lesscouts.janu.R

object PhoneCallDialog {
    fun showCallConfirmation(activity: AppCompatActivity, phoneNumber: String) {
        MaterialDialog.Builder(activity)
            .title(phoneNumber)
            .content(R.string.dialog_phone_call)
            .positiveText(android.R.string.yes)
            .onPositive { _, _ ->
                Dimens.callPhone(activity, phoneNumber)
            }
            .negativeText(android.R.string.cancel)
            .cancelable(true)
            .show()
    }
}
