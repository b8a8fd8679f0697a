/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and one fragment container, starting
 * on HomeFragment. Toolbar actions, drawer entries, colours and orientation are recomputed from
 * the current fragment and the stored AppEnvironment each time the back stack changes. Deep links
 * reach openLink from the launch intent or from onNewIntent. A link that opens is saved so a
 * recreated activity does not open it again; a push link that cannot open yet is kept and retried
 * when the app update lifecycle reports SUCCESS_UPDATE. Realm queries started in onStart and
 * cleared in onStop set the cart badge and show or hide drawer entries.
 */
package com.mirivia.app720.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.lifecycles.App360UpdateLifecycle
import com.mirivia.app720.app.lifecycles.CronLifecycle
import com.mirivia.app720.app.lifecycles.UserApp360Lifecycle
import com.mirivia.app720.app.lifecycles.UserLifecycle
import com.mirivia.app720.common.fix.ViewPagerFixed
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.mirivia.app720.app.features.audio.MediaPlayerManager
import com.mirivia.app720.app.features.audio.AudioPlayerViewModel
import backpress.BackPressAware
import app.base.BaseActivity
import app.base.UserLocationActivity
import cart.CartFragment
import catalog.CatalogFragment
import content.ContentFragment
import core.AppUpdateState
import extensions.forCurrentApp
import extensions.isAvailable
import extensions.validItems
import gallery.GalleryFragment
import helpers.PaymentHelper
import app.commerce.helpers.PhoneCallDialog
import com.mirivia.app720.app.features.home.HomeFragment
import interfaces.ShareableFragment
import interfaces.ToolbarTitleProvider
import io.realm.RealmResults
import items.ItemFragment
import links.LinkType
import location.LocationViewModel
import logging.Logger
import app.translation.MainAppViewModel
import media.MediaFragment
import app.model.AppEnvironment
import app.model.CartItem
import app.model.Offer
import app.model.Sheet
import app.navigation.SheetNavigator
import search.SearchFragment
import app.sheets.SheetFragment
import app.theme.ThemeColorResolver
import user.UserFragment
import utils.ActivityUtils.hasLocationPermission
import utils.ActivityUtils.hideKeyboard
import utils.saveLastLocation
import utils.setBadgeCount
import java.text.DateFormat
import java.util.LinkedHashMap
import java.util.Locale
import com.lesscouts.janu.R

/**
 * Listens for back stack changes and drawer item taps itself, so onBackStackChanged and
 * onNavigationItemSelected are wired in onCreate by passing this.
 */
class AppActivity : UserLocationActivity(),
    FragmentManager.OnBackStackChangedListener,
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Each format is built on first access, using the default locale current at that moment.
     */
    val dateFormatMedium: DateFormat by lazy { DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()) }
    val dateFormatLong: DateFormat by lazy { DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()) }
    val dateFormatShort: DateFormat by lazy { DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()) }

    private var dialog: MaterialDialog? = null

    lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    /**
     * Cached preferences record; read it through getAppPreferences, which reloads it when it is
     * null or no longer valid.
     */
    private var appPreferences: AppEnvironment? = null
    lateinit var audioPlayerViewModel: AudioPlayerViewModel
    lateinit var mainAppViewModel: MainAppViewModel

    /**
     * Type and id of the last link that opened. They are written to the saved state and compared
     * in onCreate so the same intent extras are not handled twice after recreation.
     */
    private var pendingLinkType: String? = null
    private var pendingLinkValue: String? = null
    /**
     * Push link that could not be opened when it arrived; onAppUpdateState replays it once on
     * SUCCESS_UPDATE and then clears it.
     */
    var pendingLink: Pair<String, String?>? = null
        private set

    private var userLifecycle: UserLifecycle? = null
    /**
     * Kept so onAppUpdateState can toggle updateAllowed, cancel its timer or resume its downloads.
     */
    var appUpdateLifecycle: App360UpdateLifecycle? = null
        private set

    /**
     * Live async query results; holding them keeps their change listeners registered between
     * onStart and onStop.
     */
    private var cartItems: RealmResults<CartItem>? = null
    private var games: RealmResults<Sheet>? = null
    private var sheetsAbout: RealmResults<Sheet>? = null
    private var surveyQuestions: RealmResults<Offer>? = null

    /**
     * Toolbar action items stay null until onCreateOptionsMenu runs, so every use goes through ?.
     * and is skipped before then.
     */
    private var menuItemSearch: MenuItem? = null
    private var menuItemCart: MenuItem? = null
    private var menuItemQrCode: MenuItem? = null
    var menuItemShare: MenuItem? = null
        private set
    private var menuItemCall: MenuItem? = null

    /**
     * Drawer items, assigned in onCreate; the Realm listeners added in onStart toggle the last
     * three of them, so onCreate must run first.
     */
    lateinit var menuEstablishment: MenuItem
    lateinit var menuItemDrawerWidgetSurvey: MenuItem
    lateinit var menuItemGameResults: MenuItem
    lateinit var menuItemInfoApp: MenuItem
    lateinit var menuItemLang: MenuItem

    /**
     * Lookup cache for getCachedView; the map is insertion-ordered and only holds views that were
     * found.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Builds the layout, drawer and lifecycle observers, then restores the last opened link and
     * handles the launch intent. Drawer items must be stored before onStart, whose Realm listeners
     * use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = this.dao.preferences().load()

        setContentView(R.layout.activity_app)
        setSupportActionBar(findViewById(R.id.toolbar))
        this.supportActionBar!!.setDisplayShowTitleEnabled(false)
        this.findViewById<TextView>(R.id.toolbarTitle).text = preferences?.title
        this.myPreferenceManager.onAppStarted()

        this.supportFragmentManager.addOnBackStackChangedListener(this)
        // After recreation the FragmentManager restores the previous fragment, so HomeFragment is
        // added only when the container is empty; commitAllowingStateLoss lets the commit go
        // through even if state was already saved.
        if (this.supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            this.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, HomeFragment(), HomeFragment.fragmentTag)
                .commitAllowingStateLoss()
        }


        // getAppPreferences throws IllegalStateException if no preferences record exists for the
        // current app, so that record must be present before this screen starts.
        val primaryColor = ThemeColorResolver.primaryColor(this.getAppPreferences())
        (findViewById<Toolbar>(R.id.toolbar)).setBackgroundColor(primaryColor)
        (findViewById<NavigationView>(R.id.navigationView)).setNavigationItemSelectedListener(this)
        (findViewById<NavigationView>(R.id.navigationView)).getHeaderView(0).setBackgroundColor(primaryColor)

        val menu = findViewById<NavigationView>(R.id.navigationView).menu
        val menuItemChangeEstablishment = menu.findItem(R.id.menu_change_establishment)
        menuItemChangeEstablishment.isVisible = false

        val menuItemShareApp = menu.findItem(R.id.share_app)
        // The literal is not blank, so the share entry is shown.
        menuItemShareApp.isVisible = !"http://share.example/app".isBlank()

        val menuItemEstablishment = menu.findItem(R.id.menu_establishment)
        this.menuEstablishment = menuItemEstablishment

        val menuItemInfoApp = menu.findItem(R.id.info_app)
        this.menuItemInfoApp = menuItemInfoApp

        val menuItemDrawerWidgetSurvey = menu.findItem(R.id.menu_survey)
        menuItemDrawerWidgetSurvey.icon?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor("#FF9F00"), BlendModeCompat.SRC_ATOP))
        this.menuItemDrawerWidgetSurvey = menuItemDrawerWidgetSurvey

        val menuItemLang = menu.findItem(R.id.menu_lang)
        this.menuItemLang = menuItemLang

        val menuItemGameResults = menu.findItem(R.id.menu_game_results)
        // mutate gives this icon its own drawable state, so the pink filter does not tint other
        // places that share the same drawable.
        val unwrappedDrawable = menuItemGameResults.icon?.mutate()
        val color = ContextCompat.getColor(this, R.color.game_pink)
        unwrappedDrawable?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP))
        this.menuItemGameResults = menuItemGameResults



        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        this.actionBarDrawerToggle = object : ActionBarDrawerToggle(this, findViewById<DrawerLayout>(
            R.id.drawerLayout), findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // Hides the soft keyboard whenever the drawer slides open.
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                hideKeyboard(this@AppActivity)
            }
        }

        // Set the actionbar to use the custom toggler
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(this.actionBarDrawerToggle)

        // Allow toggling the app icon button, open/close drawer
        this.supportActionBar!!.setHomeButtonEnabled(true)
        // Start with the hamburger icon; onBackStackChanged swaps it for an up arrow once entries
        // are on the back stack.
        this.actionBarDrawerToggle.isDrawerIndicatorEnabled = true
        this.actionBarDrawerToggle.syncState()
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        // ActivityLifecycle
        this.lifecycle.addObserver(UserApp360Lifecycle(this).also { this.userLifecycle = it })
        // UserLifecycle and App360UpdateLifecycle are kept in fields for drawer actions and update
        // callbacks; the cron observer is only registered.
        this.lifecycle.addObserver(App360UpdateLifecycle(this).also { this.appUpdateLifecycle = it })
        this.lifecycle.addObserver(CronLifecycle(this))

        // ViewModelProvider keeps one instance per activity, so this factory runs only on the
        // first get; later gets in onStart and onRequestPermissionsResult return that instance.
        // The factory builds only LocationViewModel and throws IllegalArgumentException for any
        // other class.
        ViewModelProvider(this, object: ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                if (modelClass.isAssignableFrom(LocationViewModel::class.java)) {
                    return LocationViewModel(this@AppActivity) as T
                }
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }).get(LocationViewModel::class.java)


        // onSaveInstanceState
        this.pendingLinkType = savedInstanceState?.getString(BaseActivity.extraLinkType)
        this.pendingLinkValue = savedInstanceState?.getString(BaseActivity.extraLinkId)
        val linkType = this.intent?.getStringExtra(BaseActivity.extraLinkType)
        val linkValue = this.intent?.getStringExtra(BaseActivity.extraLinkId)
        // If the intent still carries the link that was already opened before recreation (for
        // example type sheet, id 42 in both), its extras are removed so handleIntent does not open
        // it again.
        if (linkType != null && linkType == this.pendingLinkType && linkValue == this.pendingLinkValue) {
            this.intent.removeExtra(BaseActivity.extraLinkType)
            this.intent.removeExtra(BaseActivity.extraLinkId)
        }

        this.intent?.let {
            handleIntent(it)
        }

    }

    /**
     * A null intent returns before super is called and is ignored; any other intent goes through
     * the same handleIntent path as the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        intent ?: return

        super.onNewIntent(intent)

        this.dao.preferences().load()

        handleIntent(intent)
    }

    /**
     * Audio actions are matched by the simple class name carried in the intent action. Other
     * intents are first checked for a payment return URI and then for link extras, so one intent
     * can trigger both.
     */
    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            MediaPlayerManager.AudioAction.PlayPause::class.simpleName -> { this.audioPlayerViewModel.dispatch(MediaPlayerManager.AudioAction.PlayPause()) }
            MediaPlayerManager.AudioAction.Stop::class.simpleName -> { this.audioPlayerViewModel.dispatch(MediaPlayerManager.AudioAction.Stop()) }
            else -> {
                val uri = intent.data
                // A URI with host payment counts as paid only when its status query parameter is
                // exactly paid; any other value, or no parameter, shows the error dialog.
                if (uri != null && uri.host == "payment") {
                    if (uri.getQueryParameter("status") == "paid") {
                        PaymentHelper.onPaymentSuccess(this)
                    } else {
                        MaterialDialog.Builder(this)
                            .content(this.getString(R.string.error))
                            .iconRes(R.drawable.ic_error)
                            .positiveText(android.R.string.ok)
                            .show()
                    }
                }

                val linkType = intent.getStringExtra(BaseActivity.extraLinkType)
                val linkId = intent.getStringExtra(BaseActivity.extraLinkId)
                // A missing, empty or home link type stops here because the home screen is already
                // the root fragment.
                if (linkType.isNullOrEmpty() || linkType == LinkType.home) return
                openLink(linkType, linkId, true)
            }
        }
    }

    /**
     * Restarts the Realm observers removed in onStop, then calls onBackStackChanged so the toolbar
     * matches the current fragment.
     */
    override fun onStart() {
        super.onStart()

        // Database
        this.observeCartItems()
        this.observeSheetsAbout()
        this.observeSurveyQuestions()
        this.observeGames()

        // FragmentLifecycle
        this.onBackStackChanged()

        // Runtime permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Runs only on Android Q and later. With permission, location is refreshed only if an
        // earlier start had recorded it as missing; without permission, the flag is set once and
        // later starts leave it as it is.
        val hasPermission = hasLocationPermission(this)
        if (hasPermission) {
            if (!this.myPreferenceManager.locationPermissionMissing) return
            ViewModelProvider(this, object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    if (modelClass.isAssignableFrom(LocationViewModel::class.java)) {
                        return LocationViewModel(this@AppActivity) as T
                    }
                    throw IllegalArgumentException("Unknown ViewModel class")
                }
            }).get(LocationViewModel::class.java).updateLocation()
        } else {
            if (this.myPreferenceManager.locationPermissionMissing) return
            this.myPreferenceManager.locationPermissionMissing = true
        }
    }


    /**
     * Listeners are removed so Realm callbacks stop touching the UI while stopped; onStart adds
     * them again.
     */
    override fun onStop() {
        this.cartItems?.removeAllChangeListeners()
        this.sheetsAbout?.removeAllChangeListeners()
        this.surveyQuestions?.removeAllChangeListeners()
        this.games?.removeAllChangeListeners()
        this.dialog?.dismiss()
        super.onStop()
    }

    /**
     * Stores the last opened link so onCreate can recognise the same intent extras after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(BaseActivity.extraLinkType, this.pendingLinkType)
        outState.putString(BaseActivity.extraLinkId, this.pendingLinkValue)
    }

    /**
     * The menu is built after onCreate, so the toolbar action fields are assigned here. The badge
     * starts from the current cart, for example quantities 2 and 3 give 5, or 0 if the query has
     * not been created.
     */
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.actions, menu)
        this.menuItemSearch = menu.findItem(R.id.action_search)
        val actionCart = menu.findItem(R.id.action_cart)
        // A custom action view does not route taps to onOptionsItemSelected, so the click listener
        // below opens the cart itself.
        actionCart.setActionView(LayoutInflater.from(this).inflate(R.layout.tab_number, null))
        if (actionCart.actionView != null) {
            val backgroundIcon = actionCart.actionView?.findViewById<View>(R.id.background_tab) as ImageView
            val iconDrawable = ContextCompat.getDrawable(this, R.drawable.vector_cart)!!
            backgroundIcon.setImageDrawable(iconDrawable.mutate())
            actionCart.actionView?.setOnClickListener { onCartClick(it) }
            val count = actionCart.actionView?.findViewById<TextView>(R.id.notif_count)
            if (count != null) setBadgeCount(count, this.cartItems?.sumOf { it.quantity } ?: 0)
        }
        this.menuItemCart = actionCart
        this.menuItemQrCode = menu.findItem(R.id.action_qrcode)
        this.menuItemShare = menu.findItem(R.id.action_share)
        this.menuItemCall = menu.findItem(R.id.action_call)
        // Visibility is applied here because the earlier call from onStart ran while these items
        // were still null.
        this.updateMenuVisibility()
        this.applyStatusBarTheme(this.getAppPreferences())
        return true
    }

    /**
     * Every tap is reported as handled, including ids not listed here.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> (this.supportFragmentManager.findFragmentById(R.id.fragment_container) as? ShareableFragment)?.share()
            R.id.action_call -> PhoneCallDialog.showCallConfirmation(this, this.getAppPreferences().phone ?: "")
            R.id.action_cart -> SheetNavigator.openCart(this)
            R.id.action_qrcode -> SheetNavigator.openQrCodeScanner(this)
            R.id.action_search -> {
                val currentFragment = this.supportFragmentManager.findFragmentById(R.id.fragment_container)
                // Search is told to prefer restaurants only when it is opened from the cart
                // screen.
                val restaurantPrefered = (currentFragment is CartFragment)
                SheetNavigator.openSearch(this, restaurantPrefered)
            }
        }
        return true
    }

    /**
     * The toolbar is hidden in landscape and shown in any other orientation.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> this.findViewById<Toolbar?>(R.id.toolbar)?.visibility = View.GONE
            else -> this.findViewById<Toolbar?>(R.id.toolbar)?.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * With an empty back stack the toolbar shows the drawer icon and the bold app title; otherwise
     * it shows an up arrow that calls onBackPressed. updateMenuVisibility runs last, so its
     * per-fragment rules override the item visibility set in showDrawerMenu.
     */
    override fun onBackStackChanged() {
        val fragment = this.supportFragmentManager.findFragmentById(R.id.fragment_container)
        val secondaryColor = Color.WHITE
        val appPreferences = this.getAppPreferences()

        fun showDrawerMenu() {
            this.supportActionBar?.setHomeButtonEnabled(true)
            this.actionBarDrawerToggle.isDrawerIndicatorEnabled = true
            this.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            this.actionBarDrawerToggle.syncState()
            (this.findViewById<TextView>(R.id.toolbarTitle)).text = SpannableStringBuilder(appPreferences.title).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            // These values are set from preferences only; the updateMenuVisibility call at the end
            // of onBackStackChanged overrides them.
            this.menuItemCart?.isVisible = appPreferences.showCart
            this.menuItemCall?.isVisible = appPreferences.showCall
            this.menuItemSearch?.isVisible = appPreferences.showSearch
            this.menuItemQrCode?.isVisible = appPreferences.showQrCode
        }

        fun hideDrawerMenu() {
            this.supportActionBar?.setHomeButtonEnabled(false)
            this.actionBarDrawerToggle.isDrawerIndicatorEnabled = false
            // The up arrow is hidden only on UserFragment when login is required and no user is
            // stored; for example, a required login with an empty user table gives false.
            this.supportActionBar?.setDisplayHomeAsUpEnabled((fragment !is UserFragment || !appPreferences.loginRequired || this.dao.userDao().query().findFirst() != null))
            this.actionBarDrawerToggle.syncState()
            this.actionBarDrawerToggle.setToolbarNavigationClickListener { onBackButtonClick(it) }
        }

        when {
            // A count of zero or below means the root fragment is showing.
            this.supportFragmentManager.backStackEntryCount <= 0 -> showDrawerMenu()
            else -> hideDrawerMenu()
        }
        (this.findViewById<TextView>(R.id.textViewSubtitle)).text = (fragment as? SheetFragment)?.toolbarTitle().orEmpty()

        // Light toolbars tint the navigation icon with the primary colour; other styles tint it
        // white.
        this.findViewById<Toolbar>(R.id.toolbar).run {
            (this.navigationIcon)?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(if (appPreferences.toolbarStyle == AppEnvironment.STYLE_LIGHT) ThemeColorResolver.primaryColor(appPreferences) else secondaryColor, BlendModeCompat.SRC_ATOP))
        }
        // If the fragment asks to pop, updateMenuVisibility pops the back stack, which calls this
        // listener again for the new top fragment.
        this.updateMenuVisibility()
    }

    /**
     * Chooses which toolbar actions show for the fragment now in the container; the first matching
     * branch wins. It also shows the search field only on SearchFragment, forces portrait where
     * the fragment does not allow rotation, and lets ToolbarTitleProvider fragments set the title
     * or request a pop.
     */
    fun updateMenuVisibility() {
        val fragment = this.supportFragmentManager.findFragmentById(R.id.fragment_container)
        when {
            fragment is CartFragment -> {
                this.menuItemCart?.isVisible = false
                this.menuItemCall?.isVisible = false
                this.menuItemSearch?.isVisible = this.getAppPreferences().showSearch
                this.menuItemQrCode?.isVisible = false
                this.menuItemShare?.isVisible = false
            }
            fragment is HomeFragment -> {
                this.menuItemCart?.isVisible = false
                this.menuItemCall?.isVisible = this.getAppPreferences().showCall
                this.menuItemSearch?.isVisible = this.getAppPreferences().showSearch
                this.menuItemQrCode?.isVisible = this.getAppPreferences().showQrCode
                this.menuItemShare?.isVisible = false
            }
            fragment is ItemFragment || fragment is SheetFragment -> {
                this.menuItemCart?.isVisible = this.getAppPreferences().showCart
                this.menuItemCall?.isVisible = false
                this.menuItemSearch?.isVisible = this.getAppPreferences().showSearch
                this.menuItemQrCode?.isVisible = false
                this.menuItemShare?.isVisible = false
            }
            fragment is CatalogFragment -> {
                this.menuItemCart?.isVisible = false
                this.menuItemCall?.isVisible = false
                this.menuItemSearch?.isVisible = this.getAppPreferences().showSearch
                this.menuItemQrCode?.isVisible = false
                this.menuItemShare?.isVisible = false
            }
            // This branch leaves the share item unchanged, so it keeps its earlier visibility.
            fragment is MediaFragment -> {
                this.menuItemCart?.isVisible = false
                this.menuItemCall?.isVisible = false
                this.menuItemSearch?.isVisible = false
                this.menuItemQrCode?.isVisible = false
            }
            else -> {
                this.menuItemCart?.isVisible = false
                this.menuItemCall?.isVisible = false
                this.menuItemSearch?.isVisible = false
                this.menuItemQrCode?.isVisible = false
                this.menuItemShare?.isVisible = false
            }
        }

        // The search field and the title share the toolbar, and only one of them is visible at a
        // time.
        if (fragment is SearchFragment) {
            this.findViewById<SearchView>(R.id.searchViewToolbarSearch).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.toolbarTitle).visibility = View.GONE
        } else {
            this.findViewById<SearchView>(R.id.searchViewToolbarSearch).visibility = View.GONE
            this.findViewById<TextView>(R.id.toolbarTitle).visibility = View.VISIBLE
        }

        // Rotation stays allowed only for media, gallery and content fragments that are not
        // portrait-only. For example, a ContentFragment whose isPortraitOnly returns false keeps
        // the current orientation, while an empty container forces portrait.
        if (this.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            if (fragment == null || (fragment !is MediaFragment && fragment !is GalleryFragment && (fragment !is ContentFragment || fragment.isPortraitOnly()))) {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }

        // An empty title keeps the current text. A pop request triggers onBackStackChanged again
        // through the listener.
        if (fragment is ToolbarTitleProvider) {
            fragment.toolbarTitle().takeIf { it.isNotEmpty() }?.let { this.findViewById<TextView>(R.id.toolbarTitle).text = it }
            if (fragment.shouldPopBackStack()) { this.supportFragmentManager.popBackStack() }
        }

    }

    /**
     * Back first closes an open drawer. At the root, it returns the home pager to its first tab,
     * or asks before quitting if the pager is already there. Deeper, it pops SheetFragment
     * directly and gives other fragments a chance to handle the press first.
     */
    override fun onBackPressed() {
        when {
            this.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.START) -> {
                this.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
            }
            this.supportFragmentManager.backStackEntryCount == 0 -> {
                val fragment = this.supportFragmentManager.findFragmentById(R.id.fragment_container)
                // -1 stands for no pager or a fragment other than home, so only a home pager past
                // tab 0 is sent back to the first tab.
                val selectedItem = when {
                    (fragment is HomeFragment) -> (fragment.getCachedView(R.id.viewPager) as ViewPagerFixed?)?.currentItem ?: -1
                    else -> -1
                }
                when {
                    (fragment is HomeFragment && selectedItem > 0) -> {
                        (fragment.getCachedView(R.id.tabLayout) as TabLayout?)?.getTabAt(0)?.select()
                    }
                    else -> {
                        // Confirming the dialog calls quitApp, which finishes the activity;
                        // cancelling or tapping outside leaves the app open.
                        MaterialDialog.Builder(this)
                            .title(this.resources.getString(R.string.dialog_quit_app_title))
                            .content(this.resources.getString(R.string.dialog_quit_app_content))
                            .positiveText(this.resources.getString(R.string.exit))
                            .onPositive { dialog, which -> this.quitApp(dialog, which) }
                            .negativeText(this.resources.getString(android.R.string.cancel))
                            .cancelable(true)
                            .show()
                    }
                }
            }
            else -> {
                // When a BackPressAware fragment's handleBackPressed returns true, nothing else
                // happens. Otherwise portrait is restored before popping.
                val fragment = this.supportFragmentManager.findFragmentById(R.id.fragment_container)
                when {
                    (fragment is SheetFragment) -> this.supportFragmentManager.popBackStack()
                    (fragment !is BackPressAware || !fragment.handleBackPressed()) -> {
                        if (this.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        }
                        this.supportFragmentManager.popBackStack()
                    }
                }
            }
        }
    }

    /**
     * Each branch acts only if the first result is granted. The branches are tested in order, so
     * if two request codes were equal the earlier branch would win.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            (requestCode == BaseActivity.qrCodePermissionRequestCode) -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) SheetNavigator.openQrCodeScanner(this)
            }
            (requestCode == PERMISSION_REQUEST_CODE) -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ViewModelProvider(this, object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T {
                            if (modelClass.isAssignableFrom(LocationViewModel::class.java)) {
                                return LocationViewModel(this@AppActivity) as T
                            }
                            throw IllegalArgumentException("Unknown ViewModel class")
                        }
                    }).get(LocationViewModel::class.java).updateLocation()
                }
            }
            (requestCode == UserLocationActivity.locationPermissionRequestCode) -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ViewModelProvider(this, object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T {
                            if (modelClass.isAssignableFrom(LocationViewModel::class.java)) {
                                return LocationViewModel(this@AppActivity) as T
                            }
                            throw IllegalArgumentException("Unknown ViewModel class")
                        }
                    }).get(LocationViewModel::class.java).updateLocation()
                    saveLastLocation(this)
                }
            }
        }
        // super is always called so fragments and the base class also get the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Drawer taps go to SheetNavigator or UserLifecycle; only game results and legal notice close
     * the drawer here first. It returns true for every id.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_user -> { this.userLifecycle?.openUserProfile() }
            R.id.menu_game_results -> {
                this.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
                SheetNavigator.openGameResults(this)
            }
            R.id.menu_lang -> { SheetNavigator.openLanguageSelection(this) }
            R.id.menu_survey -> SheetNavigator.openSurvey(this)
            R.id.report_bug -> SheetNavigator.reportBug(this)
            R.id.share_app -> SheetNavigator.shareApp(this)
            R.id.show_user_info -> { this.userLifecycle?.showUserInfo() }
            R.id.menu_ask_account_info -> { this.userLifecycle?.askAccountInfo() }
            R.id.menu_orders_history -> { this.userLifecycle?.showOrdersHistory() }
            R.id.info_app -> SheetNavigator.openInfoApp(this)
            R.id.mentions_legals -> {
                this.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
                SheetNavigator.openWebView(this, "http://www.company.example/informations-legales/", this.getString(R.string.legal_notice), false, false)
            }
            R.id.menu_delete_my_account -> { this.userLifecycle?.deleteAccount() }
            // This entry throws RuntimeException on purpose from the UI thread.
            R.id.perform_crash -> throw RuntimeException("Test Crash")
        }
        return true
    }

    /**
     * A found view is stored under its id and returned from the map on later calls. A miss is not
     * stored, so later calls look it up again.
     */
    fun getCachedView(id: Int): View? {
        val viewFromCache = viewCache[id]
        if (viewFromCache != null) return viewFromCache
        val view = findViewById<View?>(id)
        if (view != null) {
            viewCache[id] = view
        }
        return view
    }

    /**
     * Closes the start drawer only if it is open.
     */
    fun closeDrawer() {
        if (this.findViewById<DrawerLayout>(R.id.drawerLayout)?.isDrawerOpen(Gravity.START) == true) {
            this.findViewById<DrawerLayout>(R.id.drawerLayout)?.closeDrawer(Gravity.START)
        }
    }

    /**
     * Light style gives a white status bar and toolbar with dark status icons, black text and
     * primary-coloured icons. Any other style uses the primary colour as background with white
     * text and icons. The same tint is then applied to the navigation icon, the search view and
     * each toolbar action.
     */
    fun applyStatusBarTheme(appPreferences: AppEnvironment) {
        val main: Int
        val tint: Int
        val text: Int
        if (appPreferences.toolbarStyle == AppEnvironment.STYLE_LIGHT) {
            tint = ThemeColorResolver.primaryColor(appPreferences)
            this.window.decorView.systemUiVisibility = (this.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            this.window.statusBarColor = Color.WHITE
            text = Color.BLACK
            main = Color.WHITE
        } else {
            main = ThemeColorResolver.primaryColor(appPreferences)
            this.window.statusBarColor = main
            // The equality is true only when the light-status-bar flag is already set, so the xor
            // always clears the flag and never sets it.
            if (this.window.decorView.systemUiVisibility == (this.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)) {
                this.window.decorView.systemUiVisibility = (this.window.decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
            text = Color.WHITE
            tint = Color.WHITE
        }

        // StatusBar
        (findViewById<Toolbar>(R.id.toolbar)).setBackgroundColor(main)
        (findViewById<Toolbar>(R.id.toolbar)).run {
            (this.navigationIcon)?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tint, BlendModeCompat.SRC_ATOP))
        }

        // Title
        (findViewById<TextView>(R.id.toolbarTitle)).setTextColor(text)

        // SearchView
        this.findViewById<SearchView>(R.id.searchViewToolbarSearch).apply {
            this.background.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tint, BlendModeCompat.SRC_ATOP))
            this.findViewById<EditText>(R.id.search_src_text).run {
                this.setTextColor(text)
                this.setHintTextColor(tint)
                this.hint
            }
            this.findViewById<ImageView>(R.id.search_close_btn).setColorFilter(tint, PorterDuff.Mode.SRC_ATOP)
            this.findViewById<ImageView>(R.id.search_mag_icon).setColorFilter(tint, PorterDuff.Mode.SRC_ATOP)
        }
        // Action items are null before onCreateOptionsMenu, so these tints are applied only once
        // the menu exists; onCreateOptionsMenu calls this method for that reason.
        this.menuItemSearch?.icon?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tint, BlendModeCompat.SRC_ATOP))

        // Cart
        (this.menuItemCart?.actionView?.findViewById<View>(R.id.background_tab) as? ImageView)?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tint, BlendModeCompat.SRC_ATOP))

        // QrCode
        this.menuItemQrCode?.icon?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tint, BlendModeCompat.SRC_ATOP))

        // Share
        this.menuItemShare?.icon?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tint, BlendModeCompat.SRC_ATOP))

        // Call
        this.menuItemCall?.icon?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tint, BlendModeCompat.SRC_ATOP))

    }

    /**
     * Each observe method drops the listeners on the previous results before replacing them, so
     * calling it again does not stack callbacks. findAllAsync returns at once, and the listener
     * runs when the first results arrive and after every later change.
     */
    fun observeCartItems() {
        this.cartItems?.removeAllChangeListeners()
        this.cartItems = this.dao.cartDao().items().findAllAsync()
        this.cartItems?.addChangeListener { results, _ -> updateCartBadge(results) }
    }

    fun observeGames() {
        this.games?.removeAllChangeListeners()
        this.games = this.dao.sheetDao().gamesQuery().findAllAsync()
        this.games?.addChangeListener { results, _ -> updateGamesMenu(results) }
    }

    fun observeSheetsAbout() {
        this.sheetsAbout?.removeAllChangeListeners()
        this.sheetsAbout = this.dao.sheetDao().aboutQuery().findAllAsync()
        this.sheetsAbout?.addChangeListener { results, _ -> updateSheetsAboutMenu(results) }
    }

    fun observeSurveyQuestions() {
        this.surveyQuestions?.removeAllChangeListeners()
        this.surveyQuestions = this.dao.surveyDao().questionsQuery().findAllAsync()
        this.surveyQuestions?.addChangeListener { results, _ -> updateSurveyMenu(results) }
    }

    /**
     * The badge shows the total quantity, not the number of lines; for example, two lines with
     * quantities 1 and 4 show 5.
     */
    private fun updateCartBadge(cartItems: RealmResults<CartItem>) {
        this.menuItemCart?.actionView?.findViewById<TextView>(R.id.notif_count)?.run {
            setBadgeCount(this, cartItems.validItems().sumOf { it.quantity })
        }
    }

    /**
     * These three hide their drawer entry while the matching query returns no rows.
     */
    private fun updateGamesMenu(sheets: RealmResults<Sheet>) {
        this.menuItemGameResults.isVisible = sheets.isNotEmpty()
    }

    private fun updateSheetsAboutMenu(sheets: RealmResults<Sheet>) {
        this.menuItemInfoApp.isVisible = sheets.isNotEmpty()
    }

    private fun updateSurveyMenu(offers: RealmResults<Offer>) {
        this.menuItemDrawerWidgetSurvey.isVisible = offers.isNotEmpty()
    }

    /**
     * Returns the cached record while Realm still reports it valid; otherwise it queries the
     * current app's record, caches it, or throws IllegalStateException with errorMessage when none
     * exists.
     */
    fun getAppPreferences() : AppEnvironment {
        val appPreferences = this.appPreferences
        return when {
            appPreferences != null && appPreferences.isValid -> appPreferences
            else -> {
                val found = this.dao.preferences().query().forCurrentApp().findFirst() ?: throw IllegalStateException(errorMessage)
                this.appPreferences = found
                found
            }
        }
    }

    fun getPrimaryColor(): Int = ThemeColorResolver.primaryColor(this.getAppPreferences())

    /**
     * Swaps in a new record and reapplies the per-fragment toolbar rules.
     */
    fun setAppPreferences(appPreferences: AppEnvironment) {
        this.appPreferences = appPreferences
        this.updateMenuVisibility()
    }

    /**
     * Uses reference equality against whatever fragment is now in the container.
     */
    fun isCurrentFragment(fragment: Fragment): Boolean {
        return (this.supportFragmentManager.findFragmentById(R.id.fragment_container) == fragment)
    }

    private fun onBackButtonClick(view: View) {
        this.onBackPressed()
    }

    private fun quitApp(dialog: MaterialDialog, which: DialogAction) {
        this.finish()
    }

    private fun onCartClick(view: View) {
        SheetNavigator.openCart(this)
    }

    /**
     * Opens a sheet, game, item, announcement or survey link only when its target exists and is
     * allowed: the record is found, the announcement is available, or surveys are enabled. An
     * opened link is remembered for state restore; a push link that fails is kept in pendingLink
     * for a retry after an update.
     */
    fun openLink(linkType: String, linkId: String?, fromPushNotification: Boolean) {
        var didOpenLink = true
        when {
            (linkType == LinkType.sheet || linkType == LinkType.game) -> {
                // Sheet and game links share the sheet lookup and open through openSheet with no
                // extra argument.
                if (linkId != null) {
                    val sheet = this.dao.sheetDao().findById(linkId)
                    if (sheet != null) {
                        SheetNavigator.openSheet(this, linkId, null)
                    } else {
                        didOpenLink = false
                    }
                }
            }
            (linkType == LinkType.item) -> {
                if (linkId != null) {
                    val item = this.dao.sheetDao().findById(linkId)
                    if (item != null) {
                        SheetNavigator.openItem(this, linkId)
                    } else {
                        didOpenLink = false
                    }
                }
            }
            (linkType == LinkType.announcement) -> {
                if (linkId != null) {
                    val announcement = this.dao.announcementDao().queryById(linkId).findFirst()
                    // An announcement that exists but is not available counts as not opened, just
                    // like a missing one.
                    if (announcement != null && announcement.isAvailable()) {
                        SheetNavigator.openAnnouncement(this, linkId)
                    } else {
                        didOpenLink = false
                    }
                }
            }
            (linkType == LinkType.survey) -> {
                // Survey links carry no id; they depend only on the survey flag in the
                // preferences.
                if (this.getAppPreferences().surveyEnabled) {
                    SheetNavigator.openSurvey(this)
                } else {
                    didOpenLink = false
                }
            }
            else -> didOpenLink = false
        }

        if (didOpenLink) {
            this.pendingLinkType = linkType
            this.pendingLinkValue = linkId
        }

        // The replay from onAppUpdateState passes false, so a link that still fails is not stored
        // again.
        if (!didOpenLink && fromPushNotification) {
            this.pendingLink = Pair(linkType, linkId)
        }
    }

    /**
     * After a finished download, further updates are blocked, the timer is cancelled and the app
     * is relaunched. After a finished update, updates are allowed again, downloads resume and a
     * stored push link is retried once. Every other state allows updates.
     */
    override fun onAppUpdateState(updateState: AppUpdateState, version: Long) {
        Logger.tag(TAG).debug("AppUpdateState : $updateState")
        when(updateState) {
            AppUpdateState.SUCCESS_DOWNLOAD -> {
                appUpdateLifecycle?.updateAllowed = false
                this.appUpdateLifecycle?.cancelTimer()
                this.finish()
                this.launchAppIntent()
            }
            AppUpdateState.SUCCESS_UPDATE -> {
                appUpdateLifecycle?.updateAllowed = true
                this.appUpdateLifecycle?.resumeDownloads()
                // The field is copied to a local before use and cleared after the replay, so each
                // stored link is tried at most once here.
                val pendingLink = this.pendingLink
                if (pendingLink != null) {
                    this.openLink(pendingLink.first, pendingLink.second, false)
                    this.pendingLink = null
                }
            }
            else -> { appUpdateLifecycle?.updateAllowed = true }
        }
    }

    /**
     * Download progress is not shown on this screen.
     */
    override fun onProgress(max: Long, offset: Long) {}

    companion object {
        /**
         * Message of the IllegalStateException thrown by getAppPreferences when no preferences
         * record is found.
         */
        val errorMessage = "Les préférences de l'app devraient toujours être accessible !"
        private val TAG = "AppActivity"
        /**
         * Request code matched in onRequestPermissionsResult; a grant for it refreshes the
         * location.
         */
        val PERMISSION_REQUEST_CODE = 7777

        /**
         * Link extras are added only when a type is given; the id may be null, which sheet, item
         * and announcement links then treat as nothing to look up.
         */
        fun newIntent(context: Context, linkType: String?, linkId: String?): Intent {
            val intent = Intent(context, AppActivity::class.java)
            if (linkType != null) {
                intent.putExtra(BaseActivity.extraLinkType, linkType)
                intent.putExtra(BaseActivity.extraLinkId, linkId)
            }
            return intent
        }
    }

}
