/*
 * Runs Robolectric tests of the account screen against a local BackendServer, driving it by typing
 * into fields and clicking buttons, then checking field errors, alert dialogs, the server's
 * recorded state and the user stored on the device. setUp starts the server, launches AppActivity,
 * opens the login sheet and waits for UserFragment's view. Each action goes through the small
 * helpers, and each click is followed by a TestApp.idleUntil call. Codes the app must type (login
 * and reset codes) are read back from the server, because the server generates them at random.
 */
package user

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.features.login.ValidationCodeFragment
import app.navigation.SheetNavigator
import app.password.ChangePasswordFragment
import app.password.RecoverFragment
import backend.BackendServer
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import models.Invoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog
import android.widget.Button
import androidx.core.view.ViewCompat
import testing.TestApp

/** Issue 12: the account screen and its pages, opened as the drawer opens them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class UserFragmentTest {
    private lateinit var server: BackendServer
    private lateinit var activity: AppActivity

    @Before
    fun setUp() {
        server = TestApp.startBackend()
        activity = TestApp.launch()
        SheetNavigator.showLogin(activity)
        // Every test starts from this state, because find() looks views up in the activity and
        // finds none until the fragment's view exists.
        TestApp.idleUntil { userFragment()?.view != null }
    }

    @After
    fun tearDown() = TestApp.settle()

    /**
     * The safe cast gives null when the container holds another fragment or none, which the waits
     * here and at the end of the e-mail login test rely on.
     */
    private fun userFragment() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? UserFragment

    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    private fun type(id: Int, text: String) = find<EditText>(id).setText(text)

    private fun click(id: Int) {
        find<View>(id).performClick()
        // The condition already holds, so this returns at idleUntil's first check rather than
        // waiting for any particular state.
        TestApp.idleUntil { true }
    }

    /**
     * Collects the message text of every AlertDialog shown so far in the test, with null for a
     * dialog without one. Earlier dialogs stay in the list, so a message can match a dialog that
     * was already shown.
     */
    private fun messages() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().map { shadowOf(it).message?.toString() }

    private fun awaitMessage(res: Int) = try {
        TestApp.idleUntil { activity.getString(res) in messages() }
    } catch (e: AssertionError) {
        // The new error lists the dialog messages seen and the paths the server received, so a
        // failed wait shows what the app did instead.
        throw AssertionError("no '${activity.getString(res)}' in ${messages()}; requests ${server.requests.map { it.path }}")
    }

    /**
     * Gives null when the user DAO holds no row. The tests use that null to tell "logged out".
     */
    private fun storedUser(): Invoice? = activity.dao.userDao().query().findFirst()

    private fun drawerText(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun job1_logInWithIdentifier() {
        // Issue 21: the links in the app's colour, the buttons without the theme's tint; no e-mail form on the identifier page.
        assertEquals(activity.getPrimaryColor(), find<Button>(R.id.buttonLoginWithId).currentTextColor)
        assertNull(ViewCompat.getBackgroundTintList(find(R.id.buttonLogin)))
        click(R.id.buttonLoginWithId)
        // After switching to identifier login, the e-mail form must be hidden.
        assertEquals(View.GONE, find<View>(R.id.userFormLayout).visibility)
        click(R.id.buttonSubmit)
        // An empty identifier is rejected in the app, with the error shown on the EDT_PSWD field,
        // which here holds the identifier.
        assertEquals(activity.getString(R.string.user_connect_bad_id), find<EditText>(R.id.EDT_PSWD).error)

        // The server's login_with_id finds no user whose identifier or id matches, so it answers
        // id_unknown, shown as a dialog.
        type(R.id.EDT_PSWD, "X999")
        click(R.id.buttonSubmit)
        awaitMessage(R.string.user_connect_error_id_unknown)

        type(R.id.EDT_PSWD, "M100")
        click(R.id.buttonSubmit)
        TestApp.idleUntil { userFragment()!!.childFragmentManager.findFragmentById(R.id.userPageContainer) is ValidationCodeFragment }
        // The code is generated at random by the server and stored under the lower-cased
        // identifier, so the test reads back the code actually issued.
        type(R.id.EDT_CODE, server.loginCode("M100")!!)
        click(R.id.BUTTON_VALIDATE_CODE)
        TestApp.idleUntil { drawerText(R.id.textViewUserName) == "Alice Martin" }
        assertEquals("alice@example.com", drawerText(R.id.textViewUserEmail))
        assertTrue(storedUser()!!.isLoggedIn)
    }

    @Test
    fun job2_passwordRecovery() {
        click(R.id.buttonForgotPassword)
        TestApp.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.userPageContainer) is RecoverFragment }
        type(R.id.emailInput, "alice@")
        click(R.id.buttonSubmit)
        assertEquals(activity.getString(R.string.invalid_email), find<EditText>(R.id.emailInput).error)
        // The malformed address is caught in the app, so no user/recover request may reach the
        // server.
        assertTrue(server.requests.none { it.path.endsWith("user/recover") })

        type(R.id.emailInput, "alice@example.com")
        click(R.id.buttonSubmit)
        TestApp.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.userPageContainer) is ChangePasswordFragment }
        // The server keeps a reset code only after user/recover found the account, so a non-null
        // code proves that the request was made for a known address.
        assertNotNull(server.resetCode("alice@example.com"))
    }

    @Test
    fun job3_passwordReset() {
        click(R.id.buttonForgotPassword)
        click(R.id.buttonHaveCode)
        TestApp.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.userPageContainer) is ChangePasswordFragment }
        type(R.id.emailInput, "alice@example.com")
        // A five-digit code fails the app's four-digit rule, and the mismatched confirmation fails
        // too. The first submit checks that both errors appear together.
        type(R.id.codeInput, "12345")
        type(R.id.newPasswordInput, "abcdef")
        type(R.id.confirmPasswordInput, "abcdeg")
        click(R.id.buttonSubmit)
        assertNull(find<EditText>(R.id.emailInput).error)
        assertEquals(activity.getString(R.string.invalid_code_4_number), find<EditText>(R.id.codeInput).error)
        // Focus is expected on the code field, the first field with an error.
        assertTrue(find<EditText>(R.id.codeInput).isFocused)
        assertEquals(activity.getString(R.string.password_not_identical), find<EditText>(R.id.confirmPasswordInput).error)

        // With no reset code held for this address that equals "0000", user/change_password
        // answers bad_code and leaves the password unchanged, which the assertion after the dialog
        // checks.
        type(R.id.codeInput, "0000")
        type(R.id.confirmPasswordInput, "abcdef")
        click(R.id.buttonSubmit)
        awaitMessage(R.string.invalid_reset_code)
        assertEquals("secret1", server.user("alice@example.com")!!["password"])
    }

    @Test
    fun job3_passwordResetWithTheRightCode() {
        click(R.id.buttonForgotPassword)
        type(R.id.emailInput, "bob@example.com")
        click(R.id.buttonSubmit)
        TestApp.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.userPageContainer) is ChangePasswordFragment }
        type(R.id.emailInput, "bob@example.com")
        // The code is the one user/recover issued for this address. change_password removes it
        // once it is used.
        type(R.id.codeInput, server.resetCode("bob@example.com")!!)
        type(R.id.newPasswordInput, "newpass")
        type(R.id.confirmPasswordInput, "newpass")
        click(R.id.buttonSubmit)
        // The wait is on the server's copy, so it confirms that the new password was actually sent
        // and accepted.
        TestApp.idleUntil { server.user("bob@example.com")!!["password"] == "newpass" }
        awaitMessage(R.string.password_changed)
    }

    @Test
    fun job4_validationCode() {
        assertNull(storedUser()?.email)
        click(R.id.buttonLoginWithId)
        type(R.id.EDT_PSWD, "M200")
        click(R.id.buttonSubmit)
        TestApp.idleUntil { server.loginCode("M200") != null && activity.findViewById<View>(R.id.EDT_CODE) != null }
        val code = server.loginCode("M200")!!
        // Picks a code guaranteed to differ from the issued one: "0000", unless that is the real
        // code, in which case "1111".
        type(R.id.EDT_CODE, if (code == "0000") "1111" else "0000")
        click(R.id.BUTTON_VALIDATE_CODE)
        // The expected text is a literal, not a string resource, so it must match the app's
        // wording exactly.
        assertEquals("Code de validation invalide", find<EditText>(R.id.EDT_CODE).error)
        assertNull(storedUser()?.email)

        type(R.id.EDT_CODE, code)
        click(R.id.BUTTON_VALIDATE_CODE)
        TestApp.idleUntil { storedUser()?.email == "bob@example.com" }
        // After a valid code, the code field leaves the view hierarchy.
        assertNull(activity.findViewById<View>(R.id.EDT_CODE))
    }

    @Test
    fun job5_emailLoginAndRegistration() {
        type(R.id.userEmailInput, "alice@example.com")
        type(R.id.userPasswordInput, "wrong1")
        click(R.id.buttonLogin)
        // Alice exists but the password differs, so user/login answers bad_password and nothing is
        // stored.
        awaitMessage(R.string.incorrect_password)
        assertNull(storedUser())

        click(R.id.buttonRegister)
        // The server's register matches e-mails case-insensitively, so the still-typed Alice
        // address is rejected as already registered.
        awaitMessage(R.string.email_already_exists)

        type(R.id.userEmailInput, "carla@example.com")
        type(R.id.userPasswordInput, "carla1")
        type(R.id.userFirstNameInput, "Carla")
        type(R.id.userLastNameInput, "Dubois")
        click(R.id.buttonRegister)
        TestApp.idleUntil { storedUser()?.email == "carla@example.com" }
        // The server reads first and last names from the firstname and lastname parameters. This
        // checks that the app sent them.
        assertEquals("Carla", server.user("carla@example.com")!!["firstName"])

        // Deleting the stored user inside a Realm transaction logs out on the device only. The
        // login sheet is then reopened, as in setUp.
        activity.dao.realm.executeTransaction { activity.dao.userDao().deleteAll() }
        SheetNavigator.showLogin(activity)
        TestApp.idleUntil { userFragment()?.view != null }
        type(R.id.userEmailInput, "alice@example.com")
        type(R.id.userPasswordInput, "secret1")
        click(R.id.buttonLogin)
        TestApp.idleUntil { storedUser()?.email == "alice@example.com" }
        // A successful e-mail login must also close the account screen, leaving no UserFragment in
        // the container.
        TestApp.idleUntil { userFragment() == null }
    }
}
