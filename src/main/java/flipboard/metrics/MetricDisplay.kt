package flipboard.metrics

import flipboard.model.Metric

/**
 * The metric's own display name, or a label built from its type and count when it has none.
 */
fun Metric.getMetricDisplayName(): String {
    // A non-null display name always wins, even when it is empty.
    val displayName = this.getDisplayName()
    // Falls back to the label from type and raw count, which may itself be empty for unknown
    // types.
    return displayName ?: MetricsHelper.getMetricLabel(this.getType(), this.getRaw())
}
