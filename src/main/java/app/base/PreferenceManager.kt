package app.base

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings kept in SharedPreferences: the content language of each app, the resync and
 * boot flags, usage and start counts, the profile id, the location-permission flag, when the
 * new-app dialog was last shown and which ads were displayed.
 */
class PreferenceManager(private val context: Context) {
    private lateinit var preferences: SharedPreferences

    fun initialize() {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun getLanguage(appId: Long): String = preferences.getString(KEY_LANGUAGE + appId, "") ?: ""

    fun setLanguage(appId: Long, language: String) {
        preferences.edit().putString(KEY_LANGUAGE + appId, language).apply()
    }

    fun needsResync(): Boolean = preferences.getBoolean(KEY_NEEDS_RESYNC, false)

    fun setNeedsResync(needsResync: Boolean) {
        preferences.edit().putBoolean(KEY_NEEDS_RESYNC, needsResync).apply()
    }

    fun setBootCompleted(bootCompleted: Boolean) {
        preferences.edit().putBoolean(KEY_BOOT_COMPLETED, bootCompleted).apply()
    }

    /** Starts of the main screen so far; this build holds one app, so the count is the app's. */
    fun getTotalUsageCount(appId: Long): Int = preferences.getInt(KEY_USAGE_COUNT, 0)

    /** Marks the main screen as started once and counts one more use. */
    fun onAppStarted() {
        preferences.edit()
            .putBoolean(KEY_APP_STARTED, true)
            .putInt(KEY_USAGE_COUNT, preferences.getInt(KEY_USAGE_COUNT, 0) + 1)
            .apply()
    }

    fun getProfileId(appId: Long): Long = preferences.getLong(KEY_PROFILE_ID + appId, 0L)

    var locationPermissionMissing: Boolean
        get() = preferences.getBoolean(KEY_LOCATION_PERMISSION_MISSING, false)
        set(value) = preferences.edit().putBoolean(KEY_LOCATION_PERMISSION_MISSING, value).apply()

    val newAppDialogShownAt: Long
        get() = preferences.getLong(KEY_NEW_APP_DIALOG_SHOWN_AT, 0L)

    fun markNewAppDialogShown() {
        preferences.edit().putLong(KEY_NEW_APP_DIALOG_SHOWN_AT, System.currentTimeMillis()).apply()
    }

    fun isAdShown(adId: String): Boolean =
        preferences.getStringSet(KEY_DISPLAYED_ADS, emptySet())!!.contains(adId)

    fun saveDisplayedAd(adId: String) {
        val displayedAds = HashSet(preferences.getStringSet(KEY_DISPLAYED_ADS, emptySet())!!)
        displayedAds.add(adId)
        preferences.edit().putStringSet(KEY_DISPLAYED_ADS, displayedAds).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "app_preferences"
        private const val KEY_LANGUAGE = "language_"
        private const val KEY_NEEDS_RESYNC = "needs_resync"
        private const val KEY_BOOT_COMPLETED = "boot_completed"
        private const val KEY_USAGE_COUNT = "usage_count"
        private const val KEY_APP_STARTED = "app_started"
        private const val KEY_PROFILE_ID = "profile_id_"
        private const val KEY_LOCATION_PERMISSION_MISSING = "location_permission_missing"
        private const val KEY_NEW_APP_DIALOG_SHOWN_AT = "new_app_dialog_shown_at"
        private const val KEY_DISPLAYED_ADS = "displayed_ads"
    }
}
