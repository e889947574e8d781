/*
 * Rx action run on the result of a like or unlike request. A failed or non-200 result throws an
 * IOException with the server's message, which ends the stream with an error. Otherwise it submits
 * a like or unlike usage event tagged with nav_from. It then logs a like impression only for likes
 * on items carrying ad metric values, and last adjusts the user's local like count.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent
import flipboard.perf.AdUtil
import java.io.IOException

internal class LikeResultHandler(private val like: Boolean, private val section: Section, private val feedItem: FeedItem, private val serviceItem: FeedItem, private val navFrom: String) : Action1<FlapObjectResult<*>> {
    override fun call(result: FlapObjectResult<*>) {
        if (!result.success || result.code != 200) {
            throw IOException(result.errormessage)
        }
        AdUtil.createUsageEvent(UsageEvent.EventCategory.item, if (like) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike, section, feedItem, serviceItem.service).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()

        val testItemAMV = feedItem.adMetricValues
        if (like && testItemAMV != null) {
            AdManager.logImpression(testItemAMV.like, feedItem.flintAd, true, false)
        }
        FlipboardManager.instance.user.adjustLocalLikeCount(like)
    }
}
