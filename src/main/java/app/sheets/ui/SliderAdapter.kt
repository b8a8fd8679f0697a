/*
 * Backs a ViewPager with a list that the adapter owns. replaceItems and clearImages change the
 * list and notify the pager. instantiateItem inflates the layout, lets the binder fill it and adds
 * it to the container. showNext moves the pager given at construction one page forward. Because
 * getItemPosition always answers POSITION_NONE, every change rebuilds all pages.
 */
package app.sheets.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Pages of one layout, each bound to one item by the binder (page view, item, position). With
 * infiniteScroll and looping items, showNext goes from the last page back to the first.
 */
open class SliderAdapter<T>(
    private val activity: Activity,
    private val binder: (View, T, Int) -> Unit,
    private val layoutRes: Int,
    private val infiniteScroll: Boolean = false,
    protected val viewPager: ViewPager
) : PagerAdapter() {
    private val items = mutableListOf<T>()
    private var looping = false

    fun replaceItems(newItems: List<T>, loop: Boolean) {
        items.clear()
        items.addAll(newItems)
        // Looping needs both the constructor's infiniteScroll flag and this call's loop argument;
        // with infiniteScroll false and loop true, paging still stops at the last page.
        looping = infiniteScroll && loop
        notifyDataSetChanged()
    }

    fun clearImages() {
        items.clear()
        notifyDataSetChanged()
    }

    fun showNext() {
        if (items.isEmpty()) return
        val next = viewPager.currentItem + 1
        // Past the last page, the pager either stays put or, when looping, jumps back to page 0
        // without animation.
        if (next < items.size) viewPager.currentItem = next
        else if (looping) viewPager.setCurrentItem(0, false)
    }

    override fun getCount(): Int = items.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(activity).inflate(layoutRes, container, false)
        binder(view, items[position], position)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * Uses identity because the page object is the inflated view itself.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun getItemPosition(`object`: Any): Int = POSITION_NONE
}
