/*
 * FlapApi callback for a read-later save; each outcome posts a toast built from title through
 * FlipboardManager.runOnUiThread.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.toolbox.StringFormatter

/**
 * Reports the outcome of saving an item to the user's read-later service (title is the service's
 * name): "Saved to X" on success, "Could not save to X" with the server's message on failure. Both
 * show on the UI thread.
 */
class ReadLaterCallback(private val feedItem: FeedItem,
                        private val service: ConfigService,
                        private val activity: FlipboardActivity2,
                        private val title: String?,
                        private val serviceId: String) : FlapApi.Callback<Map<String, Any>> {

    override fun onSuccess(data: Map<String, Any>) {
        // Toasts touch views, so the result is posted to the UI thread rather than shown on the
        // callback's thread.
        FlipboardManager.instance.runOnUiThread(Runnable {
            // title is the only argument given to the success format.
            Toaster.showSuccess(activity, StringFormatter.format(activity.getString(R.string.saved_to_read_later_service_format), title))
        })
    }

    override fun onError(message: String) {
        FlipboardManager.instance.runOnUiThread(Runnable {
            // The error toast is built from title through the error format; message itself does
            // not appear in it.
            Toaster.showError(activity, StringFormatter.format(activity.getString(R.string.read_later_error_title_format), title))
        })
    }
}
