package app.theme

import android.graphics.Color
import app.commerce.helpers.ViewStyler
import app.model.AppEnvironment

object ThemeColorResolver {

    fun primaryColor(appPreferences: AppEnvironment): Int = Color.parseColor(appPreferences.primaryColor)

    /**
     * Five shades of the primary colour, from the colour itself to darker ones, indexed by a
     * category's colorIndex or a tag's usage count - 1.
     */
    fun resolveColors(appPreferences: AppEnvironment): List<Int> {
        val primary = primaryColor(appPreferences)
        return listOf(1f, 0.85f, 0.7f, 0.55f, 0.4f).map { ViewStyler.blendColors(primary, Color.BLACK, it) }
    }
}
