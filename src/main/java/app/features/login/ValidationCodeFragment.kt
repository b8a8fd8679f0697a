/*
 * Shows the step where the user types a code and checks it against the code held in the arguments.
 * newInstance stores the expected code and identifier in arguments, and onSaveInstanceState writes
 * them back under the same keys, so onCreate can read either source. The fragment must be a child
 * of UserFragment. It rewrites that parent's header text, and on a match it passes the identifier
 * to the parent's confirmValidation.
 */
package app.features.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.commerce.helpers.ViewStyler
import user.UserFragment
import utils.Dimens
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R

class ValidationCodeFragment : Fragment() {
    lateinit var appActivity: AppActivity
    lateinit var validationCode: String
    lateinit var identifier: String
    lateinit var userFragment: UserFragment
    private var buttonColor = 0

    companion object {
        private const val ARG_VALIDATION_CODE = "validation_code"
        private const val ARG_IDENTIFIER = "identifier"

        /**
         * Exposes the bundle keys so other code can read or write the same entries this fragment
         * uses.
         */
        fun getValidationCodeKey(): String = ARG_VALIDATION_CODE

        fun getIdentifierKey(): String = ARG_IDENTIFIER

        fun newInstance(validationCode: String, identifier: String): ValidationCodeFragment {
            return ValidationCodeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_VALIDATION_CODE, validationCode)
                    putString(ARG_IDENTIFIER, identifier)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the hosting activity is not an AppActivity, which the later styling
        // and string lookups depend on.
        appActivity = activity as AppActivity
        // Saved state is preferred over the original arguments; both carry the same two keys, and
        // the !! calls throw if neither supplies them.
        val args = savedInstanceState ?: arguments
        validationCode = args!!.getString(ARG_VALIDATION_CODE)!!
        identifier = args.getString(ARG_IDENTIFIER)!!
        // Requires nesting under UserFragment; otherwise the cast fails at creation.
        userFragment = parentFragment as UserFragment
        // The colour is read once here and used in onViewCreated to style the validate button.
        buttonColor = appActivity.getPrimaryColor()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_validation_code, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_VALIDATION_CODE, validationCode)
        outState.putString(ARG_IDENTIFIER, identifier)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.BUTTON_VALIDATE_CODE).let {
            ViewStyler.applyRippleBackground(
                it,
                buttonColor,
                false,
                ViewStyler.buildCornerRadii(true, true, Dimens.dpToPx(appActivity, 5f)),
                Dimens.dpToPx(appActivity, 1f).toInt()
            )
            it.setOnClickListener { onValidateClick(it) }
        }

        // Writes into the parent's view, so UserFragment's view must already exist when this runs,
        // or requireView throws.
        userFragment.requireView().findViewById<TextView>(R.id.headerTitle).text =
            appActivity.getString(R.string.validation_code_title)

        userFragment.requireView().findViewById<TextView>(R.id.headerBody).text =
            appActivity.getString(R.string.validation_code_body)
    }

    private fun onValidateClick(view: View) {
        val codeEntered = requireView()
            .findViewById<EditText>(R.id.EDT_CODE)
            .text
            .toString()

        // The entered code must match the one received for this identifier
        if (codeEntered == validationCode) {
            // On a match, clears any error left by an earlier failed attempt before handing the
            // identifier to the parent.
            requireView().findViewById<EditText>(R.id.EDT_CODE).error = null
            userFragment.confirmValidation(identifier)
        } else {
            // The comparison is exact, so " 1234" with a leading space does not match "1234" and
            // lands here, showing the error and focusing the field.
            requireView()
                .findViewById<EditText>(R.id.EDT_CODE)
                .let {
                    it.error = "Code de validation invalide"
                    it.requestFocus()
                }
        }
    }
}
