package util

import android.content.Context
import com.lesscouts.janu.R

/**
 * Joins names into one phrase: "a, b and c" when the last is joined with "and", else "a, b, c".
 * Each name goes through transform first.
 */
object ListFormatter {
    fun format(items: List<String>, context: Context, lastWithAnd: Boolean, transform: (String) -> String): String {
        val names = items.map(transform)
        if (!lastWithAnd || names.size < 2) return names.joinToString(", ")
        return names.dropLast(1).joinToString(", ") + " " + context.getString(R.string.list_and) + " " + names.last()
    }
}
