/*
 * Answers two UI questions: whether an account made a "like" or "share" entry on a commentary
 * item, and which localized singular or plural label fits a metric type and count.
 */
package flipboard.metrics

import flipboard.app.R
import flipboard.model.CommentaryResult
import flipboard.model.Metric
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.toolbox.isNonEmpty

/**
 * Metrics-related helper methods.
 */
object MetricsHelper {
    @JvmStatic
    fun isLikedBy(commentaryItem: CommentaryResult.Item, account: Account?): Boolean {
        // True only for a non-null account and at least one entry whose type matches and whose
        // service and user id pass hasService; isSharedBy is the same test for "share".
        return if (account != null) {
            commentaryItem.commentary.filter { it.type == "like" && account.hasService(it.service, it.userid) }.isNonEmpty()
        } else {
            false
        }
    }

    @JvmStatic
    fun isSharedBy(item: CommentaryResult.Item, account: Account?): Boolean {
        return if (account != null) {
            item.commentary.filter { it.type == "share" && account.hasService(it.service, it.userid) }.isNonEmpty()
        } else {
            false
        }
    }

    @JvmStatic
    fun getMetricLabel(type: String?, count: Int): String {
        // Stays zero for a null type or any type outside the four listed, giving an empty string.
        // Only a count of exactly 1 picks the singular, so TYPE_ARTICLES with count 0 gives
        // profile_metric_articles_plural.
        var displayNameResId = 0
        val oneMetric = count == 1
        when (type) {
            Metric.TYPE_ARTICLES -> {
                displayNameResId = if (oneMetric) {
                    R.string.profile_metric_article_singular
                } else {
                    R.string.profile_metric_articles_plural
                }
            }
            Metric.TYPE_MAGAZINE_COUNT -> {
                displayNameResId = if (oneMetric) {
                    R.string.profile_metric_magazines_singular
                } else {
                    R.string.profile_metric_magazines_plural
                }
            }
            Metric.TYPE_FAVORITE -> {
                displayNameResId = if (oneMetric) {
                    R.string.profile_metric_likes_singular
                } else {
                    R.string.profile_metric_likes_plural
                }
            }
            Metric.TYPE_GROUPS_COUNT -> {
                displayNameResId = if (oneMetric) {
                    R.string.profile_metric_groups_singular
                } else {
                    R.string.profile_metric_groups_plural
                }
            }
        }
        return if (displayNameResId != 0) FlipboardManager.instance.resources.getString(displayNameResId) else ""
    }
}
