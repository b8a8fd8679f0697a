// Stand-in for the OneSignal 5 push SDK (com.onesignal.notifications.INotificationClickEvent): the
// notification the user opened.
package com.onesignal.notifications

interface INotificationClickEvent {
    val notification: INotification
}
