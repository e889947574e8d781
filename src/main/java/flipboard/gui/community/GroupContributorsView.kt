/*
 * Builds a community group's contributors screen. It shows the section title, a description made
 * from the contributor count and the author text, and two tabbed, paged lists of members and
 * experts. Sidebar groups are loaded, filtered on a computation thread and turned into the
 * description on the main thread. When the section has a join target, each list fetches its first
 * page. Binding its last item then asks for the next page using the page key saved from the
 * previous response. Each list's AtomicBoolean lets only one of its requests run at a time.
 */
package flipboard.gui.community

import android.support.design.widget.TabLayout
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import rx.functions.Action1
import rx.functions.Func1
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeComputation
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.util.bindToView
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributorsView(private val activity: FlipboardActivity2, private val section: Section) {
    val contentView: View
    private val titleView: TextView
    private val descriptionView: TextView
    private val tabLayout: TabLayout
    private val viewPager: GroupMemberViewPager
    private val contributorsAdapter: CommunityGroupPagerAdapter
    /**
     * Holds the key from the latest members response. It is null before the first load and after a
     * response without a key, and a null key stops onLastItemBound from paging further.
     */
    private var membersPageKey: String? = null
    private var expertsPageKey: String? = null
    // Guards against starting a second request while one is still running
    private val loadingMembers = AtomicBoolean(false)
    /**
     * This is the experts list's own flag, set by compareAndSet in loadExperts and cleared when
     * that request terminates, so the two lists never block each other.
     */
    private val loadingExperts = AtomicBoolean(false)

    init {
        contentView = LayoutInflater.from(activity).inflate(R.layout.community_group_contributors, null)
        titleView = contentView.findViewById<View>(R.id.community_group_contributors_title) as TextView
        descriptionView = contentView.findViewById<View>(R.id.community_group_contributors_description) as TextView
        tabLayout = contentView.findViewById<View>(R.id.community_group_contributors_tab) as TabLayout
        viewPager = contentView.findViewById<View>(R.id.community_group_contributors_view_pager) as GroupMemberViewPager
        contributorsAdapter = CommunityGroupPagerAdapter(activity)

        // Swiping between pages is turned off only on tablets.
        viewPager.disableSwipe = FlipboardManager.instance.isTablet2
        titleView.text = section.displayTitle
        // The filter runs on a computation thread, and the description is built after
        // observeMainThread because it writes to descriptionView.
        section.loadSidebarGroups().observeComputation().map(MagazineSidebarFilter).observeMainThread<List<SidebarGroup>>().doOnNext(Action1 { sidebarGroups ->
            val firstMetrics = sidebarGroups.firstOrNull { it.metrics != null }
            val contributors = firstMetrics?.metrics?.firstOrNull { it.type == Metric.TYPE_CONTRIBUTORS }
            // With no group holding metrics, or no contributors metric, this is 0 and only the
            // author description is shown. With a raw value of 12, the formatted count and the
            // separator come before the author description.
            val metricValue = contributors?.raw ?: 0
            val descriptionBuilder = StringBuilder()
            if (metricValue > 0) {
                descriptionBuilder
                        .append(StringFormatter.format(activity.resources.getString(R.string.manage_people_magazine_members_plural_format), metricValue))
                        .append(activity.resources.getString(R.string.attribution_inline_activity_separator))
            }
            descriptionBuilder.append(section.meta2.authorDescription)
            descriptionView.text = descriptionBuilder
        }).subscribe(BaseSubscriber())

        // The adapter is set before setupWithViewPager so the tabs are built from the adapter's
        // pages.
        viewPager.adapter = contributorsAdapter
        tabLayout.setupWithViewPager(viewPager)

        // Without a join target no member or expert request is made and both lists stay empty.
        val joinTarget = section.meta2.joinTarget
        if (joinTarget != null) {
            // The page key is still null here, so the first page is requested.
            loadMembers(joinTarget, membersPageKey)
            loadExperts(joinTarget, expertsPageKey)

            // Load the next page only when the previous response returned a page key
            contributorsAdapter.membersAdapter.onLastItemBound = {
                membersPageKey?.let { loadMembers(joinTarget, it) }
                Unit
            }

            contributorsAdapter.expertsAdapter.onLastItemBound = {
                expertsPageKey?.let { loadExperts(joinTarget, it) }
                Unit
            }
        }
    }

    private fun loadMembers(joinTarget: String, pageKey: String?) {
        if (loadingMembers.compareAndSet(false, true)) {
            // If a members request is already running, compareAndSet fails and this call is
            // dropped, not queued. Each page asks for up to 50 contributors.
            FlipboardManager.instance.flapClient2.client.getCommunityGroupMembers(joinTarget, 50, pageKey).subscribeIo().bindToView(contentView)
                    .let {
                        it.observeMainThread()
                                .doOnNext { result ->
                                    contributorsAdapter.membersAdapter.addContributors(result.contributors)
                                    // The key is overwritten even when the response has none,
                                    // which ends members paging.
                                    membersPageKey = result.pageKey
                                }
                                .doOnTerminate {
                                    // doOnTerminate runs on both completion and error, so the flag
                                    // is always released and a later onLastItemBound can retry.
                                    loadingMembers.set(false)
                                }
                                .subscribe(BaseSubscriber())
                    }
        }
    }

    private fun loadExperts(joinTarget: String, pageKey: String?) {
        if (loadingExperts.compareAndSet(false, true)) {
            // This mirrors loadMembers for the experts list, with its own flag, key and adapter.
            FlipboardManager.instance.flapClient2.client.getCommunityGroupExperts(joinTarget, 50, pageKey).subscribeIo().bindToView(contentView)
                    .let {
                        it.observeMainThread()
                                .doOnNext { result ->
                                    contributorsAdapter.expertsAdapter.addContributors(result.contributors)
                                    expertsPageKey = result.pageKey
                                }
                                .doOnTerminate {
                                    loadingExperts.set(false)
                                }
                                .subscribe(BaseSubscriber())
                    }
        }
    }

    // Keeps magazine groups that have a sidebar render hint and items
    private object MagazineSidebarFilter : Func1<List<SidebarGroup>, List<SidebarGroup>> {
        override fun call(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
            // A group must meet all three conditions; for example, a "magazines" group without a
            // "sidebar" render hint is dropped.
            return sidebarGroups.filter { it.usageType == "magazines" && it.renderHints.any { it.type == "sidebar" } && it.items != null }
        }
    }
}
