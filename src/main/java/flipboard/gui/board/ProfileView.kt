/*
 * Builds the profile screen: it inflates the layout, wires the header buttons and a metric bar,
 * and fills a ViewFlipper whose pages are the flips cover, the likes cover, the magazine grid and,
 * when groups exist, a group grid. Metric bar taps go through setTab, which keeps currentTab, the
 * create button, the selected metric and the flipper's shown child in step. Counts and grid
 * contents arrive asynchronously from loadBoards, loadGroups and a commentary fetch. The like and
 * flip counts are stored in preferences so that METRICS_CHANGED events can restore them.
 * Subscriptions made on attach are bound to the view, and the account listener added on attach is
 * removed on detach.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.design.widget.AppBarLayout
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity2
import flipboard.activities.SettingsActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.R
import flipboard.gui.MetricBar
import flipboard.gui.ProfileCoverView
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.followers.FollowersListView
import flipboard.gui.section.adapter.GroupGridView
import flipboard.gui.section.adapter.GroupItem
import flipboard.gui.section.adapter.MagazineGridManager
import flipboard.gui.section.adapter.SectionTarget
import flipboard.io.FavoritesRepository as UserDataCache
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.Metric
import flipboard.service.FlapServiceClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.UserSessionManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.EventListener
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardIntents
import flipboard.util.bindToView
import flipboard.util.getActivity

/**
 * A view that implements the profile page.
 */
class ProfileView(context: Context) : CoordinatorLayout(context) {

    /**
     * Starts as MAGAZINES, so init passes force=true to setTab so the page, create button and
     * selected metric are applied even though the tab has not changed.
     */
    private var currentTab = SectionMetricType.MAGAZINES
    /**
     * Held in a field so the same instance is added to FlipboardManager in onAttachedToWindow and
     * removed in onDetachedFromWindow.
     */
    private val accountChangeListener = AccountChangeListener()
    /**
     * Null until loadGroups receives at least one group, and set back to null when a later load
     * returns none.
     */
    private var magazineGridSection: GroupGridView? = null
    /**
     * Holds "local_like_count" and "local_flip_count", which the commentary fetch writes and
     * METRICS_CHANGED handling reads back.
     */
    private val preferences: SharedPreferences
    private val magazineGridAdapter: MagazineGridManager
    private val likeZeroStateView: ProfileCoverView
    /**
     * The user's likes section, reused if the user already has one under Section.likesId,
     * otherwise created hidden in init.
     */
    private val likeSection: Section
    /**
     * Set only when the user has a "flipboard" service account; without one the flips cover keeps
     * its zero state and its click does nothing.
     */
    private var flipboardSection: Section? = null
    private val addedZeroStateView: ProfileCoverView
    /**
     * Views are looked up by id in the profile_page layout that inflateContent adds, and init
     * reads them only after that call.
     */
    private val appBarLayout: AppBarLayout by bindView(R.id.profile_page_app_bar_layout)
    val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_page_header)
    private val headerSettingsButton: View by bindView(R.id.profile_page_header_settings)
    private val headerFindFriendsButton: View by bindView(R.id.profile_page_header_find_friends)
    private val metricBar: MetricBar by bindView(R.id.profile_header_metric_bar)
    private val viewFlipper: ViewFlipper by bindView(R.id.profile_page_content_container)
    /**
     * Filled with the follower metric's display value in the commentary callback.
     */
    private val followersCountFormat: String by bindString(R.string.follower_header_view_placeholder_format)
    private val createMagazineFab: FloatingActionButton by bindView(R.id.magazine_grid_floating_action_button)


    init {
        val h = context

        preferences = FlipboardManager.instance.preferences

        // Must run before any bound view below is touched, because those ids exist only in the
        // inflated layout.
        inflateContent()

        profileHeaderView.setOnProfileClickListener {
            context.startActivity(Intent(context, UpdateAccountActivity::class.java))
        }
        profileHeaderView.setOnFollowersClickListener {
            val dialog = BottomSheetDialog(context)
            val user = FlipboardManager.instance.user
            val account = user.getAccountForService("flipboard")
            // account?.name is null for a user without a "flipboard" account, and the followers
            // list is still opened with the user id.
            dialog.setContentView(FollowersListView(context, user.userId, account?.name).contentView)
            dialog.show()
            UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
        }
        profileHeaderView.updateHeader(context)

        headerSettingsButton.setOnClickListener {
            this@ProfileView.getActivity().startActivity(Intent(this@ProfileView.getActivity(), SettingsActivity::class.java))
        }
        headerFindFriendsButton.setOnClickListener { FlipboardIntents.startFindPeople(this@ProfileView.getActivity(), FlipboardManager.instance.user.userId, "profile") }
        // Starts with three metrics; the groups metric is added later by loadGroups, and only when
        // the user has groups.
        val list = listOf(Metric(Metric.TYPE_ARTICLES),
                Metric(Metric.TYPE_FAVORITE),
                Metric(Metric.TYPE_MAGAZINE_COUNT))

        metricBar.addMetrics(list) { FlipboardManager.instance.user.hasNoFlipboardAccount().not() }

        val recyclerView = RecyclerView(h)
        // The callback adds the user's full magazine count to the grid's count, e.g. count 3 with
        // 5 magazines shows 8. loadBoards writes the same metric with its own sum, so the latest
        // write is what appears.
        magazineGridAdapter = MagazineGridManager(recyclerView, true, true) { count ->
            metricBar.updateMetricValue(Metric.TYPE_MAGAZINE_COUNT, count + FlipboardManager.instance.user.allMagazines.size)
        }

        magazineGridAdapter.itemClickListener = MagazineGridClickListener()

        // A null remoteId means no scroll target. The call does nothing for users without a
        // Flipboard account.
        loadBoards(null)

        val fabDrawable = createMagazineFab.drawable
        val fillColor = ContextCompat.getColor(h, R.color.white)
        // SRC_IN keeps the icon's shape and alpha and replaces its colour with white.
        fabDrawable.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener {
            // The view must be created with a FlipboardActivity2 context for this cast to succeed.
            showCreateMagazineOptions(context as FlipboardActivity2, false, "profile")
        }

        likeZeroStateView = ProfileCoverView(h)
        val drawable: Drawable = ContextCompat.getDrawable(h, R.drawable.ic_like_profilezero)!!
        drawable.setColorFilter(ColorUtils.createColorFilter(h, R.color.white))
        likeZeroStateView.setZeroState(drawable,
                h.resources.getString(R.string.zero_state_like_items_title),
                h.resources.getString(R.string.zero_state_like_items_subtitle))
        val id = Section.likesId
        var s = FlipboardManager.instance.user.findSection(id)
        // When no likes section exists, one is created and registered with the user, then hidden.
        if (s == null) {
            s = Section(id, null, h.getString(R.string.profile_metric_likes_plural), null, null, true)
            FlipboardManager.instance.user.addSection(s)
            s.visible = false
        }
        likeSection = s

        likeZeroStateView.setOnClickListener {
            // Likes open only after the section's toc item refers to something. Before that, the
            // click does nothing.
            if (likeSection.tocItem?.refersTo != null) {
                FlipboardIntents.openCuratorLikes(h, FlipboardManager.instance.user.userId, "profile")
            }
        }

        // With no cover item yet, this only refreshes the section; the cover is shown when
        // bindCoverSection, set up on attach, sees the result.
        bindCover(likeSection, likeZeroStateView, likeSection.tocItem?.refersTo)

        addedZeroStateView = ProfileCoverView(h)
        val flipDrawable: Drawable = ContextCompat.getDrawable(h, R.drawable.ic_add_profilezero)!!
        flipDrawable.setColorFilter(ColorUtils.createColorFilter(h, R.color.white))
        addedZeroStateView.setZeroState(flipDrawable,
                h.resources.getString(R.string.zero_state_create_magazine_message), null)
        FlipboardManager.instance.user.getAccountForService("flipboard")?.let { fa ->
            flipboardSection = Section(fa)
            addedZeroStateView.setOnClickListener {
                val f = flipboardSection
                if (f != null && f.tocItem != null) {
                    FlipboardIntents.openSection(h, f, "profile")
                }
            }
            bindCover(flipboardSection, addedZeroStateView, flipboardSection?.tocItem)
        }

        // The order fixes the child indexes: flips cover 0, likes cover 1, magazine grid 2. setTab
        // shows the child at tab.index, and a group grid is appended after these three.
        viewFlipper.addView(addedZeroStateView)
        viewFlipper.addView(likeZeroStateView)
        viewFlipper.addView(recyclerView)

        // Forced so the initial page and button visibility are applied even though currentTab
        // already equals MAGAZINES.
        setTab(SectionMetricType.MAGAZINES, true)

        loadGroups()

        // Anonymous users get the sign-up prompt from the ViewStub; after a successful login the
        // prompt is removed and the magazines tab is forced again so the create button becomes
        // visible.
        if (FlipboardManager.instance.user.hasNoFlipboardAccount()) {
            val inflatedView = (findViewById<ViewStub>(R.id.profile_page_anonymous_edu)).inflate()
            val button = inflatedView.findViewById<View>(R.id.profile_anonymous_signup_button)
            button.setOnClickListener {

                AccountLoginActivity.startForLoginResult(
                        getActivity(),
                        false,
                        false,
                        "profile",
                        1234,
                        false) { resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        (inflatedView.parent as ViewGroup).removeView(inflatedView)
                        setTab(SectionMetricType.MAGAZINES, true)

                    }
                }

            }
        }
        // Taps are ignored for users without a Flipboard account. Tapping the magazine or group
        // metric while its tab is already shown makes selectTabOnly return false, so the grid
        // scrolls to the top instead.
        metricBar.onMetricClickListener = { type ->
            val u = FlipboardManager.instance.user
            if (!u.hasNoFlipboardAccount()) {
                if (type == Metric.TYPE_MAGAZINE_COUNT) {
                    if (!selectTabOnly(SectionMetricType.MAGAZINES)) {
                        magazineGridAdapter.recyclerView.smoothScrollToPosition(0)
                    }
                } else if (type == Metric.TYPE_GROUPS_COUNT) {
                    if (!selectTabOnly(SectionMetricType.GROUPS)) {
                        magazineGridSection?.recyclerView?.smoothScrollToPosition(0)
                    }
                } else if (type == Metric.TYPE_ARTICLES) {
                    selectTabOnly(SectionMetricType.ARTICLES)
                } else if (type == Metric.TYPE_FAVORITE && u.userId != null) {
                    selectTabOnly(SectionMetricType.LIKES)
                }
            }
        }

        // The lookup key for the commentary fetch is built from the current user's id.
        val authorId = "flipboard-_posts_:m:" + FlipboardManager.instance.user.userId + "-0"
        FlipboardManager.instance.fetchCommentary(listOf(authorId)) { result ->
            val profileMetrics = result.profileMetrics
            if (profileMetrics != null && !profileMetrics.isEmpty()) {
                // post defers the view updates to this view's message queue rather than running
                // them inside the fetch callback.
                post {
                    // Following and magazine counts are skipped here; the magazine count comes
                    // from loadBoards and the following count from SECTIONS_CHANGED events.
                    profileMetrics.filterNot {
                        (it.type == Metric.TYPE_FOLLOWING) or (it.type == Metric.TYPE_MAGAZINE_COUNT)
                    }.forEach {
                        when (it.type) {
                            Metric.TYPE_FOLLOWERS -> {
                                profileHeaderView.setFollowersCount(StringFormatter.format(followersCountFormat, it.value))
                            }
                            Metric.TYPE_FAVORITE -> {
                                // The raw number is stored so METRICS_CHANGED handling can restore
                                // the metric later without another fetch.
                                preferences.edit().putInt("local_like_count", it.raw).apply()
                                metricBar.updateMetric(it)
                            }
                            Metric.TYPE_ARTICLES -> {
                                preferences.edit().putInt("local_flip_count", it.raw).apply()
                                metricBar.updateMetric(it)
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Each event stream is bound to this view with bindToView and handled on the main thread; the
     * account listener needs the explicit removal in onDetachedFromWindow.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FlipboardManager.instance.addObserver(accountChangeListener)
        FlipboardManager.instance.user.eventBus.filter(UserSessionManager.SessionEventType.MAGAZINES_CHANGED,
                UserSessionManager.SessionEventType.SECTIONS_CHANGED,
                UserSessionManager.SessionEventType.METRICS_CHANGED,
                UserSessionManager.SessionEventType.COMMUNITY_GROUP_UPDATED)
                .bindToView(this)
                .observeMainThread().doOnNext {
                    when {
                        it.type == UserSessionManager.SessionEventType.MAGAZINES_CHANGED -> loadBoards(null)
                        it.type == UserSessionManager.SessionEventType.SECTIONS_CHANGED ->
                            metricBar.updateMetricValue(Metric.TYPE_FOLLOWING, FlipboardManager.instance.user.sections.size - 1)
                        it.type == UserSessionManager.SessionEventType.METRICS_CHANGED -> {
                            // Falls back to 0 when the commentary fetch has not yet stored a
                            // count.
                            metricBar.updateMetricValue(Metric.TYPE_FAVORITE, preferences.getInt("local_like_count", 0))
                            metricBar.updateMetricValue(Metric.TYPE_ARTICLES, preferences.getInt("local_flip_count", 0))
                        }
                        it.type == UserSessionManager.SessionEventType.COMMUNITY_GROUP_UPDATED -> loadGroups()
                    }
                }.subscribe()

        // Adding or removing a favorite reloads the boards and scrolls the grid to that section's
        // remoteId.
        UserDataCache.updates.events().bindToView(this).observeMainThread()
                .doOnNext {
                    when (it) {
                        is UserDataCache.FavoritesAction.SectionAdded -> loadBoards(it.remoteId)
                        is UserDataCache.FavoritesAction.SectionRemoved -> loadBoards(it.remoteId)
                        else -> Unit
                    }
                }.subscribe()

        // The likes cover uses the item the toc item refers to, while the flips cover uses the toc
        // item itself.
        bindCoverSection(likeSection, likeZeroStateView) { it?.refersTo }
        flipboardSection?.let { bindCoverSection(it, addedZeroStateView) { item -> item } }
    }

    override fun onDetachedFromWindow() {
        FlipboardManager.instance.removeObserver(accountChangeListener)
        super.onDetachedFromWindow()
    }


    private fun inflateContent() {
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)
    }


    /**
     * A non-empty result adds the groups metric, shows its count, creates the group grid once and
     * swaps in the new items. An empty result removes the metric, drops the grid page and falls
     * back to the magazines tab.
     */
    private fun loadGroups() {
        FlapServiceClient.fetchUserCommunityGroups().observeMainThread().doOnNext {
            if (it.isNotEmpty()) {
                metricBar.addMetric(Metric(Metric.TYPE_GROUPS_COUNT))
                metricBar.updateMetricValue(Metric.TYPE_GROUPS_COUNT, it.size)
                if (magazineGridSection == null) {
                    magazineGridSection = GroupGridView(context as FlipboardActivity2)
                    // Appended after the three fixed pages, so the group grid takes the next
                    // flipper index.
                    viewFlipper.addView(magazineGridSection?.recyclerView)
                }
                magazineGridSection?.let { groupGridView ->
                    groupGridView.groups = it.map(::GroupItem)
                    groupGridView.adapter.notifyDataSetChanged()
                }

            } else {
                with(metricBar) {
                    // The metric's view and its map entry are removed together so that metricViews
                    // and the bar's children stay in step.
                    if (metricViews.containsKey(Metric.TYPE_GROUPS_COUNT)) {
                        removeView(metricViews[Metric.TYPE_GROUPS_COUNT])
                        metricViews.remove(Metric.TYPE_GROUPS_COUNT)
                    }
                }
                viewFlipper.removeView(magazineGridSection?.recyclerView)
                magazineGridSection = null
                // Not forced, so nothing changes when magazines is already shown. A user who was
                // on the groups tab is moved off the page that was just removed.
                setTab(SectionMetricType.MAGAZINES, false)
            }
        }.subscribe(BaseSubscriber<List<Magazine>>())
    }

    private fun loadBoards(remoteId: String?) {
        // Skipped entirely for users without a Flipboard account, so their grid and magazine count
        // stay as they are.
        if (!FlipboardManager.instance.user.hasNoFlipboardAccount()) {
            FlipboardManager.instance.flapClient2.fetchAllBoards().subscribeIo().observeMainThread().doOnNext { response ->
                val list = FlipboardManager.instance.user.magazines
                val list2 = FlipboardManager.instance.user.contributorMagazines
                // Only boards with both a non-empty boardId and a non-empty remoteid are kept.
                val boards = response.results.filter { !it.boardId.isNullOrEmpty() && !it.remoteid.isEmpty() }
                magazineGridAdapter.updateItems(list, list2, boards)

                if (remoteId != null) {
                    magazineGridAdapter.scrollToRemoteId(remoteId)
                }

                // Adds the kept boards, owned magazines and contributor magazines, e.g. 2 + 3 + 1
                // shows 6.
                metricBar.updateMetricValue(Metric.TYPE_MAGAZINE_COUNT, boards.size + (list.size + list2.size))
            }.subscribe(BaseSubscriber<BoardsResponse>())
        }
    }

    private fun showCover(coverView: ProfileCoverView, item: FeedItem?) {
        coverView.setCover(item)
        // The zero state is shown when there is no cover item.
        coverView.setStates(item == null)
    }

    private fun bindCover(section: Section?, coverView: ProfileCoverView, item: FeedItem?) {
        // Without an item the section is refreshed and the cover is left for the update listener;
        // a null section with a null item does nothing.
        if (item == null) {
            if (section != null) {
                SectionUpdater.refreshSection(section, false)
            }
        } else {
            showCover(coverView, item)
        }
    }

    // the subscription follows the lifecycle of the like cover view
    private fun bindCoverSection(section: Section, coverView: ProfileCoverView, coverItem: (FeedItem?) -> FeedItem?) {
        section.updateListeners.events().bindToView(likeZeroStateView).observeMainThread()
                .subscribe {
                    // Only EmptyResult events update the cover. Each one re-reads section.tocItem
                    // through coverItem, so the cover reflects the section's state at that moment.
                    if (it is Section.ItemResult.EmptyResult) {
                        showCover(coverView, coverItem(section.tocItem))
                    }
                }
    }

    /**
     * Returns true only when the tab actually changed.
     */
    private fun selectTabOnly(tab: SectionMetricType): Boolean {
        return setTab(tab, false)
    }

    // switches the displayed page and the selected metric; returns false if the tab was already shown
    private fun setTab(tab: SectionMetricType, force: Boolean): Boolean {
        // force re-applies the current tab; the usage event below is still sent only when the tab
        // really differs.
        if (!force && currentTab == tab) {
            return false
        } else {
            if (currentTab != tab) {
                UsageEvent.create(tab.usageType, UsageEvent.EventCategory.profile).submit()
            }
            currentTab = tab
            // The create button is visible only on the magazines tab and only for users with a
            // Flipboard account.
            createMagazineFab.visibility = if (tab == SectionMetricType.MAGAZINES)
                if (FlipboardManager.instance.user.hasNoFlipboardAccount()) View.GONE else View.VISIBLE
            else {
                View.GONE
            }


            // The articles and likes tabs expand the app bar, refresh their section and show
            // whatever cover item is already known; the other tabs only switch pages.
            when (tab) {
                SectionMetricType.ARTICLES -> {
                    appBarLayout.setExpanded(true)
                    flipboardSection?.let { SectionUpdater.refreshSection(it, false) }
                    showCover(addedZeroStateView, flipboardSection?.tocItem)
                }
                SectionMetricType.LIKES -> {
                    appBarLayout.setExpanded(true)
                    SectionUpdater.refreshSection(likeSection, false)
                    showCover(likeZeroStateView, likeSection.tocItem?.refersTo)
                }
                else -> {
                }
            }
            metricBar.selectedMetric = tab.metricType
            // Relies on each SectionMetricType index matching the child order set up in init and
            // loadGroups.
            viewFlipper.displayedChild = tab.index
        }
        return true
    }

    /**
     * Refreshes the header when the Flipboard account is created or updated and ignores all other
     * events.
     */
    private inner class AccountChangeListener : EventListener<FlipboardManager, FlipboardManager.FlipboardEvent, Any?> {
        override fun onEvent(sender: FlipboardManager, message: FlipboardManager.FlipboardEvent, data: Any?) {
            val msg = message as FlipboardManager.FlipboardEvent
            if (msg == FlipboardManager.FlipboardEvent.FLIPBOARD_ACCOUNT_UPDATED
                    || msg == FlipboardManager.FlipboardEvent.FLIPBOARD_ACCOUNT_CREATED) {
                // post runs the header refresh on this view's message queue.
                post { profileHeaderView.updateHeader(context) }
            }
        }
    }

    /**
     * A magazine opens directly; a toc board opens as a new section by remoteid with the default
     * feed type. Any other target type does nothing.
     */
    private inner class MagazineGridClickListener : MagazineGridManager.OnItemClickListener {
        override fun onItemClicked(magazineGridItem: SectionTarget) {
            if (magazineGridItem is SectionTarget.MagazineTarget) {
                FlipboardIntents.openMagazine(getContext(), magazineGridItem.magazine, "profile")
            } else if (magazineGridItem is SectionTarget.TocSectionTarget) {
                val tocSection = magazineGridItem.boardInfo
                FlipboardIntents.openNewSection(getContext(),
                        tocSection.remoteid,
                        Section.DEFAULT_FEED_TYPE,
                        tocSection.title,
                        tocSection.service,
                        null as String?,
                        "profile")
            }
        }
    }

    companion object {
        /**
         * Only records an enter usage event tagged with where navigation came from; it does not
         * create or show the view.
         */
        @JvmStatic
        fun start(navFrom: String) {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter,
                    UsageEvent.EventCategory.profile)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }
    }
}
