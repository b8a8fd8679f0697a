/*
 * Runs the first step of password recovery: the user enters an email, and a valid address is
 * passed to the hosting UserFragment's recoverPassword. onCreate takes the host AppActivity, the
 * target UserFragment and the primary colour that onViewCreated and onClick use. onViewCreated
 * styles the submit button, adds a keyboard check on the email field and fills the shared header
 * and toolbar texts. Pressing the button leads to onClick, which validates the address once more
 * before handing it on.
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

class RecoverFragment : Fragment(), View.OnClickListener {

    lateinit var activity : AppActivity
    lateinit var userFragment : UserFragment
    private var submitColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        // The casts need an AppActivity host and a UserFragment as target fragment, or creation
        // throws.
        userFragment = targetFragment as UserFragment
        submitColor = activity.getPrimaryColor()

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_forgot_password_part1, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val button = requireView().findViewById<Button>(R.id.buttonSubmit)
        // Same rounded primary-colour ripple as the change-password screen: a 5 dp radius at both
        // ends, converted to pixels.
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

        val emailField = requireView().findViewById<EditText>(R.id.emailInput)!!
        // With a single field there is no next field to focus, so a valid address returns false
        // and leaves the action to the keyboard's normal handling. An invalid one shows the error
        // and consumes the action.
        emailField.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                val text : String = v!!.text.toString()
                if(!Validators.isValidEmail(text)){
                    v.error = activity.getString(R.string.invalid_email)
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        button.setText(activity.getString(R.string.send))

        // Differs from the change-password screen only in the fourth flag, which is true here.
        userFragment.setupHeader(true, true, false, true,
            activity.getAppPreferences().layoutType == AppEnvironment.DEFAULT.layoutType)
        if(activity.getResources().getBoolean(R.bool.isTablet) == false){
            val titleView = activity.getCachedView(R.id.toolbarTitle) as TextView
            titleView.text = activity.getString(R.string.password_recovery)
        }

        val titleTextView = userFragment.getCachedView(R.id.headerTitle) as TextView
        titleTextView.text = activity.getString(R.string.password_recovery_title)

        val bodyView = userFragment.getCachedView(R.id.headerBody) as TextView
        bodyView.text = activity.getString(R.string.password_recovery_body)
    }

    /**
     * Clears any earlier error before handing the address on, so a corrected field no longer shows
     * the old message; an invalid address gets the error and focus instead.
     */
    override fun onClick(v: View) {
        val emailView = requireView().findViewById<EditText>(R.id.emailInput)
        val email = emailView.text.toString()
        if (Validators.isValidEmail(email)) {
            emailView.error = null
            userFragment.recoverPassword(email)
        } else {
            emailView.error = activity.getString(R.string.invalid_email)
            emailView.requestFocus()
        }
    }

    companion object {
        private const val TAG = "RecoverFragment"
        fun getTag(): String {
            return TAG
        }
    }
}
