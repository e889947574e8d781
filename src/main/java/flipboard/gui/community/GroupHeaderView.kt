/*
 * Sets up a community group's header, holding a title, a subtitle, a background image and a metric
 * bar. It inflates its layout into itself, adds a top title margin on tablets only, and makes the
 * metric bar text white. Nested helpers serve callers' Rx chains: a filter that keeps magazine
 * sidebar groups, a binder that puts the first non-empty metrics list into the bar, and a listener
 * that opens the members sheet for the contributors metric.
 */
package flipboard.gui.community

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import rx.functions.Action1
import rx.functions.Func1
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.board.showMembersSheet
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.getActivity

class GroupHeaderView(context: Context) : FrameLayout(context) {
    val titleTextView: TextView by bindView(R.id.community_group_header_title)
    val subtitleTextView: TextView by bindView(R.id.community_group_header_subtitle)
    val backgroundImageView: FLMediaView by bindView(R.id.community_group_header_image)
    val metricBar: MetricBar by bindView(R.id.community_group_header_metric_bar)

    // Keeps magazine groups that have a sidebar render hint and items
    object SidebarGroupFilter : Func1<List<SidebarGroup>, List<SidebarGroup>> {
        override fun call(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
            return sidebarGroups.filter { it.usageType == "magazines" && it.renderHints.any { it.type == "sidebar" } && it.items != null }
        }
    }

    init {
        // The layout is inflated into this FrameLayout, so the bound views are found among its
        // children.
        LayoutInflater.from(context).inflate(R.layout.community_group_header, this)

        val textLayoutParams = titleTextView.layoutParams as MarginLayoutParams
        // Phones get a margin of 0.
        textLayoutParams.topMargin = if (FlipboardManager.instance.isTablet2) resources.getDimensionPixelOffset(R.dimen.item_space_overflow) else 0

        // Selected and unselected metrics both use white text, so text color does not mark the
        // selection.
        metricBar.selectedTextColor = ContextCompat.getColor(context, R.color.white)
        metricBar.unselectedTextColor = ContextCompat.getColor(context, R.color.white)
    }

    // Shows the metrics of the first group that has any
    class MetricBarBinder(private val headerView: GroupHeaderView) : Action1<List<SidebarGroup>> {
        override fun call(sidebarGroups: List<SidebarGroup>) {
            val itemsSidebarGroup = sidebarGroups.firstOrNull { it.metrics?.isNotEmpty() == true }
            // If no group has a non-empty metrics list, the bar is left unchanged.
            if (itemsSidebarGroup == null) {
                return
            }
            headerView.metricBar.addMetrics(itemsSidebarGroup.metrics, { false })
        }
    }

    class MetricTypeClickListener(private val headerView: GroupHeaderView, private val section: Section) : (String) -> Unit {
        override fun invoke(metricType: String) {
            // Only the contributors metric type opens the members sheet, passing the section and
            // "group"; every other type is ignored.
            when (metricType) {
                Metric.TYPE_CONTRIBUTORS -> {
                    showMembersSheet(headerView.getActivity(), section, "group")
                }
            }
        }
    }
}
