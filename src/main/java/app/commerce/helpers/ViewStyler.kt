/*
 * Builds the colours and drawables used to style buttons, floating buttons and image views.
 * blendColors derives every pressed or ripple colour by mixing the given colour with white at
 * PRESSED_BLEND. buildCornerRadii turns start/end rounding into an eight-value radii array.
 * applyRippleBackground reuses that array both for the visible shape and for the ripple mask from
 * createRoundedDrawable, so the ripple follows the same corners. The object holds no state.
 */
package app.commerce.helpers

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ViewCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.facebook.drawee.drawable.ScalingUtils
import java.util.Locale

object ViewStyler {

    private const val SECONDARY_BLEND: Float = 0.2f
    /**
     * The weight of the base colour when it is mixed with white: 0.6 keeps 60% of it.
     */
    private const val PRESSED_BLEND: Float =  0.6f

    /**
     * Mixes each RGB channel linearly, where ratio is the weight of color1 and is expected in
     * 0..1. Alpha is dropped, so the result is opaque. Red blended with white at 0.6 gives red
     * 255*0.6+255*0.4=255 and green and blue 0*0.6+255*0.4=102, that is rgb(255,102,102). toInt
     * truncates each channel.
     */
    fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverseRatio = (1f - ratio)
        val r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio
        val g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio
        val b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio
        return Color.rgb(r.toInt(), g.toInt(), b.toInt())
    }

    /**
     * The array holds x/y radius pairs for the top-left, top-right, bottom-right and bottom-left
     * corners. Start is the left side in a left-to-right locale and the right side otherwise. With
     * only start rounded and radius 8, LTR gives 8,8,0,0,0,0,8,8 and RTL gives 0,0,8,8,8,8,0,0.
     * The direction comes from the default locale, not from any view.
     */
    fun buildCornerRadii(startRounded: Boolean, endRounded: Boolean, radius: Float) : FloatArray {
        val locale = Locale.getDefault()
        return if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_LTR) {
            floatArrayOf(
                if (startRounded) radius else 0f,
                if (startRounded) radius else 0f,
                if (endRounded) radius else 0f,
                if (endRounded) radius else 0f,
                if (endRounded) radius else 0f,
                if (endRounded) radius else 0f,
                if (startRounded) radius else 0f,
                if (startRounded) radius else 0f
            )
        } else {
            floatArrayOf(
                if (endRounded) radius else 0f,
                if (endRounded) radius else 0f,
                if (startRounded) radius else 0f,
                if (startRounded) radius else 0f,
                if (startRounded) radius else 0f,
                if (startRounded) radius else 0f,
                if (endRounded) radius else 0f,
                if (endRounded) radius else 0f
            )
        }
    }

    /**
     * color fills the shape unless forceWhiteBGColor is set. It also colours the stroke and, after
     * blending with white, tints the ripple.
     */
    fun applyRippleBackground(
        view: View,
        color: Int,
        forceWhiteBGColor: Boolean,
        cornerRadius: FloatArray? = null,
        strokeWidth: Int? = null
    ) {
        if (view is Button) {
            // Remove button shadow
            view.setStateListAnimator(null)
        }

        // Create the default background
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        if (cornerRadius != null) {
            shape.cornerRadii = cornerRadius
            // A stroke is drawn only when corner radii are also given. Without radii, strokeWidth
            // is ignored.
            if (strokeWidth != null && strokeWidth > 0) {
                shape.setStroke(strokeWidth, color)
            }
        }
        shape.setColor(if (forceWhiteBGColor) Color.WHITE else color)
        // Create colored ripple drawable
        val rippleStateList = ColorStateList.valueOf(blendColors(color, Color.WHITE, PRESSED_BLEND))
        // The mask gets the same radii, so the ripple stays inside the rounded corners. With null
        // radii, both the shape and the mask are plain rectangles.
        val ripple: RippleDrawable =
            RippleDrawable(rippleStateList, shape, createRoundedDrawable(blendColors(color, Color.WHITE, PRESSED_BLEND), cornerRadius))
        view.background = ripple
        // A MaterialButton would tint this background with the theme's colour.
        ViewCompat.setBackgroundTintList(view, null)
    }

    fun styleFloatingActionButton(context: Context, floatingActionButton: FloatingActionButton, icon: Int, bgColor: Int, iconColor: Int) {
        // The !! throws if the icon resource cannot be loaded. SRC_ATOP recolours only the icon's
        // visible pixels with iconColor.
        val fabIcon = ContextCompat.getDrawable(context, icon)!!
        fabIcon.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(iconColor, BlendModeCompat.SRC_ATOP)
        floatingActionButton.setImageDrawable(fabIcon)
        floatingActionButton.colorNormal = bgColor
        // A white background keeps the library's own ripple colour, because blending white with
        // white would yield white and an invisible ripple.
        if (bgColor != Color.WHITE) {
            floatingActionButton.colorRipple = blendColors(bgColor, Color.WHITE, PRESSED_BLEND)
        }
    }

    fun styleFloatingActionMenu(context: Context, floatingActionMenu: FloatingActionMenu, icon: Int, bgColor: Int, iconColor: Int) {
        val fabIcon = ContextCompat.getDrawable(context, icon)!!
        fabIcon.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(iconColor, BlendModeCompat.SRC_ATOP)
        floatingActionMenu.getMenuIconView().setImageDrawable(fabIcon)
        floatingActionMenu.setMenuButtonColorNormal(bgColor)
        // The same rule as for a single button applies: only a non-white menu colour gets a
        // derived ripple.
        if (bgColor != Color.WHITE) {
            floatingActionMenu.setMenuButtonColorRipple(blendColors(bgColor, Color.WHITE, PRESSED_BLEND))
        }
    }

    fun setResourceImage(simpleDraweeView: SimpleDraweeView, drawable: Int, bgColor: Int, imageColor: Int) {
        // A res URI with the resource id as its path makes the drawee load a local resource
        // through the same pipeline as remote images.
        val imageUri = Uri.Builder()
            .scheme("res")
            .path(drawable.toString())
            .build()
        simpleDraweeView.setImageURI(imageUri)

        // The tint applies to the image, while the background colour fills the space that
        // CENTER_INSIDE leaves around it.
        simpleDraweeView.setColorFilter(imageColor)
        simpleDraweeView.setBackgroundColor(bgColor)
        simpleDraweeView.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
    }

    fun createRippleDrawable(
        color: Int
    ) : Drawable {
        val rippleStateList = ColorStateList.valueOf(blendColors(color, Color.WHITE, PRESSED_BLEND))
        // The content is white and the mask is a square rectangle, since no radii are passed. Only
        // the pressed ripple carries the colour.
        return RippleDrawable(rippleStateList, ColorDrawable(Color.WHITE), createRoundedDrawable(blendColors(color, Color.WHITE, PRESSED_BLEND)))

    }

    /**
     * Serves as the ripple mask, where its shape bounds the ripple. A null cornerRadius gives
     * RoundRectShape no rounded corners.
     */
    private fun createRoundedDrawable(color: Int, cornerRadius: FloatArray? = null): Drawable {
        val outerRadii = cornerRadius
        val shape = RoundRectShape(outerRadii, null, null)

        // Initializing a new shape drawable
        val drawable = ShapeDrawable(shape)
        drawable.paint.color = color
        return drawable
    }
}
