/*
 * Makes a new bitmap with the source's size and the given corner radius, then frees the source. It
 * reports a key that includes the radius, so Picasso caches each radius separately.
 */
package transforms

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that rounds the corners of the image with the given radius in pixels.
 */
class RoundedCornersTransform(private val radius: Float) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The shader paints the source's pixels, so the rounded rectangle shows the image. The
        // corners outside it stay transparent in the new ARGB_8888 bitmap.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(output).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle()
        return output
    }

    override fun key(): String = "rounded($radius)"
}
