/*
 * Receives a broadcast whose intent must carry a Notification under NOTIFICATION_EXTRA and its id
 * under ID_EXTRA, and posts it through NotificationManagerCompat.
 */
package com.mirivia.app720.features.notifications

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/** Posts the notification an alarm hands it, under the id it is given. */
class NotificationPublisher : BroadcastReceiver() {

    enum class Category {
        FAVORITES
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the notification extra posts nothing.
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION_EXTRA) ?: return
        // A missing id falls back to 0, and posting under an id already shown replaces that
        // notification.
        NotificationManagerCompat.from(context).notify(intent.getIntExtra(ID_EXTRA, 0), notification)
    }

    companion object {
        const val ID_EXTRA = "notification_id"
        const val NOTIFICATION_EXTRA = "notification"
    }
}
