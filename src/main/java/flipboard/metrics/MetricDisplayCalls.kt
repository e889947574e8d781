package flipboard.metrics

import flipboard.model.Metric

/** [Metric.getMetricDisplayName] in the plain-call form. */
fun getMetricDisplayName(metric: Metric): String = metric.getMetricDisplayName()

/** [MetricsHelper.getMetricLabel] as a top-level function. */
fun getMetricLabel(type: String?, count: Int): String = MetricsHelper.getMetricLabel(type, count)
