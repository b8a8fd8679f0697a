// Stand-in for the OneSignal 5 push SDK (com.onesignal.notifications.INotification): a received
// push notification with the data the sender attached.
package com.onesignal.notifications

import org.json.JSONObject

interface INotification {
    val notificationId: String
    val title: String?
    val body: String
    val additionalData: JSONObject?
}
