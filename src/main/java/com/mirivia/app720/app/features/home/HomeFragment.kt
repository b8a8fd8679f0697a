/*
 * Builds the home screen's pager once its view exists. onViewCreated picks the tabs from the app
 * preferences, stores them in tabState and gives the same list to HomePagerAdapter, which maps
 * each position to a child fragment and a title. The TabLayout follows the pager and is hidden
 * when there is only one tab. getCachedView remembers lookups in the current view hierarchy until
 * onDestroyView drops them.
 */
package com.mirivia.app720.app.features.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.features.wall.WallFragment
import app.screens.CategoryFragment
import com.google.android.material.tabs.TabLayout
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.common.fix.ViewPagerFixed

/** The main screen's home: a pager of tabs, the wall first, then the agenda when the app has one. */
class HomeFragment : Fragment() {

    companion object {
        val fragmentTag = "HomeFragment"
    }

    private val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Its tabs are null until onViewCreated runs, so getTabState called earlier sees no tabs.
     */
    private var tabState = HomeTabState(null)

    fun getTabState(): HomeTabState = tabState

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as AppActivity
        val tabs = mutableListOf(HomeTabState.HomeTab.WALL)
        // The wall is always first; with the agenda widget on, the tabs become [WALL, AGENDA] and
        // the tab bar is shown.
        if (activity.getAppPreferences().widgetAgendaActive) tabs.add(HomeTabState.HomeTab.AGENDA)
        tabState = HomeTabState(tabs)

        val viewPager = view.findViewById<ViewPagerFixed>(R.id.viewPager)
        // The child fragment manager ties the pages to this fragment's lifecycle.
        viewPager.adapter = HomePagerAdapter(childFragmentManager, tabs)
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.setSelectedTabIndicatorColor(activity.getPrimaryColor())
        tabLayout.visibility = if (tabs.size > 1) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        // Cleared so that views from a destroyed hierarchy are not returned after the view is
        // recreated.
        viewCache.clear()
        super.onDestroyView()
    }

    /**
     * Returns the cached view for the id, or else looks it up in the current view and caches it
     * when found; a miss (no view yet, or no such id) is not stored, so a later call looks again.
     */
    fun getCachedView(id: Int): View? {
        val viewFromCache = viewCache[id]
        if (viewFromCache != null) return viewFromCache
        val view = this.view?.findViewById<View?>(id)
        if (view != null) {
            viewCache[id] = view
        }
        return view
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the selected page is resumed; the other
     * pages stay started.
     */
    private inner class HomePagerAdapter(fm: FragmentManager, private val tabs: List<HomeTabState.HomeTab>) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int = tabs.size

        override fun getItem(position: Int): Fragment = when (tabs[position]) {
            HomeTabState.HomeTab.WALL -> WallFragment()
            HomeTabState.HomeTab.AGENDA -> CategoryFragment.newAgenda()
        }

        override fun getPageTitle(position: Int): CharSequence = getString(
            when (tabs[position]) {
                HomeTabState.HomeTab.WALL -> R.string.home_tab_wall
                HomeTabState.HomeTab.AGENDA -> R.string.home_tab_agenda
            }
        )
    }
}
