/*
 * Robolectric tests of SheetFragment: header, tags, photos, gallery, audio and product sheets, the
 * floating menu (favourite, calendar, share), tour navigation, the action button, the once-only
 * ad, the occurrence dialog and closing when the shown sheet is deleted, plus the cut-off and
 * all-day rules of the date helpers. setUp starts the backend, registers Picasso's content
 * provider and launches a fresh activity for each test. open waits for the sheet in Realm, puts it
 * in the main container and waits until its toolbar title is filled, so later checks see a loaded
 * sheet. sent reads the chooser intent the activity started last and returns the intent it wraps.
 */
package app.sheets

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract.EXTRA_EVENT_ALL_DAY
import android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.commerce.helpers.CalendarHelper
import app.commerce.helpers.FavoriteButtons
import app.commerce.helpers.SheetTimeFormatter
import app.dao.AppDao
import app.model.ImageFile
import app.model.Screen
import app.model.Technique
import app.model.Occurrence
import app.model.Sheet
import app.navigation.SheetNavigator
import app.search.QueryBuilder
import co.lujun.androidtagview.TagContainerLayout
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.TestApp
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SheetFragmentTest {
    private lateinit var activity: AppActivity

    @Before
    fun setUp() {
        TestApp.startBackend()
        // Robolectric creates and attaches Picasso's provider, so image loading can start inside
        // the test process.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        activity = TestApp.launch()
    }

    @After
    fun tearDown() = TestApp.settle()

    /**
     * Null when the main container holds something other than a SheetFragment, which lets the
     * waits below poll it safely.
     */
    private fun current() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? SheetFragment

    // openSheet takes no occurrence and opens products alone: those go in the container as openSheet does.
    private fun open(id: String, category: String?, occurrence: String? = null): View {
        // Sheets arrive from the backend sync, so the lookup waits until the sheet exists before
        // reading it.
        TestApp.idleUntil { activity.dao.sheetDao().findById(id) != null }
        val sheet = activity.dao.sheetDao().findById(id)!!
        if (occurrence == null && sheet.type != Sheet.productType) SheetNavigator.openSheet(activity, id, category)
        else activity.supportFragmentManager.beginTransaction().addToBackStack(null)
            .replace(R.id.fragment_container, SheetFragment.newInstance(sheet, category, null, occurrence, true)).commit()
        // A matching id plus a non-empty toolbar title is taken as the sign that the sheet has
        // been loaded.
        TestApp.idleUntil { current()?.let { it.sheetId == id && it.toolbarTitle().isNotEmpty() } == true }
        return current()!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Runs the main looper after the click so posted work has finished before the next assertion.
     */
    private fun tap(view: View) = view.performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Takes the next started activity and unwraps EXTRA_INTENT, so each call consumes one started
     * intent and expects a chooser-style wrapper.
     */
    private fun sent() = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun sheetShowsHeaderTagsPhotosAndDetails() {
        val event = open("201", "2", "201-1")
        assertEquals("Concert au parc", event.text(R.id.textViewTitle))
        assertEquals("Parc de Bruxelles", event.text(R.id.textViewPlace))
        assertTrue(event.text(R.id.textViewPrice).contains("15") && event.shown(R.id.textViewDate))
        assertEquals("20:00 - 22:30", event.text(R.id.textViewSchedule))
        assertEquals("Musique", (event.findViewById<TagContainerLayout>(R.id.tagContainerLayout).getChildAt(0) as TextView).text.toString())
        // The event shows no image tab strip, while the article below with two photos shows it.
        assertFalse(event.shown(R.id.tabLayoutImages))
        assertTrue(event.findViewById<RecyclerView>(R.id.recyclerViewSheet).adapter!!.itemCount >= 4)
        val article = open("101", "1")
        assertEquals(2, article.findViewById<ViewPager>(R.id.viewPagerImages).adapter!!.count)
        assertTrue(article.shown(R.id.tabLayoutImages))
    }

    @Test
    fun headerPhotoShowsOnceDownloaded() {
        // Waits up to 60 s for the large header image of sheet 101 to be downloaded, so the viewer
        // has a file to show.
        TestApp.idleUntil(60000) { QueryBuilder.queryImageFile(activity.dao.realm, ImageFile.TYPE_SHEET_LARGE, "101", "101-1").findFirst()?.downloaded == true }
        val photo = open("101", "1").findViewById<ViewPager>(R.id.viewPagerImages).findViewById<ImageView>(R.id.imageViewSheetPhoto)
        // Picasso hands its loads over in batches 200 ms apart on the looper's clock.
        TestApp.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); photo.drawable != null }
    }

    @Test
    fun galleryAudioAndProductSheets() {
        SheetNavigator.openSheet(activity, "402", "4")
        TestApp.idleUntil { current()?.view?.findViewById<RecyclerView>(R.id.recyclerViewGallery)?.adapter?.itemCount == 3 }
        assertTrue(open("401", "4").shown(R.id.audioPlayerView))
        val product = open("301", "3")
        // A product sheet shows the product frame and hosts the product screen as a child fragment
        // tagged "ProductFragment".
        assertTrue(product.shown(R.id.frameLayoutProduct) && current()!!.childFragmentManager.findFragmentByTag("ProductFragment") != null)
        assertEquals("TS-01", product.text(R.id.textViewRef))
    }

    @Test
    fun menuTogglesFavouriteAndAddsToCalendar() {
        val view = open("201", "2", "201-1")
        tap(view.findViewById(R.id.floatingActionButtonMenu))
        TestApp.idleUntil { view.shown(R.id.floatingActionButtonFavorite) && view.shown(R.id.floatingActionButtonCalendar) }
        val favorite = view.findViewById<View>(R.id.floatingActionButtonFavorite) as android.widget.ImageView
        // The favourite is stored per current user and keyed by sheet 201 and occurrence 201-1.
        fun stored() = activity.dao.favoriteDao().queryFavorite(activity.dao.userDao().currentUserId(), "sheet", "201", "201-1").findFirst() != null
        // The expected tint is the favourite colour for the given state, applied with SRC_ATOP,
        // and is compared with the button's colour filter.
        fun tint(on: Boolean) = PorterDuffColorFilter(FavoriteButtons.favoriteColor(activity, on), PorterDuff.Mode.SRC_ATOP)
        tap(favorite)
        TestApp.idleUntil { stored() }
        assertEquals(tint(true), favorite.colorFilter)
        tap(favorite)
        TestApp.idleUntil { !stored() }
        assertEquals(tint(false), favorite.colorFilter)
        tap(view.findViewById(R.id.floatingActionButtonCalendar))
        val occurrence = activity.dao.sheetDao().findById("201")!!.findOccurrence("201-1")!!
        // The calendar intent must start at the occurrence's start time.
        assertEquals(occurrence.dateStart.time, sent().getLongExtra(EXTRA_EVENT_BEGIN_TIME, 0))
    }

    @Test
    fun shareSendsTextImagesAndDownloadedPdf() {
        // Waits for the PDF attachment to download so the share includes it as a file.
        TestApp.idleUntil(60000) {
            QueryBuilder.queryImageFile(activity.dao.realm, ImageFile.TYPE_ATTACHMENT, "101", "doc.pdf").findFirst()?.downloaded == true
        }
        val view = open("101", "1")
        tap(view.findViewById(R.id.floatingActionButtonMenu))
        tap(view.findViewById(R.id.floatingActionButtonShare))
        val intent = sent()
        assertEquals("Bienvenue à Janu", intent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Janu rassemble"))
        // Accepts either a list of streams or a single stream, depending on how many files the
        // share carries.
        val files = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: listOf(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)
        assertTrue(files.any { it.toString().contains("doc") })
        // The technical sheet downloads under a name made from the whole title, path separator included.
        activity.dao.realm.executeTransaction {
            val sheet = AppDao(it).sheetDao().findById("101")!!
            sheet.title = "Plan A/B"
            sheet.screen = Screen(id = "s1")
            sheet.techniques.add(Technique(url = "https://www.backend.example/files/doc.pdf"))
        }
        tap(view.findViewById(R.id.floatingActionButtonShare))
        TestApp.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val pdf = sent().getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.last()
        // The "/" in "Plan A/B" becomes "_" in the downloaded file's name.
        assertTrue(pdf.toString(), pdf.lastPathSegment!!.startsWith("ficheTechnique_Plan A_B_"))
    }

    @Test
    fun tourAndActionButton() {
        // Sheet 402 is in the middle of its tour, so both the previous and the next titles are
        // shown.
        val middle = open("402", "4")
        assertEquals("Visite audio", middle.text(R.id.textViewPreviousTitle))
        assertEquals("À propos", middle.text(R.id.textViewNextTitle))
        tap(middle.findViewById(R.id.layoutNext))
        TestApp.idleUntil { current()?.sheetId == "403" && current()!!.toolbarTitle().isNotEmpty() }
        // On the last sheet of the tour the next label reads end_tour.
        assertEquals(activity.getString(R.string.end_tour), current()!!.requireView().text(R.id.textViewNextLabel))
        val walk = open("404", "41")
        tap(walk.findViewById(R.id.linearlayoutAction))
        // The walk's action button starts an intent whose data holds the sheet's coordinates.
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().contains("50.8556,4.3467"))
        // The sheet left clears its own photos, not those of the sheet the tour goes on to.
        open("101", "1")
        SheetNavigator.openTour(activity, "401", "4", SheetNavigator.Transition.FROM_RIGHT_TO_LEFT)
        TestApp.idleUntil { current()?.sheetId == "401" && current()!!.toolbarTitle().isNotEmpty() }
        // Advances the clock 2 s so delayed work from the sheet that was left has run before the
        // photos are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(1, current()!!.requireView().findViewById<ViewPager>(R.id.viewPagerImages).adapter!!.count)
    }

    @Test
    fun unseenAdPopsUpOnceAfterTwoSeconds() {
        // Ad dialogs are the shown dialogs that contain imageView_image.
        fun ads() = ShadowDialog.getShownDialogs().filter { it.isShowing && it.findViewById<View>(R.id.imageView_image) != null }
        open("101", "1")
        // 2100 ms is just past the two-second delay, after which exactly one ad must be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(1, ads().size)
        assertTrue(activity.myPreferenceManager.isAdShown("1"))
        ads()[0].dismiss()
        open("102", "1")
        open("101", "1")
        // The ad for category 1 is marked as shown, so coming back to sheet 101 and waiting past
        // the delay shows none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertTrue(ads().isEmpty())
    }

    @Test
    fun occurrenceChipOpensDialogAndDeletedSheetCloses() {
        val root = open("202", "2", "202-1")
        // Measures and lays out the root at 1080x1920 so the RecyclerView creates its children;
        // without this getChildAt(0) has nothing to return.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        tap(root.findViewById<RecyclerView>(R.id.recyclerViewOccurrences).getChildAt(0))
        assertTrue((activity.supportFragmentManager.findFragmentByTag(OccurrenceDialogFragment.tag()) as OccurrenceDialogFragment).dialog!!.isShowing)
        open("101", "1")
        // Deleting sheet 101 while it is shown must close it and bring back sheet 202 from the
        // back stack.
        activity.dao.realm.executeTransaction { it.where(Sheet::class.java).equalTo("id", "101").findFirst()!!.deleteFromRealm() }
        TestApp.idleUntil { current()?.sheetId == "202" }
    }

    @Test
    fun cutOffAndAllDayRules() {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        fun occ(start: String, end: String, from: String? = null, to: String? = null) =
            Occurrence(dateStart = format.parse(start)!!, dateEnd = format.parse(end)!!, timeStart = from, timeEnd = to)
        val night = occ("2031-05-04 22:00:00.000", "2031-05-05 02:00:00.000", "22:00", "02:00")
        // The night occurrence from 22:00 to 02:00 gets no end date with cut-off 300, while
        // cut-off 0 keeps its dateEnd.
        assertNull(SheetTimeFormatter.getEndDate(night, 300))
        assertEquals(night.dateEnd, SheetTimeFormatter.getEndDate(night, 0))
        // An occurrence starting at 01:30 on the 4th, before cut-off 300, is dated 01:30 on the
        // 3rd.
        assertEquals(format.parse("2031-05-03 01:30:00.000"), SheetTimeFormatter.getStartDate(occ("2031-05-04 01:30:00.000", "2031-05-04 03:00:00.000", "01:30"), 300))
        // An occurrence from 00:00 to 23:59:59.999 of the next day is sent as all-day; the night
        // occurrence below is not.
        CalendarHelper.addToCalendar(activity, "t", occ("2031-05-04 00:00:00.000", "2031-05-05 23:59:59.999"))
        assertTrue(sent().getBooleanExtra(EXTRA_EVENT_ALL_DAY, false))
        CalendarHelper.addToCalendar(activity, "t", night)
        assertFalse(sent().hasExtra(EXTRA_EVENT_ALL_DAY))
    }
}
