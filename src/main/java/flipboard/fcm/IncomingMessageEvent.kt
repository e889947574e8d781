/*
 * Bus event carrying a received push's data and the receiving context.
 */
package flipboard.fcm

import android.content.Context

class IncomingMessageEvent(
        private val context: Context,
        private val messageData: Map<String, String>) : FcmEvent()
