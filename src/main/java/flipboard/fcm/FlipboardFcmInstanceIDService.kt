/*
 * Handles an FCM token refresh. It clears the flap registration flag, then hands the new token to
 * the Briefing bus or registers it with flap, and always passes it to Helpshift.
 */
package flipboard.fcm

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import flipboard.service.FlipboardManager
import flipboard.util.HelpshiftHelper

class FlipboardFcmInstanceIDService : FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        FcmRegistrar.logger.d { "Got a new token: ${FcmRegistrar.getToken()}, user anonymous: ${FlipboardManager.instance.user.hasNoFlipboardAccount()}" }
        // A new token makes any earlier flap registration stale, so registerWithFlap must not skip
        // it.
        FcmRegistrar.fcmRegisteredWithFlap = false
        if (FcmRegistrar.canRegisterFlap(FlipboardManager.instance.user)) {
            FcmRegistrar.logger.d { "Sending token to Briefing" }
            FcmRegistrar.eventBus.emit(TokenReceivedEvent(FcmRegistrar.getToken()))
        } else {
            FcmRegistrar.logger.d { "Sending token to Flipboard" }
            FcmRegistrar.registerWithFlap(FlipboardManager.instance.user)
        }

        // This runs on both paths.
        HelpshiftHelper.registerDeviceToken(FlipboardManager.instance.appContext,
                FirebaseInstanceId.getInstance().token)
    }
}
