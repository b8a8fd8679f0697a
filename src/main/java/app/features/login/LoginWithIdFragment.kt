/*
 * Lets the user log in with an identifier, as a child of UserFragment. onCreate casts the host
 * activity and parent fragment, which fails if either has another type, and reads the primary
 * colour. onViewCreated styles the submit button and fills the parent's header texts. onClick
 * hands a non-empty identifier to the parent's login or marks the field in error.
 */
package app.features.login

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.commerce.helpers.ViewStyler
import user.UserFragment
import app.model.AppEnvironment
import utils.Dimens
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R

class LoginWithIdFragment : Fragment(), View.OnClickListener {
    lateinit var appActivity: AppActivity
    lateinit var userFragment: UserFragment
    private var buttonColor = 0

    companion object {
        private const val TAG = "LoginWithIdFragment"

        fun getTag(): String = TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appActivity = activity as AppActivity
        userFragment = parentFragment as UserFragment
        // The colour is read once, at creation.
        buttonColor = appActivity.getPrimaryColor()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_login_with_identifier, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val isTablet = appActivity.resources.getBoolean(R.bool.isTablet)

        // The button gets a ripple background in the primary colour with 5 dp corner radii, and
        // this fragment handles its clicks.
        requireView().findViewById<Button>(R.id.buttonSubmit).let { view ->
            ViewStyler.applyRippleBackground(
                view,
                buttonColor,
                false,
                ViewStyler.buildCornerRadii(true, true, Dimens.dpToPx(appActivity, 5f)),
                Dimens.dpToPx(appActivity, 1f).toInt()
            )
            view.setOnClickListener(this)
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).let { view ->
            ViewStyler.applyRippleBackground(
                view,
                buttonColor,
                false,
                ViewStyler.buildCornerRadii(true, true, Dimens.dpToPx(appActivity, 5f)),
                Dimens.dpToPx(appActivity, 1f).toInt()
            )
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).text = appActivity.getString(R.string.log_in)

        // Login states are only shown when the stored user mode matches the environment's
        val mode = appActivity.getAppPreferences().userMode
        // displayLogin is true only when the stored userMode equals AppEnvironment.DEFAULT's. It
        // is passed as the first three header flags.
        val displayLogin = mode == AppEnvironment.DEFAULT.userMode
        userFragment.setupHeader(displayLogin, displayLogin, displayLogin, false, false)

        // Tablets keep their toolbar title as it is.
        if (!isTablet) appActivity.findViewById<TextView>(R.id.toolbarTitle).text = appActivity.getString(R.string.connection)
        // requireView throws if the parent's view does not exist yet.
        userFragment.requireView().findViewById<TextView>(R.id.headerTitle).text =
            appActivity.getString(R.string.log_in_title) + " !"

        userFragment.requireView().findViewById<TextView>(R.id.headerBody).text =
            appActivity.getString(R.string.log_in_with_identifier_body)
    }

    override fun onClick(view: View?) {

        // The field is read at each click. A blank but non-empty string counts as given and is
        // passed on.
        val identifier = requireView().findViewById<EditText>(R.id.EDT_PSWD).text.toString()
        if (!TextUtils.isEmpty(identifier)) {
            (parentFragment as UserFragment).login(identifier)
        } else {
            // An empty identifier shows an error on the field and focuses it, with no login
            // attempt.
            requireView().findViewById<EditText>(R.id.EDT_PSWD).error =
                appActivity.getString(R.string.user_connect_bad_id)
            requireView().findViewById<EditText>(R.id.EDT_PSWD).requestFocus()
        }
    }
}
