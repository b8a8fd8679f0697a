package com.mirivia.app720

import android.content.Context

/** Request codes of the favourite reminders scheduled last, so the next run can cancel them. */
class FavoriteStore(context: Context) {
    private val preferences = context.getSharedPreferences("favorite_store", Context.MODE_PRIVATE)

    val scheduledIds: List<Int>
        get() = preferences.getString(KEY_SCHEDULED_IDS, "")!!
            .split(',').filter { it.isNotEmpty() }.map { it.toInt() }

    fun saveScheduledIds(ids: List<Int>) {
        preferences.edit().putString(KEY_SCHEDULED_IDS, ids.joinToString(",")).apply()
    }

    companion object {
        private const val KEY_SCHEDULED_IDS = "scheduled_ids"
    }
}
