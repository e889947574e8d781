/*
 * Fills a section header from the sidebar groups passed to call. It collects the titled sidebar
 * items and the followers count, then shows the profile avatar and a followers label. When items
 * exist, it also shows a vertical list whose taps either drill into sub-items in place or open a
 * new section.
 */
package flipboard.gui.board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import rx.functions.Action1
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.FeedItemAdapter
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader
import flipboard.util.FlipboardIntents

class SectionHeaderBinder<T>(
        private val activity: FlipboardActivity2,
        private val section: Section,
        private val titleView: FLTextView,
        private val divider: View,
        private val avatarView: ImageView,
        private val followersView: FLTextView,
        private val recyclerView: RecyclerView) : Action1<T> {

    override fun call(o: T) {
        // The value must be a List of SidebarGroup; the cast checks only that it is a List, so
        // wrong elements fail later in the lambdas.
        val sidebarGroups = o as List<SidebarGroup>
        // Only groups with a render hint of type "sidebar" and a non-null item list contribute
        // items.
        val allSidebarItems = sidebarGroups.filter {
            it.renderHints.any { it.type == "sidebar" } && it.items != null
        }.flatMap { it.items }

        val sidebarItemsWithTitleAndId = allSidebarItems.filter {
            it.title != null && it.remoteid != null
        }

        val allMetrics = sidebarGroups.filter { it.metrics != null }.flatMap { it.metrics }
        // The first followers metric wins; with none, followersRaw is null and the followers view
        // is hidden below.
        val followersRaw = allMetrics.firstOrNull { it != null && Metric.TYPE_FOLLOWERS == it.type }?.raw

        val adapter = FeedItemAdapter(activity, section, sidebarItemsWithTitleAndId) { currentItem, adapter ->
            val currentSubItems = currentItem.items
            if (currentSubItems != null && currentSubItems.isNotEmpty()) {
                titleView.text = currentItem.title
                divider.visibility = View.GONE
                adapter.items = currentSubItems
                adapter.notifyDataSetChanged()
            } else {
                FlipboardIntents.openNewSection(activity,
                        currentItem.remoteid,
                        currentItem.feedType,
                        currentItem.title,
                        currentItem.service,
                        currentItem.imageURL,
                        "fast_section_switcher")
            }
        }

        // The avatar is made visible only when the profile link has an image; otherwise its
        // visibility is left as it was.
        section.meta2.profileSectionLink?.image?.run {
            avatarView.visibility = View.VISIBLE
            ImageLoader.newRequest(activity).circleCrop().load(this).into(avatarView)
        }

        val formattedFollowers =
                followersRaw?.run {
                    // Exactly one follower uses the singular text; any other count, including
                    // zero, is formatted into the plural template.
                    if (this == 1) {
                        activity.resources.getString(R.string.follower_header_view_placeholder_singular)
                    } else {
                        val raw = activity.resources.getString(R.string.follower_header_view_placeholder_format)
                        SectionCoverUtil.formatCount(this.toLong()).let { StringFormatter.format(raw, it) }
                    }
                }
        followersView.setTextOrHide(formattedFollowers)

        // With no titled items, the adapter is never attached and the list keeps its current
        // visibility.
        if (sidebarItemsWithTitleAndId.isNotEmpty()) {
            recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = adapter
            recyclerView.visibility = View.VISIBLE
        }
    }
}
