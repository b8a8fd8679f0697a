/*
 * Runs the account flows in a fragment whose container, userPageContainer, also hosts other pages.
 * Identifier login pages go through the child fragment manager, and password pages through the
 * parent manager with this fragment as their target. The public methods login, confirmValidation,
 * recoverPassword and changePassword run the matching backend calls. Every call goes through send,
 * which shows a progress dialog and passes an "ok" response on. Successful logins and
 * registrations end in storeUser, which replaces the stored user in Realm and pops the activity's
 * back stack. State shared across calls is the view cache and the user waiting for code
 * confirmation.
 */
package user

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.commerce.helpers.ViewStyler
import app.common.Validators
import app.dao.AppDao
import app.features.login.LoginWithIdFragment
import app.features.login.ValidationCodeFragment
import app.model.AppEnvironment
import app.model.Group
import app.password.ChangePasswordFragment
import app.password.RecoverFragment
import app.remote.api.App360Client
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.result.Result
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.lifecycles.UserApp360Lifecycle
import models.Invoice
import org.json.JSONObject
import utils.ActivityUtils
import utils.Dimens

/**
 * The account screen: a header (title, body) over the current page. Its own page is the e-mail
 * form (log in, create an account); the identifier login pages are its children, the password
 * pages are shown over it with it as their target. It runs the account calls against the backend.
 */
class UserFragment : Fragment() {

    /**
     * Set in onCreate, so it cannot be used earlier. The host must be an AppActivity.
     */
    lateinit var appActivity: AppActivity
    /**
     * Holds views of the current view hierarchy only. It is cleared in onDestroyView so that a
     * rebuilt view never gets stale views.
     */
    private val viewCache = SparseArray<View>()
    /** The user sent with the validation code, stored once the code is confirmed. */
    private var pendingUser: JSONObject? = null
    /** Back from a page shows the e-mail page again. */
    private val pagesListener = FragmentManager.OnBackStackChangedListener {
        // Fires on back stack changes in either manager. The email page returns only when neither
        // manager has a page in the container and the view still exists.
        if (view != null && parentFragmentManager.findFragmentById(R.id.userPageContainer) == null &&
            childFragmentManager.findFragmentById(R.id.userPageContainer) == null) showEmailPage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appActivity = activity as AppActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_user, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
        // Removing both listeners stops them from running against a destroyed view. It also stops
        // the next onViewCreated from adding them a second time.
        parentFragmentManager.removeOnBackStackChangedListener(pagesListener)
        childFragmentManager.removeOnBackStackChangedListener(pagesListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val color = appActivity.getPrimaryColor()
        for (id in listOf(R.id.buttonLogin, R.id.buttonRegister)) {
            // The login and register buttons share the primary-colour ripple style with 5 dp
            // corners and a 1 dp stroke value. The boolean argument is true only for register.
            ViewStyler.applyRippleBackground(
                view.findViewById<Button>(id), color, id == R.id.buttonRegister,
                ViewStyler.buildCornerRadii(true, true, Dimens.dpToPx(appActivity, 5f)),
                Dimens.dpToPx(appActivity, 1f).toInt()
            )
        }
        for (id in listOf(R.id.buttonRegister, R.id.buttonForgotPassword, R.id.buttonLoginWithId, R.id.buttonHaveCode)) {
            view.findViewById<Button>(id).setTextColor(color)
        }
        view.findViewById<Button>(R.id.buttonLogin).setOnClickListener { onLoginClick() }
        view.findViewById<Button>(R.id.buttonRegister).setOnClickListener { onRegisterClick() }
        view.findViewById<Button>(R.id.buttonForgotPassword).setOnClickListener { showPasswordPage(RecoverFragment()) }
        view.findViewById<Button>(R.id.buttonHaveCode).setOnClickListener { showPasswordPage(ChangePasswordFragment()) }
        view.findViewById<Button>(R.id.buttonLoginWithId).setOnClickListener {
            // Identifier login goes on the child back stack, so back removes it and the listener
            // brings the email page back.
            childFragmentManager.beginTransaction()
                .replace(R.id.userPageContainer, LoginWithIdFragment(), LoginWithIdFragment.getTag())
                .addToBackStack(LoginWithIdFragment.getTag())
                .commit()
        }
        parentFragmentManager.addOnBackStackChangedListener(pagesListener)
        childFragmentManager.addOnBackStackChangedListener(pagesListener)
        // The email page is the starting page.
        showEmailPage()
    }

    private fun showEmailPage() {
        // Shows the title, body and email form, hides the code link, and shows the app name only
        // with the default layout type.
        setupHeader(true, true, true, false, appActivity.getAppPreferences().layoutType == AppEnvironment.DEFAULT.layoutType)
        // The toolbar title is set on phones only. The safe call skips it when the activity has no
        // such view.
        if (!resources.getBoolean(R.bool.isTablet)) appActivity.findViewById<TextView>(R.id.toolbarTitle)?.text = getString(R.string.connection)
        (getCachedView(R.id.headerTitle) as TextView).text = getString(R.string.log_in_title)
        (getCachedView(R.id.headerBody) as TextView).text = getString(R.string.user_email_body)
    }

    private fun showPasswordPage(page: Fragment) {
        // The page can reach this fragment through its target. The call is deprecated in AndroidX.
        @Suppress("DEPRECATION")
        page.setTargetFragment(this, 0)
        // The entry is named after the page's class. Popping it fires the listener, which restores
        // the email page.
        parentFragmentManager.beginTransaction()
            .replace(R.id.userPageContainer, page, page.javaClass.simpleName)
            .addToBackStack(page.javaClass.simpleName)
            .commit()
    }

    /**
     * Shows or hides the header's title and body, the e-mail form, the "I have a code" link and
     * the app name (shown with the default layout).
     */
    fun setupHeader(showTitle: Boolean, showBody: Boolean, showEmailForm: Boolean, showCodeLink: Boolean, showAppName: Boolean) {
        getCachedView(R.id.headerTitle)?.visibility = if (showTitle) View.VISIBLE else View.GONE
        getCachedView(R.id.headerBody)?.visibility = if (showBody) View.VISIBLE else View.GONE
        // The e-mail form belongs to the e-mail page alone, not to the pages shown in its container.
        val emailPage = childFragmentManager.findFragmentById(R.id.userPageContainer) == null
        // The form stays hidden whenever a child page fills the container, even if showEmailForm
        // is true.
        getCachedView(R.id.userFormLayout)?.visibility = if (showEmailForm && emailPage) View.VISIBLE else View.GONE
        getCachedView(R.id.buttonHaveCode)?.visibility = if (showCodeLink) View.VISIBLE else View.GONE
        getCachedView(R.id.headerAppName)?.visibility = if (showAppName) View.VISIBLE else View.GONE
    }

    /**
     * Looks each id up once and caches it. Null is returned before the view exists or for an id it
     * lacks, and misses are not cached, so they are tried again.
     */
    fun getCachedView(id: Int): View? {
        viewCache[id]?.let { return it }
        val view = view?.findViewById<View>(id) ?: return null
        viewCache.put(id, view)
        return view
    }

    private fun appId() = appActivity.getAppPreferences().appId.toString()

    private fun language() = appActivity.myPreferenceManager.getLanguage(appActivity.getAppPreferences().appId)

    private fun field(id: Int) = requireView().findViewById<EditText>(id)

    private fun onLoginClick() {
        // The email is trimmed but the password is not, so spaces in a password are kept.
        val email = field(R.id.userEmailInput).text.toString().trim()
        val password = field(R.id.userPasswordInput).text.toString()
        if (checkEmailForm(email, password)) {
            send(App360Client.login(email, password, appId())) { storeUser(it.getJSONObject("user")) }
        }
    }

    private fun onRegisterClick() {
        val email = field(R.id.userEmailInput).text.toString().trim()
        val password = field(R.id.userPasswordInput).text.toString()
        if (checkEmailForm(email, password)) {
            // Registration is sent only after the availability check answers "ok", and each
            // request shows its own progress dialog.
            send(App360Client.checkEmailAvailability(email)) {
                send(App360Client.register(email, password,
                    field(R.id.userFirstNameInput).text.toString().trim(),
                    field(R.id.userLastNameInput).text.toString().trim(),
                    appId(), language())) { storeUser(it.getJSONObject("user")) }
            }
        }
    }

    /**
     * The email is checked first. Only the first invalid field gets an error and focus, and false
     * blocks the request.
     */
    private fun checkEmailForm(email: String, password: String): Boolean {
        if (!Validators.isValidEmail(email)) {
            field(R.id.userEmailInput).apply { error = getString(R.string.invalid_email); requestFocus() }
            return false
        }
        if (!Validators.isValidPassword(password)) {
            field(R.id.userPasswordInput).apply { error = getString(R.string.invalid_minimum_6_characters); requestFocus() }
            return false
        }
        return true
    }

    /** Logs in with a member identifier: the backend answers with a code to confirm. */
    fun login(identifier: String) {
        // The user from the response waits in pendingUser until the code is confirmed. The code
        // and identifier go to the validation page, and the null back stack entry lets back return
        // here.
        send(App360Client.loginWithId(identifier, appId())) { response ->
            pendingUser = response.optJSONObject("user")
            childFragmentManager.beginTransaction()
                .replace(R.id.userPageContainer, ValidationCodeFragment.newInstance(response.getString("validation_code"), identifier))
                .addToBackStack(null)
                .commit()
        }
    }

    /** The typed code matched the one sent for this identifier. */
    fun confirmValidation(identifier: String) {
        // A missing user in the login response leaves nothing to store. Clearing afterwards makes
        // a second confirmation do nothing.
        pendingUser?.let { storeUser(it) }
        pendingUser = null
    }

    fun recoverPassword(email: String) {
        send(App360Client.recoverPassword(email, language(), appId())) {
            // Pops the recovery page, shows the sent notice, then opens the change-password page
            // so the mailed code can be entered.
            parentFragmentManager.popBackStack()
            MaterialDialog.Builder(appActivity)
                .content(R.string.password_recovery_sent)
                .positiveText(android.R.string.ok)
                .show()
            showPasswordPage(ChangePasswordFragment())
        }
    }

    fun changePassword(email: String, code: String, newPassword: String) {
        send(App360Client.changePassword(email, newPassword, code, appId())) {
            // Pops the change-password page before confirming the change.
            parentFragmentManager.popBackStack()
            MaterialDialog.Builder(appActivity)
                .content(R.string.password_changed)
                .positiveText(android.R.string.ok)
                .show()
        }
    }

    /**
     * Sends the request behind a progress dialog; an "ok" status runs onOk with the response,
     * another status or a failed request shows its message.
     */
    private fun send(request: Request, onOk: (JSONObject) -> Unit) {
        // An indeterminate progress dialog stays up until the response or failure arrives.
        val progress = MaterialDialog.Builder(appActivity)
            .content(R.string.pleas_wait)
            .progress(true, 100)
            .show()
        // The dialog is dismissed before the isAdded check so it never stays open. Nothing more
        // runs if the fragment was detached meanwhile.
        request.responseString { _, _, result ->
            progress.dismiss()
            if (!isAdded) return@responseString
            when (result) {
                is Result.Success -> {
                    // The body must be JSON with a "response" object. Its "status" must equal "ok"
                    // exactly, and a missing status gives an empty string, which counts as an
                    // error.
                    val response = JSONObject(result.value).getJSONObject("response")
                    val status = response.optString("status")
                    if (status == "ok") onOk(response) else UserApp360Lifecycle.handleStatusError(status, appActivity)
                }
                is Result.Failure -> UserApp360Lifecycle.showFuelError(result.error as FuelError, appActivity)
            }
        }
    }

    /** Stores the logged-in user (the drawer header and the cart read it) and leaves the screen. */
    private fun storeUser(user: JSONObject) {
        // Deletion and insertion share one transaction, so at most one logged-in user is stored
        // and readers never see an empty gap.
        appActivity.dao.realm.executeTransaction { realm ->
            AppDao(realm).userDao().deleteAll()
            val tags = user.optJSONArray("tags")
            realm.copyToRealm(Invoice(
                id = user.getLong("id"),
                email = user.optString("email"),
                firstName = user.optString("firstName"),
                lastName = user.optString("lastName"),
                identifier = user.optString("identifier"),
                isLoggedIn = true
            ).apply {
                // A missing "tags" array gives zero iterations. Each tag becomes a Group holding
                // only its name.
                for (i in 0 until (tags?.length() ?: 0)) this.tags.add(Group(name = tags!!.getJSONObject(i).optString("name")))
            })
        }
        ActivityUtils.hideKeyboard(appActivity)
        // Leaves the account screen by popping the activity's back stack, and only when it has
        // entries.
        if (appActivity.supportFragmentManager.backStackEntryCount > 0) appActivity.supportFragmentManager.popBackStack()
    }
}
