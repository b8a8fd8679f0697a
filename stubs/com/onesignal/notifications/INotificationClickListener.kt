// Stand-in for the OneSignal 5 push SDK (com.onesignal.notifications.INotificationClickListener):
// told when the user opens a push notification.
package com.onesignal.notifications

interface INotificationClickListener {
    fun onClick(event: INotificationClickEvent)
}
