/*
 * Builds a map from every ISO country code to its country name in the default locale, ordered by
 * normalized name. A HashMap is filled first and then copied into a TreeMap whose comparator looks
 * names up in that HashMap, so every key the tree compares must be present there.
 */
package app.commerce.helpers

import text.TextNormalizer
import java.util.Locale
import java.util.TreeMap

object CountryNames {
    fun getCountryNames(): Map<String, String> {
        val countryNames = HashMap<String, String>()
        for (countryCode in Locale.getISOCountries()) {
            val locale = Locale("", countryCode)
            countryNames[countryCode] = locale.getDisplayCountry();
        }
        val countryNameComparator = CountryNameComparator(countryNames)
        val treeMap = TreeMap<String, String>(countryNameComparator)
        treeMap.putAll(countryNames)
        return treeMap
    }

    class CountryNameComparator(private val map: HashMap<String, String>) :
        Comparator<String> {
        // Equal names fall back to the code, so countries sharing a display name are all kept
        override fun compare(code1: String, code2: String): Int {
            // Both codes must be keys of map, or the !! throws.
            val countryName1 = TextNormalizer.normalize(map.get(code1)!!)
            val countryName2 = TextNormalizer.normalize(map.get(code2)!!)
            return countryName1.toString().compareTo(countryName2.toString()).takeIf { it != 0 } ?: code1.compareTo(code2)
        }
    }
}
