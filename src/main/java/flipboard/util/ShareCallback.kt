/*
 * FlapApi callback for sharing. Success submits an item share usage event tagged with navFrom.
 * Failure is logged and, when a service is known, shown as a toast with its share error title.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity2
import flipboard.gui.CoverStoryTextBuilder
import flipboard.gui.Toaster
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.perf.AdUtil
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Hears how sharing an item through its own service went: a success is counted as a share, a
 * failure is shown to the user.
 */
class ShareCallback(private val item: FeedItem, private val section: Section, private val navFrom: String,
                    private val service: ConfigService?, private val activity: FlipboardActivity2) : FlapApi.Callback<Map<String, Any>> {

    override fun onSuccess(data: Map<String, Any>) {
        // A null service gives a null id to the usage event; this is not posted to the UI thread.
        AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, service?.id)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    override fun onError(message: String) {
        Logger2.main.warn("sharing item failed: %s", message)
        // Without a service there is no title to show, so the failure is only logged.
        val service = service ?: return
        // Posted to the UI thread because the toast touches views.
        FlipboardManager.instance.runOnUiThread(Runnable {
            Toaster.show(activity, CoverStoryTextBuilder.getShareErrorTitle(activity, service))
        })
    }
}
