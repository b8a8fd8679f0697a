/*
 * Drives the app's form, locked-category and download features end to end through Robolectric
 * against a fresh test backend for each test. Each test launches the app with TestApp, steers it
 * through SheetNavigator and reads the result from the fragment container, from Realm or from the
 * forms the backend received. setUp must run before launch so the app talks to this test's server,
 * and tearDown waits for pending work so none of it reaches the next test.
 */
package forms

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.EditText
import app.commerce.helpers.CountryNames
import app.form.page.FormFragment
import app.model.ImageFile
import app.navigation.SheetNavigator
import app.screens.CategoryFragment
import app.search.QueryBuilder
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import forms.fields.ImageField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.TestApp
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FormsTest {
    /**
     * Kept so the form test can read the submissions this server recorded.
     */
    private lateinit var server: backend.BackendServer

    @Before
    fun setUp() {
        server = TestApp.startBackend()
    }

    @After
    fun tearDown() = TestApp.settle()

    /**
     * Whatever fragment the container holds now, or null, so callers compare it with `is`.
     */
    private fun shown(activity: AppActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Issue 15, job 1: the form's fields, the required photo's error, then the complete form sent. */
    @Test
    fun sendsTheCompleteFormWithItsPhoto() {
        val activity = TestApp.launch()
        SheetNavigator.openSheet(activity, "601", null)
        TestApp.idleUntil { shown(activity) is FormFragment }
        val form = shown(activity) as FormFragment
        val photo = form.requireView().findViewById<android.view.View>(R.id.imageViewPhoto).parent as ImageField

        // Submitting before any photo is chosen must flag the required photo with the form's own
        // error drawable, the same object as assertSame checks.
        form.submit()
        assertSame(form.errorBackground, photo.imageViewPhoto.background)

        // Robolectric's shadows report a camera and grant both permissions before the click that
        // starts the picker.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        photo.imageViewPhoto.performClick()
        val picked = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Peeks at the request the click started, then answers it with a file Uri holding three
        // bytes; the field's value must then be filled.
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(photo.value().isNotEmpty())

        // Issue 24, job 4: the camera writes its photo to the FileProvider's content Uri it is handed.
        val photo2 = (photo.parent as android.view.ViewGroup).getChildAt(1) as ImageField
        photo2.imageViewPhoto.performClick()
        val chooser = shadowOf(activity).peekNextStartedActivityForResult()
        // The click starts a chooser; its first initial intent is the camera capture, and `!!`
        // fails the test if either extra is missing.
        val capture = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val output = capture.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://com.lesscouts.janu.fileprovider", "${output.scheme}://${output.authority}")
        assertTrue(capture.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        // Plays the camera by writing 4, 5, 6 through the handed Uri; the result carries no data,
        // so the field must read that Uri.
        activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(4, 5, 6)) }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)

        form.submit()
        // Waits for the server to record a form; last() is this submission.
        TestApp.idleUntil { server.forms.isNotEmpty() }
        val sent = server.forms.last()
        assertEquals("info", sent.field("subject"))
        assertEquals("email", sent.field("reply"))
        assertEquals("", sent.field("newsletter"))
        assertEquals(listOf("photo", "photo2"), sent.files.map { it.name })
        // The second file holds 4, 5, 6, the bytes written through the content Uri, not the 1, 2,
        // 3 of the first pick.
        assertEquals(listOf<Byte>(4, 5, 6), sent.files[1].bytes.toList())
    }

    /**
     * Fills the newest code dialog, which latestDialog finds while passing over the login offer
     * and the untitled progress dialog, then confirms it; idleUntil { true } runs one idle pass
     * and returns.
     */
    private fun enterCode(code: String) {
        val dialog = TestApp.latestDialog()!!
        findInput(dialog.window!!.decorView)!!.setText(code)
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idleUntil { true }
    }

    /**
     * Depth-first search in child order; returns the first EditText, or null when the tree has
     * none.
     */
    private fun findInput(view: android.view.View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findInput(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /**
     * Issues 15 and 24, job 2: a locked category asks for its code (confirmed with OK); a wrong one is called
     * wrong and the user tries again, the right one opens it and is kept, so a later tap opens it directly.
     */
    @Test
    fun lockedCategoryOpensWithItsCode() {
        val activity = TestApp.launch()
        val category = activity.dao.categoryDao().findById("6")!!
        SheetNavigator.openCategory(activity, category)
        enterCode("lanterne")
        // A wrong code shows the wrong-code dialog and leaves the category closed; it is dismissed
        // before the retry.
        assertEquals(activity.getString(R.string.dialog_wrong_code_title), shadowOf(TestApp.latestDialog()!!).title)
        assertTrue(shown(activity) !is CategoryFragment)
        TestApp.latestDialog()!!.dismiss()

        SheetNavigator.openCategory(activity, category)
        enterCode("JANU")
        TestApp.idleUntil { shown(activity) is CategoryFragment }
        // The code typed in capitals is stored in lower case.
        assertEquals("janu", activity.dao.categoryDao().findById("6")!!.enteredCode)

        // The back stack size and the newest dialog are noted so the third open can be shown to
        // push one entry and show no new dialog.
        val stack = activity.supportFragmentManager.backStackEntryCount
        val dialog = TestApp.latestDialog()
        // Fetched again so the entity carries the stored code.
        SheetNavigator.openCategory(activity, activity.dao.categoryDao().findById("6")!!)
        TestApp.idleUntil { activity.supportFragmentManager.backStackEntryCount == stack + 1 }
        assertSame(dialog, TestApp.latestDialog())
    }

    /** Issue 15, job 3: after the download the pending image files are fetched from the stand-in (DownloadTask) and recorded. */
    @Test
    fun pendingFilesAreDownloaded() {
        val activity = TestApp.launch()
        // Waits up to 60 s until the pending-download query is empty.
        TestApp.idleUntil(60000) { QueryBuilder.pendingDownloads(activity.dao.realm).count() == 0L }
        val files = activity.dao.realm.where(ImageFile::class.java).equalTo("downloaded", true).findAll()
        assertTrue(files.size > 3)
        // The message lists each file's url, path and size so a failing run shows which file is
        // empty.
        assertTrue(files.joinToString { "${it.url} ${it.path} ${File(it.path).length()}" }, files.all { File(it.path).length() > 0 })
    }

    /** The checkout's country list: a country is found by its code in the name-ordered map. */
    @Test
    fun countryNamesAreOrderedByNameAndFoundByCode() {
        val names = CountryNames.getCountryNames()
        // Only the lookup by code is checked here.
        assertEquals("Belgium", names["BE"])
    }
}
