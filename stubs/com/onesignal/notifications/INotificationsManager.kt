// Stand-in for the OneSignal 5 push SDK (com.onesignal.notifications.INotificationsManager):
// OneSignal.Notifications.
package com.onesignal.notifications

interface INotificationsManager {
    suspend fun requestPermission(fallbackToSettings: Boolean): Boolean

    fun addClickListener(listener: INotificationClickListener)
}
