/*
 * Runs the second step of a password reset: the user enters an email, a four-character code and a
 * new password twice, and a valid set is passed to the hosting UserFragment's changePassword.
 * onCreate takes the host AppActivity, the target UserFragment and the primary colour, all of
 * which onViewCreated and onClick then rely on. onViewCreated styles the submit button, chains the
 * four fields so that a keyboard action on a valid field moves focus to the next one, and fills
 * the shared header and toolbar texts. Both the submit button and the last field's keyboard action
 * lead to onClick, which checks every field again before submitting.
 */
package app.password

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.commerce.helpers.ViewStyler
import utils.Dimens
import app.common.Validators
import app.model.AppEnvironment
import com.mirivia.app720.app.AppActivity
import user.UserFragment
import com.lesscouts.janu.R

class ChangePasswordFragment : Fragment(), View.OnClickListener {

    /**
     * Read once in onCreate, which the fragment lifecycle always runs before onViewCreated uses it
     * to tint the submit button.
     */
    private var submitColor = 0
    lateinit var activity : AppActivity
    lateinit var userFragment : UserFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The casts need the host activity to be an AppActivity and a target fragment that is a
        // UserFragment; otherwise they throw and the fragment cannot be created.
        activity = getActivity() as AppActivity
        userFragment = targetFragment as UserFragment
        submitColor = activity.getPrimaryColor()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The false argument leaves attaching the inflated layout to the container to the fragment
        // manager.
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val button = requireView().findViewById<Button>(R.id.buttonSubmit)
        // Tints the button with the primary colour and rounds both ends with a 5 dp radius,
        // converted to pixels by Dimens.dpToPx for the screen density.
        ViewStyler.applyRippleBackground(
            button,
            submitColor,
            false,
            ViewStyler.buildCornerRadii(
                startRounded = true,
                endRounded = true,
                radius = Dimens.dpToPx(activity, 5f)
            ),
            Dimens.dpToPx(activity, 1f).toInt()
        )
        button.setOnClickListener(this)

        val emailField = requireView().findViewById<EditText>(R.id.emailInput)
        // Since && binds tighter than ||, the check runs for Enter or the focus key from a
        // hardware key event, or for the keyboard's done or next action, whichever comes first.
        // Returning true consumes the action, so an invalid field keeps focus and shows its error;
        // returning false lets the normal handling go on.
        emailField.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            // Enter or focus key, or the keyboard's done / next action
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || event != null && event.keyCode == KeyEvent.KEYCODE_FOCUS || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                val text : String = v!!.text.toString()
                if (Validators.isValidEmail(text)) {

                    val codeFieldView = requireView().findViewById<EditText>(R.id.codeInput)
                    codeFieldView.requestFocus()
                } else {
                    v.error = activity.getString(R.string.invalid_email)
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        val pinField = requireView().findViewById<EditText>(R.id.codeInput)
        pinField.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                val text : String = v!!.text.toString()
                // Only the length is compared, so any four characters pass; for example "123" gets
                // the error and keeps focus.
                if (text.length == 4) {

                    val newPasswordFieldView = requireView().findViewById<EditText>(R.id.newPasswordInput)!!
                    newPasswordFieldView.requestFocus()
                } else {
                    v.error = activity.getString(R.string.invalid_code_4_number)
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        button.setText(activity.getString(R.string.confirm))

        val newPasswordField = requireView().findViewById<EditText>(R.id.newPasswordInput)
        newPasswordField.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                val text = v!!.text
                // For a valid password, focus moves to the confirmation field; otherwise the
                // minimum-length error is shown and the action is consumed.
                if (Validators.isValidPassword(
                        text
                    )
                ) {
                    val confirmPasswordFieldView = requireView().findViewById<EditText>(R.id.confirmPasswordInput)
                    confirmPasswordFieldView.requestFocus()
                } else {
                    v.error = activity.getString(R.string.invalid_minimum_6_characters)
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        val confirmPasswordField = requireView().findViewById<EditText>(R.id.confirmPasswordInput)
        // The confirmation field's keyboard action ends the form, so on success it submits instead
        // of moving focus.
        confirmPasswordField.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                val confirmation = v!!.text
                val isValidPass = Validators.isValidPassword(
                    confirmation
                )
                // Both values are read from the views by id, so the confirmation is compared as
                // plain strings, for example "secret1" against "secret2" fails.
                val newPassword =
                    (requireView().findViewById(R.id.newPasswordInput) as EditText).text.toString()
                val confirmPassword =
                    (requireView().findViewById(R.id.confirmPasswordInput) as EditText).text.toString()
                val arePasswordsIdentical = newPassword == confirmPassword
                // A short confirmation reports the length error before any mismatch, so "abc"
                // against "abcdef" shows only the minimum-length message.
                if (isValidPass && arePasswordsIdentical) {
                    val submitButton = requireView().findViewById<Button>(R.id.buttonSubmit)
                    // onClick validates all four fields again, so an earlier field left invalid
                    // still blocks the submission here.
                    onClick(submitButton)
                } else if (!isValidPass) {
                    v.error = activity.getString(R.string.invalid_minimum_6_characters)
                    return@setOnEditorActionListener true
                } else {
                    v.error = activity.getString(R.string.password_not_identical)
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        // The last flag is true only when the saved layout type equals the default environment's
        // layout type.
        userFragment.setupHeader(true, true, false, false,
            activity.getAppPreferences().layoutType == AppEnvironment.DEFAULT.layoutType)
        // The toolbar title is set only when the isTablet resource is false.
        if(activity.getResources().getBoolean(R.bool.isTablet) == false){
            val titleView = activity.getCachedView(R.id.toolbarTitle) as TextView
            titleView.text = activity.getString(R.string.reset)
        }

        // The header views come from UserFragment's cache and must be TextViews, or the cast
        // throws.
        val titleTextView = userFragment.getCachedView(R.id.headerTitle) as TextView
        titleTextView.text = activity.getString(R.string.reset_title)

        val bodyView = userFragment.getCachedView(R.id.headerBody) as TextView
        bodyView.text = activity.getString(R.string.reset_body)
    }

    /**
     * Reads all four fields, checks each one, and either submits through
     * userFragment.changePassword or marks every failing field. The confirmation is sent only as a
     * check; just the new password goes to changePassword.
     */
    override fun onClick(v: View?) {
        val emailField = requireView().findViewById<EditText>(R.id.emailInput)
        val newPasswordField = requireView().findViewById<EditText>(R.id.newPasswordInput)
        val confirmPasswordField = requireView().findViewById<EditText>(R.id.confirmPasswordInput)
        val codeField = requireView().findViewById<EditText>(R.id.codeInput)
        val email = emailField.text.toString()
        val newPassword = newPasswordField.text.toString()
        val confirmPassword = confirmPasswordField.text.toString()
        val code = codeField.text.toString()

        val isEmailValid = Validators.isValidEmail(email)
        val isSecurityCodeValid = code.length == 4
        val isNewPasswordValid = Validators.isValidPassword(newPassword)
        val isConfirmPasswordValid =
            Validators.isValidPassword(confirmPassword)

        val areNewPasswordsSame = newPassword == confirmPassword

        // Submission needs every check to pass, including the confirmation being identical to the
        // new password.
        if (isEmailValid && isSecurityCodeValid && isNewPasswordValid && isConfirmPasswordValid && areNewPasswordsSame) {
            userFragment.changePassword(
                email,
                code,
                newPassword)
        } else {
            // Tracks whether focus has already moved, so that focus lands on the first invalid
            // field in the order email, code, new password, confirmation while every failing field
            // still gets its error. For example, with a valid email, code "12", new password "abc"
            // and confirmation "abcdef", the code field gets focus, the new password gets the
            // length error and the confirmation gets the mismatch error.
            var requestedFocus = false
            if (!isEmailValid) {
                emailField.error = activity.getString(R.string.invalid_email)
                emailField.requestFocus()
                requestedFocus = true
            }
            if (!isSecurityCodeValid) {
                codeField.error = activity.getString(R.string.invalid_code_4_number)
                if (!requestedFocus) {
                    codeField.requestFocus()
                    requestedFocus = true
                }
            }
            if (!isNewPasswordValid) {
                newPasswordField.error = activity.getString(R.string.invalid_minimum_6_characters)
                if (!requestedFocus) {
                    newPasswordField.requestFocus()
                    requestedFocus = true
                }
            }
            // The mismatch error is shown only when the confirmation itself is long enough, so one
            // field never receives both messages.
            if (!isConfirmPasswordValid) {
                confirmPasswordField.error = activity.getString(R.string.invalid_minimum_6_characters)
                if (!requestedFocus) {
                    confirmPasswordField.requestFocus()
                    requestedFocus = true
                }
            } else if (!areNewPasswordsSame) {
                confirmPasswordField.error = activity.getString(R.string.password_not_identical)
                if (!requestedFocus) {
                    confirmPasswordField.requestFocus()
                    requestedFocus = true
                }
            }
        }
    }

    companion object {
        private const val TAG = "ChangePasswordFragment"
        /**
         * Returns the fixed TAG string.
         */
        fun getTag(): String {
            return TAG
        }
    }
}
