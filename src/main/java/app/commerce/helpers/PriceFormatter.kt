/*
 * Formats amounts with the default locale's number format and a price label, and returns the
 * "free" string for zero prices by default.
 */
package app.commerce.helpers

import android.content.Context
import com.lesscouts.janu.R
import java.text.NumberFormat

object PriceFormatter {
    fun formatPrice(
        context: Context,
        price: Double,
        freeIfZero: Boolean = true,
        showPlusSign: Boolean = false,
        perPiece: Boolean = false
    ): String {
        // With freeIfZero false, zero is formatted like any other price. With showPlusSign it then
        // becomes "+0.00".
        if (price == 0.0 && freeIfZero) {
            return context.getString(R.string.free)
        }
        val formattedPrice = formatNumber(price, 2, 2) + " " + context.getString(
            if (!perPiece) {
                R.string.sheet_price_label_end
            } else {
                R.string.sheet_piece_per_price_label_end
            }
        )
        // Only non-negative prices get a "+". Negative prices keep the minus sign from the
        // formatter.
        return if (showPlusSign && !(price < 0)) {
            "+$formattedPrice"
        } else {
            formattedPrice
        }
    }

    /**
     * Uses the default locale's separators and rounds with NumberFormat's default half-even mode.
     * Example: 3.5 with 2 and 2 gives "3.50" in an English locale.
     */
    fun formatNumber(number: Double, minFraction: Int, maxFraction: Int): String {
        val numberFormat = NumberFormat.getNumberInstance()
        numberFormat.minimumFractionDigits = minFraction
        numberFormat.maximumFractionDigits = maxFraction
        return numberFormat.format(number)
    }
}
