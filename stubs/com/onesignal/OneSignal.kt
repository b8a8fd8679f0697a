// Stand-in for the OneSignal 5 push SDK (com.onesignal.OneSignal), a push service: it records what
// the app gives it (app id, log level, tags, click listeners, permission requests) and sends
// nothing.
package com.onesignal

import android.content.Context
import com.onesignal.debug.IDebugManager
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationsManager
import com.onesignal.user.IUserManager

object OneSignal {
    private var appId: String? = null

    @JvmStatic
    val Debug: IDebugManager = object : IDebugManager {
        override var logLevel: LogLevel = LogLevel.WARN
    }

    @JvmStatic
    val User: IUserManager = object : IUserManager {
        private val recordedTags = LinkedHashMap<String, String>()

        override val tags: Map<String, String>
            get() = synchronized(recordedTags) { LinkedHashMap(recordedTags) }

        override fun addTags(tags: Map<String, String>) {
            synchronized(recordedTags) { recordedTags.putAll(tags) }
        }
    }

    @JvmStatic
    val Notifications: INotificationsManager = object : INotificationsManager {
        private val clickListeners = ArrayList<INotificationClickListener>()
        private var permissionRequests = 0

        // Nobody answers the system prompt here, so the permission is never granted.
        override suspend fun requestPermission(fallbackToSettings: Boolean): Boolean {
            synchronized(this) { permissionRequests++ }
            return false
        }

        override fun addClickListener(listener: INotificationClickListener) {
            synchronized(clickListeners) { clickListeners.add(listener) }
        }
    }

    @JvmStatic
    fun initWithContext(context: Context, appId: String) {
        this.appId = appId
    }
}
