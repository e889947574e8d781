/*
 * Pairs each of four section metrics with an index, the Metric type string it reads and the usage
 * action logged when it is tapped.
 */
package flipboard.gui.board

import flipboard.model.Metric
import flipboard.toolbox.usage.UsageEvent

enum class SectionMetricType(
        val index: Int,
        val metricType: String,
        val usageType: UsageEvent.EventAction) {

    ARTICLES(0, Metric.TYPE_ARTICLES, UsageEvent.EventAction.tap_adds),
    LIKES(1, Metric.TYPE_FAVORITE, UsageEvent.EventAction.tap_likes),
    MAGAZINES(2, Metric.TYPE_MAGAZINE_COUNT, UsageEvent.EventAction.tap_magazines),
    GROUPS(3, Metric.TYPE_GROUPS_COUNT, UsageEvent.EventAction.tap_groups);
}
