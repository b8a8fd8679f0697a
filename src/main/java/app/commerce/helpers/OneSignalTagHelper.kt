/*
 * Sends user tags to OneSignal, either as fixed app tags (app id, language, platform) or as
 * key/value pairs taken from a flat list of group strings.
 */
package app.commerce.helpers

import logging.Logger
import com.onesignal.OneSignal

object OneSignalTagHelper {

    private val TAG = "OneSignalHelper"

    /**
     * The app id is sent as a string, as OneSignal tag values are strings.
     */
    private fun sendAppTags(appId: Long, language: String, platform: String) {
        OneSignal.User.addTags(
            mapOf(
                "appId" to appId.toString(),
                "language" to language,
                "platform" to platform
            )
        )

        Logger.tag(TAG).log("updateAppData")
    }

    fun init() {
    }

    fun updateAppData(appId: Long, currentLanguage: String, platform: String) {
        sendAppTags(appId, currentLanguage, platform)
    }

    /**
     * The list alternates key and value. Example: ["a","1","b","2"] sends {a=1, b=2}, and a
     * repeated key keeps its later value. An odd length prints an error and sends nothing.
     */
    fun addGroupTags(newGroupsSorted: List<String>) {
        if (newGroupsSorted.size % 2 != 0) {
            println("Error: List should contain an even number of elements to form key-value pairs.")
            return
        }
        val map = mutableMapOf<String, String>()
        var i = 0
        while (i < newGroupsSorted.size) {
            map[newGroupsSorted[i]] = newGroupsSorted[i + 1]
            i += 2
        }
        OneSignal.User.addTags(map)
    }
}
