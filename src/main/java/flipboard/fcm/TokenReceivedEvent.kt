/*
 * Bus event carrying a refreshed FCM token, which may be null.
 */
package flipboard.fcm

class TokenReceivedEvent(private val token: String?) : FcmEvent()
