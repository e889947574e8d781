/*
 * Shows a horizontal row of tappable metric cells, one per metric type. It keeps a map from type
 * to cell so values can be updated later. At most one cell is shown as selected. A caller-supplied
 * predicate decides which types may become selected. A click selects its cell when allowed and
 * always notifies onMetricClickListener with the type.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.metrics.getMetricDisplayName
import flipboard.metrics.MetricsHelper.getMetricLabel
import flipboard.model.Metric

class MetricBar : LinearLayout {
    var selectedTextColor = ContextCompat.getColor(context, R.color.black)

    var unselectedTextColor = ContextCompat.getColor(context, R.color.gray_light)
    var onMetricClickListener: ((metricType: String) -> Unit)? = null

    /**
     * The default accepts nothing, so selectedMetric stays null until addMetrics supplies a
     * predicate.
     */
    var selectableMetric: (metricType: String?) -> Boolean = { false }

    /**
     * Values the predicate rejects, null included, are ignored and keep the previous selection. An
     * accepted value marks its cell selected and every other cell unselected.
     */
    var selectedMetric: String? = null
        set(value) {
            if (selectableMetric(value)) {
                field = value
                metricViews.forEach { (metricType, view) ->
                    view.isSelected = value == metricType
                }
            }
        }

    val metricViews = mutableMapOf<String, MetricItemView>()

    constructor(context: Context) : super(context) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        orientation = HORIZONTAL
    }

    /**
     * Replacing the predicate here also changes how later clicks and selections treat cells added
     * earlier.
     */
    fun addMetrics(metrics: List<Metric>, selectableMetric: (metricType: String?) -> Boolean) {
        this.selectableMetric = selectableMetric
        metrics.forEach { addMetric(it) }
    }

    fun addMetric(metric: Metric) {
        // Metrics without a type are skipped, and a type that is already present keeps its first
        // cell.
        val metricType = metric.type ?: return
        if (metricViews.containsKey(metricType)) {
            return
        }

        val metricView = MetricItemView(context)
        metricView.setOnClickListener { _ ->
            if (selectableMetric(metricType)) {
                selectedMetric = metricType
                metricView.isSelected = true
            }

            // The listener runs for every click, selectable or not.
            onMetricClickListener?.invoke(metricType)
        }
        // A cell added after selectedMetric was set starts in the matching state.
        metricView.isSelected = metricType == selectedMetric
        metricView.setNameAndValue(metric.getMetricDisplayName(), metric.value)
        addView(metricView)
        metricViews.put(metricType, metricView)
    }

    /**
     * Does nothing when the type is null or has no cell.
     */
    fun updateMetric(metric: Metric) =
            metricViews[metric.type]?.setNameAndValue(metric.getMetricDisplayName(), metric.value)

    /**
     * The name comes from getMetricLabel for this count, and the value shows the count as decimal
     * text.
     */
    fun updateMetricValue(metricType: String, count: Int) =
            metricViews[metricType]?.setNameAndValue(getMetricLabel(metricType, count), count.toString())

    inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView get() = findViewById(R.id.metric_name)
        private val valueTextView: TextView get() = findViewById(R.id.metric_value)

        init {
            LayoutInflater.from(context)
                    .inflate(R.layout.profile_metric_bar_item, this)
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.rich_item_grey_selector)
        }

        fun setNameAndValue(name: String?, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }

        // Reads the outer bar's colors at call time, so later changes to them show only on the
        // next selection change.
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)

            val textColor = if (selected)
                selectedTextColor else unselectedTextColor

            nameTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
        }
    }
}
