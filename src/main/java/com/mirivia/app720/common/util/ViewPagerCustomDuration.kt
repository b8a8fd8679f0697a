/*
 * Swaps ViewPager's private scroller, by reflection at construction, for a DurationScroller that
 * scales every startScroll duration by factor and eases with a quintic curve.
 * setScrollDurationFactor can be called at any time and applies to the next scroll.
 */
package com.mirivia.app720.common.util

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose page changes last longer: each scroll duration is multiplied by the factor
 * given to setScrollDurationFactor.
 */
class ViewPagerCustomDuration @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * Declared before init so that it exists when init installs it.
     */
    private val scroller = DurationScroller(context)

    init {
        // Needs a field named mScroller in ViewPager; if it is absent, getDeclaredField throws and
        // the view cannot be built.
        ViewPager::class.java.getDeclaredField("mScroller").also { field ->
            field.isAccessible = true
            field.set(this, scroller)
        }
    }

    fun setScrollDurationFactor(factor: Double) {
        scroller.factor = factor
    }

    /**
     * A quintic ease-out: t=0 gives 0, t=0.5 gives 0.96875 and t=1 gives 1.
     */
    private class DurationScroller(context: Context) : Scroller(context, Interpolator { t ->
        val t1 = t - 1f
        t1 * t1 * t1 * t1 * t1 + 1f
    }) {
        var factor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // A factor of 2.0 turns 250 ms into 500; the result is truncated to an Int.
            super.startScroll(startX, startY, dx, dy, (duration * factor).toInt())
        }
    }
}
