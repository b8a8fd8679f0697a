package notifications

import android.content.Context
import android.content.Intent
import app.base.PreferenceManager
import app.base.BaseActivity
import com.mirivia.app720.app.AppActivity
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener

/**
 * A click on a push notification opens the main screen with the link the notification carries
 * ("linkType", "linkId" in its additional data), which AppActivity then opens.
 */
class NotificationClickListener(
    private val context: Context,
    private val preferenceManager: PreferenceManager
) : INotificationClickListener {

    override fun onClick(event: INotificationClickEvent) {
        val data = event.notification.additionalData
        val linkType = data?.optString(BaseActivity.extraLinkType)?.takeIf { it.isNotEmpty() }
        val linkId = data?.optString(BaseActivity.extraLinkId)?.takeIf { it.isNotEmpty() }
        val intent = AppActivity.newIntent(context, linkType, linkId)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(intent)
    }
}
