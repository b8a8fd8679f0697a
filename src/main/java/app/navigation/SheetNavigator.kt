/*
 * Turns navigation requests into screens. Most methods build a fragment and pass it to show, which
 * replaces the content of R.id.fragment_container and records a back-stack entry tagged with the
 * fragment's class name, so Back returns to the previous screen. Sheet requests first load the
 * sheet through the activity's dao, return silently when it is missing, and choose the fragment by
 * sheet type in sheetFragment. openTour adds slide animations and can pop the current tour entry
 * before pushing the next one. The remaining calls leave the container alone: they start intents
 * for mail, maps, web pages, sharing or the scanner, or hand off to a dialog or the activity.
 */
package app.navigation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.base.BaseActivity
import app.commerce.helpers.CategoryCodeDialogs
import app.commerce.helpers.PhoneCallDialog
import app.form.page.FormFragment
import app.games.results.GameResultsFragment
import app.map.sheets.SheetsMapFragment
import app.model.Ad
import app.model.Category
import app.model.Sheet
import app.order.OrderFragment
import app.order.OrdersFragment
import app.puzzle.PuzzleFragment
import app.quizz.FreeQuizzFragment
import app.quizz.MultipleTextChoicesQuizzFragment
import app.screens.AnnouncementFragment
import app.screens.CategoryFragment
import app.screens.PhotoFragment
import app.screens.WebViewFragment
import app.sheet.ProductSheetFragment
import app.sheets.SheetFragment
import app.survey.SurveyFragment
import cart.CartFragment
import cart.CheckoutFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import favorites.FavoritesFragment
import search.SearchFragment
import user.UserFragment

/** Opens the app's screens in the main screen's container (with a back-stack entry), or fires the intent that does the job. */
object SheetNavigator {

    /**
     * Chooses openTour's animation pair. FROM_LEFT_TO_RIGHT uses main_slide_in_right and
     * main_slide_out_left. FROM_RIGHT_TO_LEFT uses the platform's slide_in_left and
     * slide_out_right.
     */
    enum class Transition { FROM_LEFT_TO_RIGHT, FROM_RIGHT_TO_LEFT }

    /**
     * shareApp appends this after the app title in the text it shares.
     */
    private const val shareUrl = "http://share.example/app"
    /**
     * The intent action for the external scanner; openQrCodeScanner starts it only once CAMERA
     * permission is granted.
     */
    private const val qrCodeScanAction = "com.google.zxing.client.android.SCAN"

    /**
     * The tag is the fragment's simple class name, so two screens of the same class share a tag
     * and a back-stack name. commit is asynchronous, so the new fragment is not yet attached when
     * this returns.
     */
    private fun show(activity: AppActivity, fragment: Fragment) {
        val tag = fragment.javaClass.simpleName
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    /**
     * Quizz, free quizz, puzzle and form sheets get their own screens, which receive ids rather
     * than the sheet; the puzzle screen gets null instead of the category. sheetOccurrenceId
     * reaches SheetFragment only. singleOrNull yields null for zero occurrences or for two or
     * more, so a sheet with three dates and no given id opens with no occurrence.
     */
    private fun sheetFragment(sheet: Sheet, categoryId: String?, sheetOccurrenceId: String? = null): Fragment = when (sheet.type) {
        Sheet.quizzType -> MultipleTextChoicesQuizzFragment.newInstance(sheet.id, categoryId)
        Sheet.freeQuizzType -> FreeQuizzFragment.newInstance(sheet.id, categoryId)
        Sheet.puzzleType -> PuzzleFragment.newInstance(sheet.id, null)
        Sheet.formType -> FormFragment.newInstance(sheet.id)
        // With no occurrence given, an event with a single date opens on that date.
        else -> SheetFragment.newInstance(sheet, categoryId, null, sheetOccurrenceId ?: sheet.occurrences.singleOrNull()?.id, false)
    }

    /**
     * An id that is not in the database returns without showing anything, so for example a stale
     * ad target from openAd is a silent no-op.
     */
    fun openSheet(activity: AppActivity, sheetId: String, categoryId: String?, sheetOccurrenceId: String? = null) {
        val sheet = activity.dao.sheetDao().findById(sheetId) ?: return
        show(activity, sheetFragment(sheet, categoryId, sheetOccurrenceId))
    }

    /**
     * Nothing opens when the target is the sheet already shown, so a self-link pushes no duplicate
     * entry. The sheet always opens without a category.
     */
    fun navigateToSheet(activity: AppActivity, sheetId: String, currentSheetId: String?) {
        if (sheetId != currentSheetId) openSheet(activity, sheetId, null)
    }

    /** The previous or next sheet of a tour: it takes the place of the tour's current sheet. */
    fun openTour(activity: AppActivity, sheetId: String, categoryId: String?, transition: Transition = Transition.FROM_LEFT_TO_RIGHT, fromTour: Boolean = false) {
        val sheet = activity.dao.sheetDao().findById(sheetId) ?: return
        val fragmentManager = activity.supportFragmentManager
        // With fromTour, the current tour sheet's entry is popped first, so the back stack keeps
        // only one tour sheet and Back leaves the tour. The pop and the commit below are both
        // queued in order, so the pop runs first.
        if (fromTour) fragmentManager.popBackStack()
        val transaction = fragmentManager.beginTransaction()
        // The two-argument setCustomAnimations sets only the enter and exit animations, so popping
        // this entry later runs no custom pop animation.
        when (transition) {
            Transition.FROM_LEFT_TO_RIGHT -> transaction.setCustomAnimations(R.anim.main_slide_in_right, R.anim.main_slide_out_left)
            Transition.FROM_RIGHT_TO_LEFT -> transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }
        // No occurrence is passed, so a tour sheet opens on a date only when it has exactly one
        // occurrence.
        val fragment = sheetFragment(sheet, categoryId)
        transaction.replace(R.id.fragment_container, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
    }

    /** The sheet's action button: call, e-mail, web page or place on a map. */
    fun openSheetDetail(activity: AppActivity, sheet: Sheet, categoryId: String?) {
        // Any actionType outside these four does nothing, and categoryId is not read. For example,
        // mapActionType with actionValue "harbour" starts ACTION_VIEW on "geo:0,0?q=harbour".
        when (sheet.actionType) {
            Sheet.phoneActionType -> PhoneCallDialog.showCallConfirmation(activity, sheet.actionValue)
            Sheet.emailActionType -> activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sheet.actionValue)))
            // Web actions open inside the app in WebViewFragment, with JavaScript enabled and the
            // sheet title as the page title.
            Sheet.webActionType -> openWebView(activity, sheet.actionValue, sheet.title, false, true)
            Sheet.mapActionType -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + sheet.actionValue)))
        }
    }

    fun openMap(activity: AppActivity, sheetId: String, categoryId: String?) {
        show(activity, SheetsMapFragment.newInstance(sheetId, categoryId))
    }

    fun openPhoto(activity: AppActivity, sheetId: String, position: Int) {
        show(activity, PhotoFragment.newInstance(sheetId, position))
    }

    fun openItem(activity: AppActivity, itemId: String) {
        show(activity, ProductSheetFragment.newInstance(itemId, false))
    }

    fun openAnnouncement(activity: AppActivity, announcementId: String) {
        show(activity, AnnouncementFragment.newInstance(announcementId))
    }

    /** A locked category (a code that the entered one does not match) asks for its code first. */
    fun openCategory(activity: AppActivity, category: Category) {
        // For example, validCode "1234" with enteredCode "" shows the code dialog and stops. An
        // empty validCode always opens directly, whatever was entered.
        if (category.validCode.isNotEmpty() && category.enteredCode != category.validCode) {
            CategoryCodeDialogs.verifyCategoryCode(activity, category.id, category.validCode)
            return
        }
        show(activity, CategoryFragment.newInstance(category.id))
    }

    /**
     * When codeChecked is true, the category opens without comparing codes; otherwise it goes
     * through openCategory's lock check. An unknown id returns before either path.
     */
    fun openCategoryById(activity: AppActivity, categoryId: String, codeChecked: Boolean) {
        val category = activity.dao.categoryDao().findById(categoryId) ?: return
        if (codeChecked) {
            show(activity, CategoryFragment.newInstance(categoryId))
        } else {
            openCategory(activity, category)
        }
    }

    fun openAd(activity: AppActivity, adId: Long) {
        // Looks the ad up directly in Realm by its numeric id and opens its sheet with no
        // category. A missing ad, or a missing sheet, is ignored without any message.
        val ad = activity.dao.realm.where(Ad::class.java).equalTo("id", adId).findFirst() ?: return
        openSheet(activity, ad.sheetId, null)
    }

    fun openFavorites(activity: AppActivity) {
        show(activity, FavoritesFragment())
    }

    fun openCart(activity: AppActivity) {
        show(activity, CartFragment())
    }

    fun openSearch(activity: AppActivity, restaurantPrefered: Boolean) {
        show(activity, SearchFragment())
    }

    fun openCheckout(activity: AppActivity) {
        show(activity, CheckoutFragment())
    }

    /**
     * Shows a dialog whose only button, OK, closes it; nothing is pushed on the back stack.
     */
    fun openDailyCartInfo(activity: AppActivity) {
        MaterialDialog.Builder(activity)
            .title(R.string.daily_cart_info_title)
            .content(R.string.daily_cart_info_content)
            .positiveText(android.R.string.ok)
            .show()
    }

    fun openOrderHistory(activity: AppActivity) {
        show(activity, OrdersFragment())
    }

    fun showOrder(activity: AppActivity, orderId: Long) {
        show(activity, OrderFragment.newInstance(orderId))
    }

    /** The account screen: the login pages while nobody is logged in. */
    fun showLogin(activity: AppActivity) {
        show(activity, UserFragment())
    }

    fun openGameResults(activity: AppActivity) {
        show(activity, GameResultsFragment())
    }

    fun openSurvey(activity: AppActivity) {
        show(activity, SurveyFragment.newInstance())
    }

    fun openLanguageSelection(activity: AppActivity) {
        // Reads the languages, appId and title from the app preferences and hands them to the
        // activity's language picker; no fragment is pushed here.
        val appPreferences = activity.getAppPreferences()
        activity.showLanguagePicker(appPreferences.languages.toList(), appPreferences.appId, true, true, appPreferences.title, null)
    }

    fun openQrCodeScanner(activity: AppActivity) {
        // Without camera permission, this only requests it under
        // BaseActivity.qrCodePermissionRequestCode and returns. The scanner does not start from
        // this call, so it has to be called again once permission is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), BaseActivity.qrCodePermissionRequestCode)
            return
        }
        activity.startActivity(Intent(qrCodeScanAction))
    }

    fun openInfoApp(activity: AppActivity) {
        show(activity, CategoryFragment.newInfoApp())
    }

    /**
     * When external is true, the URL goes to whatever app handles ACTION_VIEW, and title and
     * javaScriptEnabled are ignored. Otherwise it opens in WebViewFragment inside the app.
     */
    fun openWebView(activity: AppActivity, url: String, title: String, external: Boolean, javaScriptEnabled: Boolean) {
        if (external) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            show(activity, WebViewFragment.newInstance(url, title, javaScriptEnabled))
        }
    }

    fun reportBug(activity: AppActivity) {
        // Addresses a mail app to the report_bug_email string and formats the subject from
        // report_bug_subject and the app title.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.report_bug_email)))
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.report_bug_subject, activity.getAppPreferences().title))
        activity.startActivity(intent)
    }

    fun shareApp(activity: AppActivity) {
        // Shares plain text made of the app title, a space and shareUrl through the system
        // chooser, titled with drawer_share_app.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, activity.getAppPreferences().title + " " + shareUrl)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.drawer_share_app)))
    }
}
