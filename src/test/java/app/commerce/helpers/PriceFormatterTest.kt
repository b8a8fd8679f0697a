/*
 * Pins PriceFormatter's output under a US default locale: zero prints as "Free" unless freeIfZero
 * is off, a plus sign appears only when asked and not on negatives, and a per-piece suffix can
 * follow.
 */
package app.commerce.helpers

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PriceFormatterTest {
    private val context = RuntimeEnvironment.getApplication() as Context

    @Test
    fun formatsFreePlusSignAndPerPiece() {
        // Set first because the expected grouping and decimal marks depend on the default locale.
        Locale.setDefault(Locale.US)
        assertEquals("Free", PriceFormatter.formatPrice(context, 0.0))
        assertEquals("+0.00 €", PriceFormatter.formatPrice(context, 0.0, freeIfZero = false, showPlusSign = true))
        assertEquals("-1,234.50 €", PriceFormatter.formatPrice(context, -1234.5, showPlusSign = true))
        assertEquals("2.00 € / piece", PriceFormatter.formatPrice(context, 2.0, perPiece = true))
    }
}
