/*
 * Routes each incoming push to one handler. Helpshift gets first claim, then the Briefing bus, and
 * otherwise a parsed notification is displayed.
 */
package flipboard.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.notifications.NotificationDisplay
import flipboard.service.FlipboardManager
import flipboard.util.HelpshiftHelper

class FlipboardFcmMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    // A push tells of something new: the unread notifications count is fetched again.
    FlipboardManager.instance.user.fetchUnreadNotificationCount()

    // A push that Helpshift accepts gets no further handling.
    if (HelpshiftHelper.handlePushNotification(this, data)) {

    } else if (FcmRegistrar.canRegisterFlap(FlipboardManager.instance.user)) {
      FcmRegistrar.eventBus.emit(IncomingMessageEvent(this, data))
    } else {
      // The push is dropped silently if notifications can't be shown or are suppressed.
      if (FcmRegistrar.canShowNotifications() && !FcmRegistrar.suppressNotifications) {
        val notificationMessage = FcmRegistrar.parseMessage(data)
        NotificationDisplay.showNotification(this, notificationMessage)
      }
    }
  }
}
