package notifications

import android.app.Notification
import android.app.NotificationManager

/** The service's notification manager and builder, shared so that the notification can be rewritten. */
object NotificationHolder {
    var notificationManager: NotificationManager? = null
    var notificationBuilder: Notification.Builder? = null
}
