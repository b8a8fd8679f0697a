/*
 * Gaps between list items: FixedSpacing gives a set size and draws nothing. DrawableSpacing takes
 * the drawable's intrinsic height as the gap, at least 1, and stretches the drawable over the
 * bounds passed to draw.
 */
package app.spacing

import android.graphics.Canvas
import android.graphics.drawable.Drawable

sealed class Spacing {

    abstract fun getSpacing(): Int

    open fun draw(canvas: Canvas, left: Int, top: Int, right: Int, bottom: Int) {}

    class FixedSpacing(private val spacing: Int) : Spacing() {
        override fun getSpacing() = spacing
    }

    class DrawableSpacing(private val drawable: Drawable) : Spacing() {
        override fun getSpacing() = maxOf(drawable.intrinsicHeight, 1)

        override fun draw(canvas: Canvas, left: Int, top: Int, right: Int, bottom: Int) {
            drawable.setBounds(left, top, right, bottom)
            drawable.draw(canvas)
        }
    }
}
