package app.sheets.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import com.mirivia.app720.common.util.ViewPagerCustomDuration

/**
 * A slider of banners that turns by itself: the first turn after firstDelay ms, then one every
 * interval ms, at autoScrollFactor times the normal page speed; the user's own swipes run at
 * swipeScrollFactor, and the automatic turns pause for pauseAfterTouch ms after a touch.
 */
class BannerAdPager<T>(
    activity: Activity,
    binder: (View, T, Int) -> Unit,
    layoutRes: Int,
    private val autoScrollFactor: Double,
    private val swipeScrollFactor: Double,
    private val pauseAfterTouch: Int,
    infiniteScroll: Boolean,
    firstDelay: Long,
    private val interval: Long,
    private val pager: ViewPagerCustomDuration
) : SliderAdapter<T>(activity, binder, layoutRes, infiniteScroll, pager) {
    private val handler = Handler(Looper.getMainLooper())
    private val turn = object : Runnable {
        override fun run() {
            pager.setScrollDurationFactor(autoScrollFactor)
            showNext()
            handler.postDelayed(this, interval)
        }
    }

    init {
        pager.setScrollDurationFactor(swipeScrollFactor)
        pager.setOnTouchListener { _, _ ->
            pager.setScrollDurationFactor(swipeScrollFactor)
            handler.removeCallbacks(turn)
            handler.postDelayed(turn, pauseAfterTouch.toLong())
            false
        }
        handler.postDelayed(turn, firstDelay)
    }
}
