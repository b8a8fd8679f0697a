/*
 * Shows one sheet in one of two modes: a gallery list of its photos, or a detail screen with an
 * image slider, an info block, a floating action menu, tour navigation and a sectioned list.
 * onCreate reads the sheet id and options from saved state or arguments, onCreateView keeps only
 * the root view for the chosen mode, and onViewCreated installs the adapters and styling once.
 * From onStart, a listener on the schedule query re-creates an async sheet listener. Each sheet
 * change then passes through onSheetChanged to bindSheet, which rebuilds every view and the
 * adapter's row list from that snapshot. onStop detaches all listeners and pending ad posts, and
 * the flags that bindSheet sets drive the action menu between rebinds.
 */
package app.sheets

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseApplication
import app.commerce.helpers.CalendarHelper
import app.commerce.helpers.FavoriteButtons
import app.commerce.helpers.PriceFormatter
import app.commerce.helpers.PubImageHelper
import app.commerce.helpers.SheetSharer
import app.commerce.helpers.SheetTimeFormatter
import app.commerce.helpers.TaxonomyTagPopulator
import app.commerce.helpers.ViewStyler
import app.dates.startOfDay
import app.dates.toCalendar
import app.decoration.HeaderItemDecoration
import app.decoration.sectionHeaderStyle
import app.items.SheetInfoItem
import app.model.Ad
import app.model.Category
import app.model.FavoriteType
import app.model.ImageFile
import app.model.Sheet
import app.model.SheetImage
import app.model.SheetKind
import app.model.Occurrence
import app.navigation.SheetNavigator
import interfaces.ToolbarTitleProvider
import app.search.filterByCategory
import app.search.QueryBuilder
import app.search.SheetAvailability
import app.sheet.ProductSheetFragment
import app.sheets.ui.SliderAdapter
import app.theme.ThemeColorResolver
import app.translation.MainAppViewModel
import utils.Dimens
import app.util.PlaceGeoMapper
import app.util.SheetTextResolver
import app.views.TextBinder
import co.lujun.androidtagview.TagContainerLayout
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.audio.AudioInfoSheet
import com.mirivia.app720.app.features.audio.AudioPlayerView
import com.mirivia.app720.app.features.audio.AudioPlayerViewModel
import com.mirivia.app720.app.features.audio.MediaPlayerManager
import com.mirivia.app720.common.util.InterceptFrameLayout
import com.mirivia.app720.common.util.ViewPagerCustomDuration
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.lesscouts.janu.R
import com.squareup.picasso.Picasso
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Besides showing the sheet, this fragment answers ToolbarTitleProvider: toolbarTitle returns the
 * cached translated title, and shouldPopBackStack reports whether the sheet became unavailable
 * while another page was current.
 */
class SheetFragment : Fragment(), ToolbarTitleProvider {
    /**
     * Section header row; bindSheet adds one ahead of each non-empty group in the list it hands to
     * SheetDetailAdapter.
     */
    class TitleItem(val title: String)

    /**
     * Row carrying a list of sheets with their category; bindSheet passes isFirst true for the
     * suggestions block and false for the same-category block.
     */
    class SheetsItem(
        private val activity: AppActivity,
        val sheets: List<Sheet>,
        val category: Category?,
        val isFirst: Boolean
    )

    /**
     * Written on every bindSheet and read later by showActionButtons to decide which buttons to
     * reveal; this one mirrors sheet.isShareable.
     */
    private var canShare = false
    /**
     * True only when the sheet has the occurrence named by sheetOccurrenceId; it enables the
     * calendar button and counts toward showing the menu.
     */
    private var hasOccurrence = false
    /**
     * Requires favorites enabled in preferences and either a matching occurrence or a sheet with
     * no occurrences at all.
     */
    private var showFavoriteButton = false
    /**
     * Kept so that a second observeAds call and onStop can detach the previous listener.
     */
    private var adsResults: RealmResults<Ad>? = null
    /**
     * Created on the first unseen ad and reused afterwards; its pending posts are cleared before
     * each new post and in onStop.
     */
    private var adHandler: Handler? = null
    /**
     * Held only so its listener can be removed; that listener is what re-creates the sheet
     * listener.
     */
    private var scheduleResults: RealmResults<Occurrence>? = null
    /**
     * Async sheet result whose listener drives every rebind; removing its listeners stops all
     * rebinding until observeSheet runs again.
     */
    private var watchedSheet: Sheet? = null
    /**
     * Cached title that toolbarTitle returns, so the toolbar is correct when this page becomes
     * current.
     */
    private var subtitle: String = ""
    /**
     * Set only when a change finds the sheet gone while this page is not current; cleared again by
     * the next valid change.
     */
    private var sheetUnavailable: Boolean = false
    /**
     * Passed through unchanged to the share button setup and the detail adapter.
     */
    private var techSheetClientId: String? = null
    private var categoryId: String? = null
    /**
     * Picks which of the sheet's occurrences drives the date lines, the calendar button and the
     * favorite binding; null means none.
     */
    private var sheetOccurrenceId: String? = null
    /**
     * Passed to the same-category query; it is saved and restored under its own key.
     */
    private var isAgendaFuture = true;
    /**
     * Fixed when the fragment is created from the sheet type; it picks which root onCreateView
     * keeps and which setup onViewCreated runs.
     */
    private var isGallery = false
    /**
     * Assigned by casting in onCreate, so everything that reads it is valid only from onCreate
     * onward; all dao and preference access goes through it.
     */
    private lateinit var activity: AppActivity
    /**
     * Scoped to the activity, so the player state is shared with any other user of the same
     * activity's view model.
     */
    lateinit var audioPlayerViewModel: AudioPlayerViewModel

    /**
     * When a map row is recycled, its markers are cleared and its base map is turned off, so a
     * reused holder does not carry the previous sheet's map.
     */
    private val recyclerListener = RecyclerView.RecyclerListener { holder ->
        if (holder is SheetDetailAdapter.MapViewHolder) {
            holder.googleMap?.clear()
            holder.googleMap?.setMapType(GoogleMap.MAP_TYPE_NONE)
        }
    }

    /**
     * Readable from outside but set only in onCreate from the bundle.
     */
    var sheetId: String = ""
        private set
    /**
     * Whether the floating menu is expanded; the delayed reveals in showActionButtons recheck it
     * before showing a button.
     */
    private var actionMenuOpen = false
    private lateinit var mainAppViewModel: MainAppViewModel
    /**
     * Carries the staggered button reveals; hideActionButtons drops all of its pending callbacks
     * at once.
     */
    private val uiHandler = Handler()
    /**
     * Theme primary color resolved once in onCreate; it tints the price, the place and schedule
     * icons, the date, the tour bar and the FABs.
     */
    private var accentColor: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the host to be an AppActivity and throws otherwise.
        activity = getActivity() as AppActivity
        mainAppViewModel = ViewModelProvider(requireActivity())[MainAppViewModel::class.java]
        audioPlayerViewModel = ViewModelProvider(activity)[AudioPlayerViewModel::class.java]
        accentColor = ThemeColorResolver.primaryColor(activity.getAppPreferences())
        // Saved state takes precedence over arguments, so a restored fragment reuses what
        // onSaveInstanceState wrote. With neither bundle, or with no sheet id, the double bangs
        // throw. A missing boolean key reads as false, which overrides isAgendaFuture's initial
        // true.
        savedInstanceState
            .let { it ?: arguments }
            .let { bundle ->
                sheetId = bundle!!.getString(ARG_SHEET_ID)!!
                categoryId = bundle.getString(ARG_CATEGORY_ID)
                isGallery = bundle.getBoolean(ARG_IS_GALLERY)
                techSheetClientId = bundle.getString(ARG_TECH_SHEET)
                sheetOccurrenceId = bundle.getString(ARG_SHEET_OCCURRENCE_ID)
                isAgendaFuture = bundle.getBoolean(ARG_IS_AGENDA)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_sheet, container, false)
        val viewParent = view as ConstraintLayout
        // The layout contains both roots, and this removes the one that does not apply. Later
        // lookups for views inside the removed root return null, which is why the gallery lookups
        // in bindSheet use safe calls.
        if (isGallery) {
            viewParent.removeView(viewParent.findViewById<CoordinatorLayout>(R.id.coordinatorLayoutSheet))
        } else {
            viewParent.removeView(viewParent.findViewById<RecyclerView>(R.id.recyclerViewGallery))
        }
        return viewParent
    }

    override fun onDestroyView() {
        // The slider is looked up in this fragment's view, and its images are cleared only if its
        // adapter is a SliderAdapter. Any other adapter is left alone.
        view?.findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages)?.adapter?.let { adapter ->
            (adapter as? SliderAdapter<*>)?.clearImages()
        }
        super.onDestroyView()
    }

    /**
     * Each time the set of ads for this sheet changes, the first ad not yet marked shown in
     * preferences is scheduled to open in a dialog 2000 ms later. Any earlier listener is detached
     * first, and any earlier post is cancelled before a new one, so at most one dialog is ever
     * pending. If every ad is already marked shown, nothing is posted and an existing pending post
     * is left in place.
     */
    private fun observeAds() {
        adsResults?.removeAllChangeListeners()
        activity.dao.adDao().forSheet(sheetId).findAllAsync().also { results ->
            results.addChangeListener { ads, _ ->
                ads.firstOrNull { ad ->
                    !activity.myPreferenceManager.isAdShown(
                        ad.id.toString()
                    )
                }?.let { ad ->
                    if (adHandler == null) {
                        adHandler = Handler()
                    } else {
                        adHandler?.removeCallbacksAndMessages(null)
                    }
                    // The id is read now, so the delayed lambda holds a plain value rather than
                    // reading the managed ad two seconds later.
                    val id = ad.id
                    adHandler?.postDelayed({
                        PubImageHelper.showImageDialog(activity, id)
                    }, 2000)
                }
            }
            adsResults = results
        }
    }

    /**
     * Runs on every change to the observed sheet. A valid, available sheet refreshes the subtitle
     * and rebinds the whole screen. Otherwise the fragment leaves the back stack if it is on
     * screen, or marks itself so shouldPopBackStack reports true.
     */
    private fun onSheetChanged(sheet: Sheet) {
        // isValid turns false once the object is deleted from Realm; availability rules come from
        // SheetAvailability.
        if (sheet.isValid && SheetAvailability.isAvailable(sheet)) {
            sheetUnavailable = false
            // translationEnabled and appLocale must already hold values when a sheet arrives, or
            // these double bangs throw.
            val translationEnabled = mainAppViewModel.translationEnabled.value!!
            val currentLocale = mainAppViewModel.appLocale.value!!
            val titleText = SheetTextResolver.resolveTranslation(sheet, translationEnabled, currentLocale)
            val title = (titleText?.text) ?: ""
            // Only the current fragment writes the shared subtitle view. The cached subtitle is
            // always updated so toolbarTitle is right once this page becomes current.
            if (activity.isCurrentFragment(this)) {
                activity.findViewById<TextView>(R.id.textViewSubtitle).text = title
            }
            subtitle = title
            bindSheet(sheet)
        } else {
            // The sheet is gone or no longer available
            if (activity.isCurrentFragment(this)) {
                activity.supportFragmentManager.popBackStack()
            } else {
                sheetUnavailable = true
            }
        }
    }

    /**
     * Collapses the action menu. The menu icon rotates back to 0 degrees, and actionMenuOpen is
     * cleared before pending reveals are dropped. Each delayed reveal checks that flag, so none
     * can reopen a button after this.
     */
    private fun hideActionButtons() {
        ViewCompat.animate(requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonMenu))
            .rotation(0f)
            .withLayer()
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()
        actionMenuOpen = false
        uiHandler.removeCallbacksAndMessages(null)
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonFavorite).hide()
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonShare).hide()
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonCalendar).hide()
    }

    /**
     * Locked sheets tint the label and icons with the green base, and only they may show the
     * secondary icon. Unlocked sheets use white. INVISIBLE
     * keeps the secondary icon's space in the row.
     */
    private fun styleActionButton(drawableId: Int, sheet: Sheet) {
        // The two branches share the 5 dp corners and the 1 dp value, and both use the same green
        // in the ripple call; they differ in the boolean flag, in text and icon colors, and in
        // whether the secondary icon can appear.
        val greenBase = ContextCompat.getColor(activity, R.color.action_button_green)
        val whiteColor = Color.WHITE
        if (sheet.isLocked) {
            ViewStyler.applyRippleBackground(
                requireView().findViewById<LinearLayout>(R.id.linearlayoutAction),
                greenBase,
                true,
                ViewStyler.buildCornerRadii(
                    true,
                    true,
                    Dimens.dpToPx(activity, 5f)
                ),
                Dimens.dpToPx(activity, 1f).toInt()
            )
            requireView().findViewById<TextView>(R.id.textViewAction).setTextColor(greenBase)
            requireView().findViewById<ImageView>(R.id.imageViewAction).also { iv ->
                val d = ContextCompat.getDrawable(activity, drawableId)!!
                d.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    greenBase, BlendModeCompat.SRC_ATOP
                )
                iv.setImageDrawable(d)
                iv.visibility = View.VISIBLE
            }
            if (sheet.hasSecondaryIcon) {
                requireView().findViewById<ImageView>(R.id.imageViewActionSecondary).also { iv ->
                    val d = ContextCompat.getDrawable(activity, R.drawable.ic_action_secondary)!!
                    d.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        greenBase, BlendModeCompat.SRC_ATOP
                    )
                    iv.setImageDrawable(d)
                    iv.visibility = View.VISIBLE
                }
            } else {
                requireView().findViewById<ImageView>(R.id.imageViewActionSecondary).visibility =
                    View.INVISIBLE
            }
        } else {
            ViewStyler.applyRippleBackground(
                requireView().findViewById<LinearLayout>(R.id.linearlayoutAction),
                greenBase,
                false,
                ViewStyler.buildCornerRadii(
                    true,
                    true,
                    Dimens.dpToPx(
                        activity, 5f
                    )
                ),
                Dimens.dpToPx(activity, 1f).toInt()
            )
            requireView().findViewById<TextView>(R.id.textViewAction).setTextColor(whiteColor)
            requireView().findViewById<ImageView>(R.id.imageViewAction).also { iv ->
                val d = ContextCompat.getDrawable(activity, drawableId)!!
                d.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    whiteColor, BlendModeCompat.SRC_ATOP
                )
                iv.setImageDrawable(d)
                iv.visibility = View.VISIBLE
            }
            requireView().findViewById<ImageView>(R.id.imageViewActionSecondary).visibility =
                View.INVISIBLE
        }
    }

    /**
     * Replaces any earlier sheet listener with one on a fresh async lookup. Each change to that
     * sheet calls onSheetChanged and a full rebind.
     */
    fun observeSheet() {
        watchedSheet?.removeAllChangeListeners()
        // findFirstAsync returns at once with an object that has not loaded yet; its listener
        // fires when the query loads and again on each later change to that sheet.
        watchedSheet = activity.dao.sheetDao().queryById(sheetId).findFirstAsync()?.also { result ->
            result.addChangeListener(RealmObjectChangeListener<Sheet> { changedSheet, _ ->
                onSheetChanged(changedSheet)
            })
        }
    }

    /**
     * Rebinds whenever anything in the schedule changes, so occurrence edits refresh the screen
     * even when the sheet object itself does not change. The old sheet listener is removed
     * immediately, and the new one is installed only when the schedule query first reports, after
     * its async load. Until then no sheet listener is attached.
     */
    fun observeSchedule() {
        scheduleResults?.removeAllChangeListeners()
        watchedSheet?.removeAllChangeListeners()
        activity.dao.scheduleDao().sorted().findAllAsync().also { results ->
            results.addChangeListener { _, _ ->
                observeSheet()
            }
            scheduleResults = results
        }
    }

    /**
     * Opens the menu by rotating it 135 degrees. Buttons are set INVISIBLE, then shown at 10, 100
     * and 190 ms for a staggered reveal. Each post rechecks actionMenuOpen and uses the nullable
     * view, so a hide or a destroyed view in between cancels it.
     */
    private fun showActionButtons() {
        ViewCompat.animate(requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonMenu))
            .rotation(135f)
            .withLayer()
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()
        // Buttons are set INVISIBLE before the delayed show, so each one animates in from hidden
        // rather than appearing at once.
        if (showFavoriteButton) {
            requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonFavorite)
                ?.visibility = View.INVISIBLE
            uiHandler.postDelayed({
                if (actionMenuOpen) {
                    view?.findViewById<FloatingActionButton>(R.id.floatingActionButtonFavorite)?.show()
                }
            }, 10)
        }
        if (canShare) {
            requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonShare)
                ?.visibility = View.INVISIBLE
            uiHandler.postDelayed({
                if (actionMenuOpen) {
                    view?.findViewById<FloatingActionButton>(R.id.floatingActionButtonShare)?.show()
                }
            }, 100)
        }
        if (hasOccurrence) {
            requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonCalendar)
                ?.visibility = View.INVISIBLE
            uiHandler.postDelayed({
                if (actionMenuOpen) {
                    view?.findViewById<FloatingActionButton>(R.id.floatingActionButtonCalendar)?.show()
                }
            }, 190)
        }
        // The flag is set after posting; the posts run later on the same handler, so by then they
        // see true unless a hide has intervened.
        actionMenuOpen = true
    }

    /**
     * Rebinds every part of the screen from one sheet snapshot. Called from onSheetChanged on each
     * sheet or schedule change.
     */
    private fun bindSheet(sheet: Sheet) {
        // Looked up again on every bind. A missing id or category gives null, which skips the
        // same-category block and passes null into the suggestions row.
        val category = categoryId?.let { activity.dao.categoryDao().findById(it) }
        val occurrence = sheet.findOccurrence(sheetOccurrenceId)
        val appPreferences = activity.getAppPreferences()
        // Example: with favorites enabled, a sheet with three occurrences and no matching
        // occurrence id hides the button, while a sheet with no occurrences shows it.
        showFavoriteButton =
            appPreferences.isFavoriteEnabled && (occurrence != null || sheet.occurrences.isEmpty())
        hasOccurrence = occurrence != null
        canShare = sheet.isShareable
        // The menu FAB is shown only when at least one of the three buttons could be revealed.
        val showActionsButton = showFavoriteButton || hasOccurrence || canShare
        FavoriteButtons.bindFavoriteButton(
            requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonFavorite),
            activity,
            showFavoriteButton,
            FavoriteType.SHEET.value,
            sheetId,
            occurrence?.id
        )
        // The listener captures this bind's sheet and occurrence and is replaced on the next
        // rebind. The title is resolved at tap time, so it follows the translation setting in
        // force at that moment.
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonCalendar)
            .setOnClickListener { view ->
                if (occurrence != null) {
                    YoYo.with(Techniques.BounceIn).duration(300).playOn(view)
                    val translationEnabled = mainAppViewModel.translationEnabled.value!!
                    val currentLocale = mainAppViewModel.appLocale.value!!
                    val titleText = SheetTextResolver.resolveTranslation(sheet, translationEnabled, currentLocale)
                    val title = (titleText?.text) ?: ""
                    CalendarHelper.addToCalendar(view.context, title, occurrence)
                }
            }
        // Resetting the rotation here, together with hideActionButtons below, makes every rebind
        // start with the menu collapsed.
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonMenu).let { fab ->
            ViewCompat.animate(fab)
                .rotation(0f)
                .withLayer()
                .setDuration(300)
                .setInterpolator(OvershootInterpolator())
                .start()
            fab?.visibility = if (showActionsButton) View.VISIBLE else View.GONE
        }
        val shareButton = requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonShare)
        SheetSharer.setupShareButton(shareButton, activity, canShare, sheetId, techSheetClientId)
        hideActionButtons()
        // The tour bar appears only when SheetNeighbors reports neighbors and at least one side is
        // non-null; otherwise the whole bar is gone.
        val neighbors = SheetNeighbors(activity, activity.dao, sheetId, categoryId)
        if (neighbors.hasNeighbors() && (neighbors.previous != null || neighbors.next != null)) {
            val prev = neighbors.previous
            val next = neighbors.next
            // A missing side keeps its space through INVISIBLE and loses its click listener, so it
            // cannot open a target left from an earlier bind.
            if (prev == null) {
                requireView().findViewById<TextView>(R.id.textViewPreviousLabel).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.textViewPreviousTitle).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.imageViewPrevious).visibility = View.INVISIBLE
                requireView().findViewById<View>(R.id.layoutPrevious).setOnClickListener(null)
            } else {
                requireView().findViewById<TextView>(R.id.textViewPreviousLabel).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textViewPreviousTitle).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imageViewPrevious).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textViewPreviousTitle).text = prev.label
                // Ids are copied out, so each click opens the neighbor known at bind time; the
                // previous side uses the right-to-left transition.
                val prevId = prev.id
                requireView().findViewById<View>(R.id.layoutPrevious).setOnClickListener {
                    SheetNavigator.openTour(
                        activity,
                        prevId,
                        categoryId,
                        SheetNavigator.Transition.FROM_RIGHT_TO_LEFT,
                        true
                    )
                }
            }
            if (next == null) {
                requireView().findViewById<TextView>(R.id.textViewNextLabel).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.textViewNextTitle).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.imageViewNext).visibility = View.INVISIBLE
                requireView().findViewById<View>(R.id.layoutNext).setOnClickListener(null)
            } else {
                requireView().findViewById<TextView>(R.id.textViewNextLabel).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imageViewNext).visibility = View.VISIBLE
                // When isLastSheet is set, the label shows the end-of-tour text and the title
                // collapses with GONE; otherwise the continue label and the next title are shown.
                // Both cases open the next sheet on tap.
                if (!next.isLastSheet) {
                    requireView().findViewById<TextView>(R.id.textViewNextLabel)
                        .setText(activity.getString(R.string.text_continue))
                    val nextTitleView = requireView().findViewById<TextView>(R.id.textViewNextTitle)
                    nextTitleView.text = next.label
                    nextTitleView.visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.textViewNextLabel)
                        .setText(activity.getString(R.string.end_tour))
                    val nextTitleView = requireView().findViewById<TextView>(R.id.textViewNextTitle)
                    nextTitleView.text = ""
                    nextTitleView.visibility = View.GONE
                }
                val nextId = next.id
                requireView().findViewById<View>(R.id.layoutNext).setOnClickListener {
                    SheetNavigator.openTour(
                        activity, nextId, categoryId, fromTour = true
                    )
                }
            }
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutTour).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutTour)
                .setBackgroundColor(accentColor)
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutTour).visibility = View.GONE
        }
        // A product sheet places a ProductSheetFragment in its frame, and replace swaps out any
        // earlier one on each rebind. A gallery sheet only refreshes the gallery adapter and
        // returns, skipping the slider, the info block and the detail list.
        if (sheet.type == Sheet.productType) {
            requireView().findViewById<FrameLayout>(R.id.frameLayoutProduct).visibility = View.VISIBLE
            childFragmentManager.beginTransaction().replace(
                R.id.frameLayoutProduct,
                ProductSheetFragment.newInstance(sheetId, false), "ProductFragment"
            ).commit()
        } else if (sheet.type == Sheet.galleryType) {
            (requireView().findViewById<RecyclerView>(R.id.recyclerViewGallery)?.adapter as? SheetAdapter)
                ?.setItems(sheet.photos)
            return
        }
        // The copy hands the adapter a plain list instead of the live Realm list.
        val photos = sheet.photos.toList()
        // With no photos, the adapter is emptied before it is hidden, so no earlier images remain.
        // The unchecked cast depends on onViewCreated having installed a SliderAdapter and throws
        // otherwise.
        if (photos.isEmpty()) {
            val sliderAdapter =
                requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages).adapter as SliderAdapter<SheetImage>
            sliderAdapter.replaceItems(emptyList<SheetImage>(), false)
            requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages).visibility = View.GONE
            requireView().findViewById<TabLayout>(R.id.tabLayoutImages).visibility = View.GONE
        } else {
            requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages)
                .visibility = View.VISIBLE
            // Tabs are linked to the pager only when there are two or more photos, and the same
            // flag goes to replaceItems.
            val showTabs = photos.size > 1
            if (showTabs) {
                requireView().findViewById<TabLayout>(R.id.tabLayoutImages).also {
                    it.visibility = View.VISIBLE
                    it.setupWithViewPager(
                        requireView().findViewById<ViewPagerCustomDuration>(
                            R.id.viewPagerImages
                        ), true
                    )
                }
            } else {
                requireView().findViewById<TabLayout>(R.id.tabLayoutImages).visibility = View.GONE
            }
            val sliderAdapter =
                requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages).adapter as SliderAdapter<SheetImage>
            sliderAdapter.replaceItems(photos.toList(), showTabs)
        }

        // The info block is shown for every sheet but galleries.
        val hasInfo = sheet.type != Sheet.galleryType
        if (!hasInfo) {
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutInfo)
                .visibility = View.GONE
        } else {
            // Audio needs both a non-empty URL and a positive duration. Seconds are turned into
            // milliseconds, so 95 s becomes 95000.
            if (sheet.audioUrl.isNotEmpty() && sheet.audioDurationSeconds > 0) {
                requireView().findViewById<AudioPlayerView>(R.id.audioPlayerView).also { view ->
                    view.setupAudio(
                        MediaPlayerManager.AudioItem(
                            source = MediaPlayerManager.AudioItem.Source.Url(sheet.audioUrl),
                            title = sheet.audioTitle,
                            metadata = AudioInfoSheet(
                                sheetTitle = sheet.audioTitle,
                                sheetId = sheetId,
                                durationMilliseconds = sheet.audioDurationSeconds * 1000,
                                categoryId = categoryId
                            )
                        )
                    )
                    // The view receives the current state at once instead of waiting for the
                    // observer; the double bang requires the view model to already hold a state.
                    val state = audioPlayerViewModel.state.value!!
                    view.setState(state)
                }
                requireView().findViewById<AudioPlayerView>(R.id.audioPlayerView).visibility = View.VISIBLE
            } else {
                requireView().findViewById<AudioPlayerView>(R.id.audioPlayerView).visibility = View.GONE
            }
            // Text direction follows the locale the title actually resolved to, so a right-to-left
            // translation lays out the title and the info block right to left even inside a
            // left-to-right app.
            val translationEnabled = mainAppViewModel.translationEnabled.value!!
            val currentLocale = mainAppViewModel.appLocale.value!!
            val titleText = SheetTextResolver.resolveTranslation(sheet, translationEnabled, currentLocale)
            val locale = SheetTextResolver.resolveLocale(sheet, translationEnabled, currentLocale)
            requireView().findViewById<TextView>(R.id.textViewTitle).text = (titleText?.text) ?: ""
            requireView().findViewById<TextView>(R.id.textViewTitle)
                .setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(locale))
            requireView().findViewById<TextView>(R.id.textViewTitle)
                .setTextDirection(
                    if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_LTR) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_RTL
                )
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutInfo)
                .setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(locale))
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutInfo)
                .setTextDirection(
                    if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_LTR)
                        View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_RTL
                )

            requireView().findViewById<TextView>(R.id.textViewPlace)
                .setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(locale))
            requireView().findViewById<TextView>(R.id.textViewSchedule)
                .setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(locale))
            requireView().findViewById<TextView>(R.id.textViewPrice)
                .setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(locale))
            requireView().findViewById<TextView>(R.id.textViewRef)
                .setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(locale))

            TextBinder.bind(
                requireView().findViewById<TextView>(R.id.textViewPlace),
                sheet.place
            )
            // Info sheets bind a fixed literal to the price view rather than a formatted price.
            // For other sheets a null price passes null to TextBinder.
            if (sheet.type != Sheet.infoType)
                TextBinder.bind(
                    requireView().findViewById<TextView>(R.id.textViewPrice),
                    sheet.price?.let {
                        PriceFormatter.formatPrice(
                            activity, it.toDouble()
                        )
                    })
            else
                TextBinder.bind(
                    requireView().findViewById<TextView>(R.id.textViewPrice), "5.18.8"
                )

            // Reference line: non-default kinds wrap a non-empty reference in a label string,
            // default kinds show it as is, and an empty reference becomes null in both cases. Info
            // sheets instead show the preferences timestamp, in seconds multiplied by 1000 for
            // milliseconds, in the activity's long date format.
            if (sheet.type != Sheet.infoType) {
                if (sheet.kind != SheetKind.DEFAULT.value) {
                    TextBinder.bind(
                        requireView().findViewById<TextView>(R.id.textViewRef),
                        sheet.referenceText.takeIf { it.isNotEmpty() }
                            ?.let { activity.getString(R.string.sheet_ref_label_start, it) })
                } else {
                    TextBinder.bind(
                        requireView().findViewById<TextView>(R.id.textViewRef),
                        sheet.referenceText.ifEmpty { null })
                }
            } else {
                TextBinder.bind(
                    requireView().findViewById<TextView>(R.id.textViewRef),
                    activity.dateFormatLong.format(Date().also { d ->
                        d.time = activity.getAppPreferences().timestamp * 1000
                    })
                )
            }
            // The populator decides the tag layout's visibility, and the wrapper copies it, so an
            // empty tag area takes no space.
            val tagLayout = requireView().findViewById<TagContainerLayout>(R.id.tagContainerLayout)
            TaxonomyTagPopulator.populateTags(activity, tagLayout, sheet)
            if (requireView().findViewById<TagContainerLayout>(R.id.tagContainerLayout).visibility == View.GONE) {
                requireView().findViewById<InterceptFrameLayout>(R.id.interceptFrameLayoutTags).visibility =
                    View.GONE
            } else {
                requireView().findViewById<InterceptFrameLayout>(R.id.interceptFrameLayoutTags).visibility =
                    View.VISIBLE
            }
            // Resets the action button to the plain unlocked look with 6 dp corners before the
            // branch below, so a rebind never keeps an earlier sheet's icons or tint.
            requireView().findViewById<ImageView>(R.id.imageViewActionSecondary).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imageViewAction).visibility = View.GONE
            val actionBtn = requireView().findViewById<LinearLayout>(R.id.linearlayoutAction)
            val greenBase = ContextCompat.getColor(activity, R.color.action_button_green)
            ViewStyler.applyRippleBackground(
                actionBtn,
                greenBase,
                false,
                ViewStyler.buildCornerRadii(
                    true, true, Dimens.dpToPx(activity, 6f)
                ),
                Dimens.dpToPx(activity, 1f).toInt()
            )
            requireView().findViewById<TextView>(R.id.textViewAction).setTextColor(Color.WHITE)
            // An empty action type, or the explicit no-action type, hides the button and removes
            // its listener.
            if (sheet.actionType.isNotEmpty() && sheet.actionType != Sheet.noActionType) {
                requireView().findViewById<TextView>(R.id.textViewAction).setTextColor(Color.WHITE)
                requireView().findViewById<TextView>(R.id.textViewAction).text =
                    sheet.actionValue.capitalize()
                // A tap does nothing once the sheet has left the database; otherwise it opens the
                // detail for the sheet captured at bind time.
                requireView().findViewById<LinearLayout>(R.id.linearlayoutAction).setOnClickListener { view ->
                    if (activity.dao.sheetDao().findById(sheetId) != null) {
                        SheetNavigator.openSheetDetail(activity, sheet, categoryId)
                    }
                }
                // Product sheets keep the plain look, and phone and email share one icon. Any
                // other action type keeps the reset style with no icon.
                if (!sheet.type.equals(Sheet.productType, ignoreCase = true)) {
                    if (sheet.actionType == Sheet.phoneActionType || sheet.actionType == Sheet.emailActionType) {
                        styleActionButton(R.drawable.ic_action_phone, sheet)
                    } else if (sheet.actionType == Sheet.webActionType) {
                        styleActionButton(R.drawable.ic_action_web, sheet)
                    } else if (sheet.actionType == Sheet.mapActionType) {
                        styleActionButton(R.drawable.ic_action_map, sheet)
                    }
                }
                requireView().findViewById<LinearLayout>(R.id.linearlayoutAction).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.linearlayoutAction).setOnClickListener(null)
                requireView().findViewById<LinearLayout>(R.id.linearlayoutAction).visibility = View.GONE
            }
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutInfo)
                .visibility = View.VISIBLE
        }
        // Rows are collected in display order: description, occurrences, technical sections,
        // addresses, contacts, complementary info, suggestions, then sheets from the same
        // category.
        val items = mutableListOf<Any>()
        if (!sheet.description.isBlank()) {
            items.add(SheetInfoItem(sheet))
        }
        // Both date formats are the full style in the resolved locale. Without a matching
        // occurrence, the date and schedule lines are hidden, although occurrence groups can still
        // be listed below.
        if (sheet.isScheduled) {
            val translationEnabled = mainAppViewModel.translationEnabled.value!!
            val currentLocale = mainAppViewModel.appLocale.value!!
            val locale = SheetTextResolver.resolveLocale(sheet, translationEnabled, currentLocale)
            requireView().findViewById<TextView>(R.id.textViewDate).setTextColor(accentColor)
            if (occurrence != null) {
                TextBinder.bind(
                    requireView().findViewById<TextView>(R.id.textViewDate),
                    SheetTimeFormatter.formatDateRange(
                        activity.getAppPreferences().cutOffTime,
                        occurrence,
                        DateFormat.getDateInstance(DateFormat.FULL, locale),
                        DateFormat.getDateInstance(DateFormat.FULL, locale)
                    )
                )
                TextBinder.bind(
                    requireView().findViewById<TextView>(R.id.textViewSchedule),
                    SheetTimeFormatter.formatTimeRange(occurrence)
                )
            } else {
                requireView().findViewById<TextView>(R.id.textViewDate).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.textViewSchedule).visibility = View.GONE
            }
            // Groups are built only for two or more occurrences. Each key pairs the start day with
            // the end day, or with null, both at start of day and computed with cutOffTime, so two
            // occurrences on the same day at different hours share a group. groupBy keeps keys in
            // the order they first appear.
            val cutOffTime = activity.getAppPreferences().cutOffTime
            if (sheet.occurrences.size > 1) {
                items.add(TitleItem(activity.getString(R.string.sheet_title_occurrences)))
                val grouped = sheet.occurrences.groupBy { occ ->
                    val start = SheetTimeFormatter.getStartDate(occ, cutOffTime).toCalendar().startOfDay()
                    val end = SheetTimeFormatter.getEndDate(occ, cutOffTime)
                    Pair(start.time, end?.toCalendar()?.startOfDay()?.time)
                }
                for (entry in grouped.entries) {
                    items.add(SheetDetailAdapter.OccurrenceGroup(entry))
                }
            }
        } else {
            requireView().findViewById<TextView>(R.id.textViewDate).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textViewSchedule).visibility = View.GONE
        }
        val screen = sheet.screen
        val techSections = screen?.sections
        // Technical sections are added as they are, under one header, only when the screen exists
        // and has at least one section.
        if (!techSections.isNullOrEmpty()) {
            items.add(TitleItem(activity.getString(R.string.sheet_section_title_fiche_technique)))
            items.addAll(techSections)
        }
        // Addresses appear unless the sheet hides them. The map row is added only when some place
        // maps to a position, and tapping it opens the map screen for this sheet. hasNoGeo can be
        // true only for a single place whose coordinates are null; with two or more places it is
        // always false.
        if (!sheet.addressesHidden) {
            val places = sheet.places
            if (!places.isEmpty()) {
                items.add(TitleItem(activity.getString(R.string.addresses)))
                val geos = places.mapNotNull { place -> PlaceGeoMapper.toLatLng(place) }
                if (geos.isNotEmpty()) {
                    val singlePlaceList = if (places.size == 1) places else null
                    val hasNoGeo = singlePlaceList?.firstOrNull()?.let { it.coordinates == null } ?: false
                    items.add(
                        SheetDetailAdapter.MapItem(
                            geos,
                            hasNoGeo
                        ) { SheetNavigator.openMap(activity, sheetId, categoryId) }
                    )
                }
                items.addAll(places)
            }
        }
        val contacts = sheet.contacts
        val contactsExtra = sheet.contactsExtra
        // Contacts and their extra list share one header, added when either list is non-empty; the
        // complementary info below follows the same rule.
        if (!contacts.isEmpty() || !contactsExtra.isEmpty()) {
            items.add(TitleItem(activity.getString(R.string.sheet_section_title_contact)))
            if (!contacts.isEmpty()) items.addAll(contacts)
            if (!contactsExtra.isEmpty()) items.addAll(contactsExtra)
        }
        val complementaryInfo = sheet.complementaryInfo
        val complementaryInfoExtra = sheet.complementaryInfoExtra
        if (!complementaryInfo.isEmpty() || !complementaryInfoExtra.isEmpty()) {
            items.add(
                TitleItem(
                    activity.getString(R.string.sheet_section_title_informations_complementaires)
                )
            )
            if (!complementaryInfo.isEmpty()) items.addAll(complementaryInfo)
            if (!complementaryInfoExtra.isEmpty()) items.addAll(complementaryInfoExtra)
        }
        // Null entries and invalid or unavailable sheets are dropped. The sheet's own
        // suggestionsTitle is used when non-empty, and the default string otherwise.
        val relatedEntries = sheet.relatedSheets.toList()
        if (relatedEntries.isNotEmpty()) {
            val availableSheets = relatedEntries.mapNotNull { entry -> entry }
                .filter { it.isValid && SheetAvailability.isAvailable(it) }
            if (availableSheets.isNotEmpty()) {
                val title = sheet.suggestionsTitle.takeIf { it.isNotEmpty() }
                    ?: activity.getString(R.string.sheet_section_title_suggestions)
                items.add(TitleItem(title))
                items.add(SheetsItem(activity, availableSheets, category, true))
            }
        }
        // The same-category block needs a category link and a found category, and it is skipped
        // for default-kind sheets opened from the root or the all category. The query runs
        // synchronously on each bind, results are filtered using the user's last known location,
        // and this sheet is excluded.
        if (sheet.isLinkedToCategory && category != null
            && !(sheet.kind == SheetKind.DEFAULT.value
                && (category.id == Category.rootCategoryId || category.id == Category.allCategoryId))
        ) {
            val query = activity.dao.sheetDao()
                .sheetsForCategory(category, isAgendaFuture, true, true)
            val filtered = query.findAll().filterByCategory(
                category, activity.mUserLocationViewModel.location.value
            ).filter { it.id != sheetId }
            if (filtered.isNotEmpty()) {
                items.add(TitleItem(activity.getString(R.string.in_the_same_category)))
                items.add(SheetsItem(activity, filtered, category, false))
            }
        }
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewSheet)?.adapter
                as? SheetDetailAdapter)?.also { adapter ->
            adapter.setShareable(sheet.isShareable)
            // The sheet and the share flag are handed over before the rows, and showActionsButton
            // goes along with the rows.
            adapter.setSheet(sheet)
            adapter.setItems(items, showActionsButton)
        }
    }

    /**
     * Only an OK result for FavoriteResult's request code has an effect: the favorite FAB is
     * tinted with the favorite or the plain color. A missing extra, or one of the wrong type,
     * returns early.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FavoriteResult.requestCode && resultCode == Activity.RESULT_OK) {
            val action = data?.getSerializableExtra(FavoriteResult.extraKey)
                    as? FavoriteResult.Action ?: return
            when (action) {
                FavoriteResult.Action.ADD_TO_FAVORITES -> {
                    requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonFavorite)
                        .setColorFilter(FavoriteButtons.favoriteColor(activity, true))
                }

                FavoriteResult.Action.REMOVE_FROM_FAVORITES -> {
                    requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonFavorite)
                        .setColorFilter(FavoriteButtons.favoriteColor(activity, false))
                }

                else -> {}
            }
        }
    }

    /**
     * Listeners are attached on every start and removed in onStop, so a stopped fragment never
     * rebinds. The first schedule load after starting triggers a full bind.
     */
    override fun onStart() {
        super.onStart()
        observeSchedule()
        observeAds()
    }

    /**
     * True only after a change found the sheet gone while another page was current.
     */
    override fun shouldPopBackStack(): Boolean {
        return sheetUnavailable
    }

    /**
     * Detaches everything attached since onStart, including the sheet listener that the schedule
     * callback installed.
     */
    override fun onStop() {
        adsResults?.removeAllChangeListeners()
        // The ads listener is added again on start, which posts the dialog again for an unseen ad.
        adHandler?.removeCallbacksAndMessages(null)
        scheduleResults?.removeAllChangeListeners()
        watchedSheet?.removeAllChangeListeners()
        super.onStop()
    }

    /**
     * One-time setup for the chosen mode; bindSheet later fills and updates only what is built
     * here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isGallery) {
            // Gallery mode gets a SheetAdapter for this sheet, with a header decoration styled
            // from the application's section header style.
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewGallery)
            val headerItemDecoration =
                HeaderItemDecoration((requireContext().applicationContext as BaseApplication).sectionHeaderStyle)
            recyclerView.addItemDecoration(headerItemDecoration)
            requireView().findViewById<RecyclerView>(R.id.recyclerViewGallery)
                .setAdapter(SheetAdapter(activity, sheetId))
        } else {
            requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages)
                .setScrollDurationFactor(5.0)
            (requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages)).also { viewPager ->
                viewPager.layoutParams.also { lp ->
                    val gridColumnWidth = Dimens.getScreenWidth(activity) / 3
                    lp.height =
                        (gridColumnWidth * if (activity.resources.getBoolean(R.bool.isTablet)) 1.8f else 2f).toInt()
                    viewPager.layoutParams = lp
                }
            }
            // The slider scrolls infinitely, and its page binder pads the caption, sets the
            // caption text, disables zoom, loads the image and wires a tap.
            requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages).setAdapter(
                SliderAdapter(
                    activity, { page: View, sheetImage: SheetImage, position: Int ->
                        val imageView = page.findViewById<PhotoView>(R.id.imageViewSheetPhoto)
                        val imageLegendView =
                            page.findViewById<TextView>(R.id.textViewPhotoLegend)
                        // The count is read from the pager each time a page binds. A single page
                        // gets 16 dp of bottom caption padding and more pages get 34 dp; a null
                        // adapter leaves the padding unchanged.
                        val count = requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages)
                            ?.adapter?.count
                        if (count != null) {
                            if (count == 1) {
                                imageLegendView.setPadding(
                                    imageLegendView.paddingStart,
                                    imageLegendView.paddingTop,
                                    imageLegendView.paddingEnd,
                                    Dimens.dpToPx(imageLegendView.context, 16f).toInt()
                                )
                            } else {
                                imageLegendView.setPadding(
                                    imageLegendView.paddingStart,
                                    imageLegendView.paddingTop,
                                    imageLegendView.paddingEnd,
                                    Dimens.dpToPx(imageLegendView.context, 34f).toInt()
                                )
                            }
                        }
                        TextBinder.bind(imageLegendView, sheetImage.caption)
                        imageView.setZoomable(
                            false
                        )
                        // A downloaded large image file recorded in Realm is preferred, then the
                        // remote large URL. If neither exists, the drawable is cleared, so the
                        // page shows no image at all.
                        val imageFile = QueryBuilder.queryImageFile(
                            activity.dao.realm, ImageFile.TYPE_SHEET_LARGE, sheetId, sheetImage.imageKey
                        ).findFirst()
                        (if (imageFile != null && imageFile.path.isNotEmpty()) Picasso.get()
                            .load(File(imageFile.path)) else if (sheetImage.largeImageUrl.isBlank()) null
                        else Picasso.get().load(sheetImage.largeImageUrl))?.centerCrop()?.fit()?.also {
                            it.into(imageView)
                        } ?: imageView.setImageDrawable(null)
                        // The photo's own sheet id and the page position are captured to open the
                        // photo screen.
                        val photoSheetId = sheetImage.sheetId
                        (page).setOnClickListener { SheetNavigator.openPhoto(activity, photoSheetId, position) }
                    },
                    R.layout.holder_image_sheet,
                    infiniteScroll = true,
                    viewPager = requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages)
                )
            )
            // Index 0 of the relative compound drawables is the start drawable; if it is absent,
            // setting its filter throws.
            requireView().findViewById<TextView>(R.id.textViewPrice).setTextColor(accentColor)
            requireView().findViewById<TextView>(R.id.textViewPlace).compoundDrawablesRelative[0]
                .colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                accentColor, BlendModeCompat.SRC_ATOP
            )
            requireView().findViewById<TextView>(R.id.textViewSchedule).compoundDrawablesRelative[0]
                .colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                accentColor, BlendModeCompat.SRC_ATOP
            )
            // The detail adapter receives the fragment, color and ids up front, and bindSheet
            // later supplies its rows. Its header decoration is built from the adapter itself,
            // unlike the style-based one in gallery mode.
            SheetDetailAdapter(
                activity, this,
                accentColor, sheetId, techSheetClientId, categoryId, mainAppViewModel
            ).also { adapter ->
                requireView().findViewById<RecyclerView>(R.id.recyclerViewSheet).setAdapter(adapter)
                requireView().findViewById<RecyclerView>(R.id.recyclerViewSheet)
                    .addItemDecoration(HeaderItemDecoration(adapter))
                requireView().findViewById<RecyclerView>(R.id.recyclerViewSheet)
                    .setRecyclerListener(recyclerListener)
            }
            // The player view reads the shared state and sends actions through dispatch. The
            // observer is tied to the view lifecycle, so it stops when the view is destroyed.
            requireView().findViewById<AudioPlayerView>(R.id.audioPlayerView)
                .bindState(audioPlayerViewModel.state, audioPlayerViewModel::dispatch)
            audioPlayerViewModel.state.observe(viewLifecycleOwner) { requireView().findViewById<AudioPlayerView>(R.id.audioPlayerView).setState(it) }
        }
        // Style FAB icons with theme color
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonCalendar)
            .setColorFilter(accentColor)
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonShare)
            .setColorFilter(accentColor)
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonMenu)
            .setColorFilter(Color.WHITE)
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonMenu)
            .backgroundTintList = ColorStateList.valueOf(accentColor) // BG = theme color
        // The favorite button starts hidden; bindSheet and the menu decide its visibility later.
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonFavorite)
            ?.visibility = View.GONE
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButtonMenu).setOnClickListener {
            // actionMenuOpen tracks whether the menu is open, so each tap toggles between the two.
            if (!actionMenuOpen) showActionButtons() else hideActionButtons()
        }
    }

    /**
     * Empty until the first valid sheet change.
     */
    override fun toolbarTitle(): String {
        return subtitle
    }

    /**
     * Writes the same keys that onCreate reads, so a restored fragment does not depend on its
     * original arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_SHEET_ID, sheetId)
        outState.putString(ARG_CATEGORY_ID, categoryId)
        outState.putBoolean(ARG_IS_GALLERY, isGallery)
        outState.putString(ARG_TECH_SHEET, techSheetClientId)
        outState.putString(ARG_SHEET_OCCURRENCE_ID, sheetOccurrenceId)
        outState.putBoolean(ARG_IS_AGENDA, isAgendaFuture)
    }

    companion object {
        /**
         * These key strings are what saved states and argument bundles are read back with, so
         * changing one drops the stored value.
         */
        private const val ARG_IS_AGENDA = "isAgendaFutur"
        private const val ARG_SHEET_OCCURRENCE_ID = "sheetOccurrenceId"

        private const val ARG_SHEET_ID:String = "sheet_id"

        private const val ARG_CATEGORY_ID:String = "categoryId"

        private const val ARG_IS_GALLERY:String = "isGallery"
        private const val ARG_TECH_SHEET = "techSheetClientId"

        val tag: String = "GalleryFragment"

        /**
         * Gallery mode is fixed here from the sheet type and cannot change afterwards. A null
         * sheetOccurrenceId means no specific occurrence, and isAgendaFuture is passed on to the
         * same-category query.
         */
        fun newInstance(
            sheet: Sheet,
            categoryId: String?,
            techSheetClientId: String? = null,
            sheetOccurrenceId: String?,
            isAgendaFuture: Boolean
        ): SheetFragment {
            return SheetFragment().also { fragment ->
                fragment.arguments = Bundle().also { bundle ->
                    bundle.putString(ARG_CATEGORY_ID, categoryId)
                    bundle.putString(ARG_SHEET_ID, sheet.id)
                    bundle.putBoolean(ARG_IS_GALLERY, sheet.type == Sheet.galleryType)
                    bundle.putString(ARG_TECH_SHEET, techSheetClientId)
                    bundle.putString(ARG_SHEET_OCCURRENCE_ID, sheetOccurrenceId)
                    bundle.putBoolean(ARG_IS_AGENDA, isAgendaFuture)
                }
            }
        }
    }
}
