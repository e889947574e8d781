/*
 * Bus event for a user switch, with the previous user and current token.
 */
package flipboard.fcm

import flipboard.service.UserSessionManager

class UserChangedEvent(
        private val currentUser: UserSessionManager,
        private val previousUser: UserSessionManager?,
        private val token: String?) : FcmEvent()
