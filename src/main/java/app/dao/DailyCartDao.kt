package app.dao

import io.realm.Realm
import java.util.Calendar

/**
 * The daily cart: orders for the day are taken until the app's cut-off time (HHmm, 0 = no
 * cut-off), e.g. with 1130 the cart takes orders until 11:29.
 */
class DailyCartDao(private val realm: Realm) {
    fun isAvailable(): Boolean {
        val cutOffTime = PreferencesDao(realm).load()?.cutOffTime ?: 0
        if (cutOffTime == 0) return true
        val now = Calendar.getInstance()
        return now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE) < cutOffTime
    }
}
