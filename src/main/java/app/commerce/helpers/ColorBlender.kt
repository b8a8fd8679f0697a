/*
 * Mixes two packed ARGB colors by linear interpolation of each channel, truncating the fraction.
 * For example, ratio 0.25 of opaque white with opaque black gives 255*0.25 = 63.75, which becomes
 * 63 in each colour channel, while alpha stays 255.
 */
package app.commerce.helpers

object ColorBlender {
    // Blends each ARGB channel separately; ratio weights color1, the rest weights color2
    fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverseRatio = 1f - ratio
        // The and 0xff mask keeps each channel in 0..255 by wrapping, not clamping, when ratio
        // lies outside 0..1.
        val a = ((color1 shr 24 and 0xff) * ratio + (color2 shr 24 and 0xff) * inverseRatio).toInt() and 0xff
        val r = ((color1 shr 16 and 0xff) * ratio + (color2 shr 16 and 0xff) * inverseRatio).toInt() and 0xff
        val g = ((color1 shr 8 and 0xff) * ratio + (color2 shr 8 and 0xff) * inverseRatio).toInt() and 0xff
        val b = ((color1 and 0xff) * ratio + (color2 and 0xff) * inverseRatio).toInt() and 0xff
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
