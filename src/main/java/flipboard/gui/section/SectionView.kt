/*
 * Builds and runs the flippable page view for one Section and tracks its usage. On tablets the
 * pager sits in an inflated layout beside a SectionScrubber; otherwise a bare FlipView is the
 * content. Listeners set up at construction pass page landings and page changes to the shared
 * SectionPaginator, which places ads and follow pages, fetches more items, and logs the end of the
 * feed. restoreState must run next: it builds the adapter, restores the page, attaches the
 * over-flip views, and subscribes to invite, app-state, lifecycle, time-spent and hidden-item
 * events. destroy removes the layout and flip-state listeners and those subscriptions, and ends
 * tracking if it is active.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Pair
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.google.firebase.analytics.FirebaseAnalytics

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

import flipboard.activities.ContentDrawerTabletActivity
import flipboard.activities.FlipboardActivity2
import flipboard.activities.Navigator
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.flip.PageFlipper
import flipboard.gui.FLTextView
import flipboard.gui.Toaster
import flipboard.gui.board.showMembersSheet
import flipboard.gui.board.showSectionActionSheet
import flipboard.gui.board.OverflowMenuClickListener
import flipboard.gui.board.SectionHeaderBinder
import flipboard.gui.video.AlertDialogBuilder
import flipboard.io.NetworkClient
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.utils.ConversionHelper
import flipboard.service.Account
import flipboard.service.AdManager
import flipboard.service.ConfigAccessor
import flipboard.service.FlipRecorder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionSyncer
import flipboard.service.SectionUpdater
import flipboard.service.UserSessionManager
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.withSchedulers as runInBackground
import flipboard.toolbox.observeMainThread as runOnMainThread
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEventFactory
import flipboard.util.AppRatingPrefs
import flipboard.util.CrashReports
import flipboard.util.FlipboardIntents
import flipboard.util.Logger2
import flipboard.util.ActionSheet
import flipboard.util.ShareUtil
import flipboard.util.SocialActions
import flipboard.util.bindToActivity

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import flipboard.gui.board.logFastSectionSwitch

/**
 * visible is the starting visibility; it decides whether restoreState begins tracking at once.
 * getActivity is called on every access to the activity property, so the activity can be null at
 * any time; when it is null during restoreState, no adapter or subscriptions are set up.
 */
class SectionView(
        originalNavFrom: String, private val showHeader: Boolean, val section: Section,
        private val navigator: Navigator?,
        private val showTitle: Boolean,
        private val showSubtitle: Boolean,
        createPaginator: Boolean, private val showAds: Boolean,
        private var visible: Boolean,
        private val getActivity: () -> FlipboardActivity2?) : Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Kept apart from navFrom: endTracking passes this value as the next navFrom, so after a
     * visibility-driven exit the next entry reports the original source again.
     */
    private val originalNavFrom: String

    /**
     * Each read invokes getActivity anew, which is why the methods below copy it into a local
     * before null-checking and using it.
     */
    private val activity: FlipboardActivity2?
        get() = getActivity.invoke()


    private val navArguments = Bundle(1)
    /**
     * Filled by restoreState, then unsubscribed and cleared by destroy.
     */
    private var subscriptions: MutableList<Subscription> = mutableListOf()
    /**
     * True between beginTracking and endTracking. App-state events only send enter and exit events
     * while it is set, and destroy only calls endTracking when it is set.
     */
    private var isTracking = false
    /**
     * Pairs each enter event with at most one exit event: trackSectionEntered only proceeds on
     * false to true, and trackSectionExit only on true to false. compareAndSet is used because
     * app-state events reach these methods on the io scheduler, while visibility changes arrive
     * from other callers.
     */
    private var sectionEntered = AtomicBoolean(false)
    /**
     * Replaced with a new tracker after each exit event, so every enter/exit pair reports its own
     * counts and times.
     */
    var viewUsage = SectionViewUsageTracker()
    /**
     * Source reported with enter and exit events. After an exit it takes the exit's argument, for
     * example "background" when the app stops, and a later re-entry is reported with that source.
     */
    private var navFrom: String

    private var paginator: SectionPaginator
    /**
     * Non-null only in the tablet layout; every other use goes through ?. to allow for this.
     */
    private val scrubber: SectionScrubber?
    val contentView: View
    /**
     * Holds the same object as flipPager, typed as PageFlipper.
     */
    private val flipView: PageFlipper
    val flipPager: FlipView
    /**
     * Null until restoreState creates it. Until then the paginator's group callback and the
     * scrubber's right-label click do nothing.
     */
    private var pagerAdapter: SectionViewAdapter? = null

    /**
     * Stored in a field so destroy can remove the same instance.
     */
    private val flipStateListener: FlipView.OnFlipStateChangeListener

    /**
     * Added to the pager's ViewTreeObserver by restoreState and removed by destroy.
     */
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * Read only in restoreState, so it must be set before that call to add the pull-to-refresh
     * header.
     */
    internal var pullToRefreshEnabled: Boolean = false

    init {
        navArguments.putString("flipboard_nav_from", "layout")
        this.navFrom = originalNavFrom
        this.originalNavFrom = originalNavFrom

        // Whenever the paginator publishes new groups, they are pushed into the adapter and the
        // adapter is notified. Groups published before restoreState creates the adapter are not
        // applied by this callback.
        paginator = SectionPaginator(section, { groups ->
            pagerAdapter?.let { adapter ->
                adapter.groups = groups
                adapter.notifyDataSetChanged()
            }
        }, createPaginator, getActivity, showAds, this.originalNavFrom)

        val activity = getActivity()
        val pager: FlipView
        // The tablet layout adds a scrubber kept in step with the pager in both directions. Page
        // changes move the scrubber; scrubbing flips without animation. The left label flips
        // animated to page 0, and the right label flips animated to the adapter's last page, count
        // minus 1.
        if (FlipboardManager.instance.isTablet2) {
            contentView = View.inflate(activity, R.layout.section_with_scrubber, null)
            pager = contentView.findViewById(R.id.section_view_flipview) as FlipView
            scrubber = contentView.findViewById(R.id.section_view_scrubber) as SectionScrubber?
            pager.addOnPageChangeListener(object : FlipView.OnPageChangeListener {
                override fun onPageChanged(position: Int, settling: Boolean) {
                    scrubber!!.setPosition(position)
                }
            })
            scrubber!!.setScrubberListener(SectionScrubberListener(pager))
            scrubber.setLeftLabelClick(LeftLabelClickListener(pager))
            scrubber.setRightLabelClick(View.OnClickListener {
                pagerAdapter?.let { adapter ->
                    pager.flipTo(adapter.getCount() - 1, true)
                }
            })
        } else {
            scrubber = null
            pager = FlipView(activity)
            contentView = pager
        }
        pager.setOffscreenPageLimit(2)
        flipView = pager
        flipPager = pager

        // Acts only when a flip settles into IDLE, meaning the user has landed on a page.
        flipStateListener = object : FlipView.OnFlipStateChangeListener {
            override fun onFlipStateChanged(state: FlipView.FlipState) {
                if (state == FlipView.FlipState.IDLE) {
                    val currentPaginator = paginator
                    val pageIndex = flipView.getCurrentItem()
                    sectionLogger.debug("Landed on page $pageIndex")
                    // getOrNull returns null when the landed index has no group. The ad and
                    // impression reporting is then skipped, but ad insertion, the follow-page
                    // check and notifyChanged below still run.
                    val group = currentPaginator.groups.getOrNull(pageIndex)
                    if (group != null) {
                        // The landed ad is looked up in a fixed order, and the first non-null
                        // result wins. The order is the group's adInfo ad, then the flintAd of the
                        // first item that has one, then the franchise item's flintAd.
                        var landedAd: Ad? = group.adInfo?.ad
                        if (landedAd == null) {
                            landedAd = group.items.find { it.flintAd != null }?.flintAd
                        }
                        if (landedAd == null) {
                            landedAd = group.franchise?.item?.flintAd
                        }
                        sectionLogger.debug("Ad here: ${landedAd?.ad_id?.toString()}")
                        // The ad manager is told the page index, the ad found (possibly null) and
                        // the group's item count.
                        currentPaginator.adManager.onPageLanded(pageIndex, landedAd, group.items.size, null)
                        // Impressions are reported for each child of the group item that has an
                        // impressionValue, then for the group item itself if it has one.
                        if (group.groupItem != null) {
                            group.groupItem.items?.forEach {
                                if (it.impressionValue != null) {
                                    AdManager.reportAdEvent(it.impressionValue,
                                            AdManager.AdEventType.IMPRESSION, null)
                                }
                            }
                            if (group.groupItem.impressionValue != null) {
                                AdManager.reportAdEvent(group.groupItem.impressionValue, AdManager.AdEventType.IMPRESSION, null)
                            }
                        }
                    }

                    currentPaginator.insertAd()
                    // The follow page is inserted only after the configured interval (in seconds)
                    // has passed since it was last shown. For example, with an interval of 3600
                    // and a last-shown time T, the check passes only once the clock exceeds T +
                    // 3,600,000 ms.
                    if (System.currentTimeMillis() > currentPaginator.section.meta.lastShownFollowDiscoveryTimeMillis +
                            TimeUnit.SECONDS.toMillis(ConfigAccessor.getConfig().FollowDiscoveryInjectionMinimumRefreshInterval)) {
                        currentPaginator.insertFollowPage(pageIndex)
                    }
                    currentPaginator.notifyChanged()

                    // The end-of-feed event needs four things to be true. No fetch is running, the
                    // user is on the last group, no ungrouped items are left, and the section is
                    // not mutable. Setting fetchInProgress afterwards makes the first test fail on
                    // later landings, so the event is not sent again until something clears that
                    // flag.
                    if (!currentPaginator.fetchInProgress && pageIndex == currentPaginator.groups.size - 1 && currentPaginator.ungroupedItems.isEmpty() && !currentPaginator.section.isMutable) {
                        val event = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.general,
                                UsageEvent.EventAction.end_of_feed, currentPaginator.section)
                        event.set(UsageEvent.CommonEventData.page_num, currentPaginator.groups.size)
                        // Topic feeds that have a root topic report the root topic as section_id,
                        // replacing the section's own id.
                        if (currentPaginator.section.tocSection.feedType == Section.topicFeedType && currentPaginator.section.meta.rootTopic != null) {
                            event.set(UsageEvent.CommonEventData.section_id, currentPaginator.section.meta.rootTopic)
                        }
                        // The method is "tap_to_reload" for sections with notEditable set,
                        // otherwise "never_load_more".
                        event.set(UsageEvent.CommonEventData.method, if (currentPaginator.section.notEditable) "tap_to_reload" else "never_load_more")
                        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.sections.filterNot { it.hidden }.size)
                        event.set(UsageEvent.CommonEventData.tap_count, currentPaginator.section.items.size)
                        event.submit()
                        currentPaginator.fetchInProgress = true
                    }
                }
            }

        }
        flipPager.addOnFlipStateChangeListener(flipStateListener)

        // Runs on each page change, before the flip settles. It records the index and fetches more
        // items when the paginator decides it is needed, then tries to insert an ad.
        flipPager.addOnPageChangeListener(object : FlipView.OnPageChangeListener {
            override fun onPageChanged(pageIndex: Int, settling: Boolean) {
                val currentPaginator = paginator
                currentPaginator.pageIndex = pageIndex
                currentPaginator.fetchMoreIfNeeded(pageIndex)
                currentPaginator.insertAd()
                // On any page after the first, when AppRatingPrefs.isHappyUser() is true, a
                // synthetic rate-me item is put at the front of the ungrouped items. Its id is
                // unique per millisecond. The current launch count and time are then stored under
                // the rate keys.
                if (pageIndex > 0 && AppRatingPrefs.isHappyUser()) {
                    val rateMeItem = FeedItem()
                    rateMeItem.type = FeedItem.TYPE_RATE_ME
                    rateMeItem.id = "synthethic-rate-me-${System.currentTimeMillis()}"
                    currentPaginator.setUngroupedItems(listOf(rateMeItem) + currentPaginator.ungroupedItems)
                    FlipboardManager.instance.let {
                        it.preferences.edit()
                                .putInt(AppRatingPrefs.rateLaunchKey, it.launchCount)
                                .putLong(AppRatingPrefs.rateTimeKey, System.currentTimeMillis())
                                .apply()
                    }
                }
                // The paginator is notified only near the end of the groups. For example, with 10
                // groups, pages 8 and 9 give a gap of 2 and 1 and trigger it, while page 7 gives 3
                // and does not.
                if (currentPaginator.groups.size - currentPaginator.pageIndex <= 2) {
                    currentPaginator.notifyChanged()
                }

                // flipCount feeds the flip_count field of the exit event.
                this@SectionView.viewUsage.flipCount++
                FlipRecorder.recordFlip(pageIndex, this@SectionView.paginator.groups)
            }
        })
        // The page being left is marked not visible to the user. The new page gets the view's
        // current visible flag, so pages of a hidden SectionView stay marked not visible.
        flipPager.addOnCurrentViewChangeListener(object : FlipView.OnCurrentViewChangeListener {
            override fun onCurrentViewChanged(current: View?, previous: View?) {
                if (previous != null) {
                    ShareUtil.setVisibleToUser(previous, false)
                }
                if (current != null) {
                    ShareUtil.setVisibleToUser(current, visible)
                }
            }
        })

        // Repaginates only when the pager's measured size differs from the size stored in the
        // paginator; a layout pass at the same size does nothing. PaginateAction runs from the
        // completion of an empty observable passed through runOnMainThread, not directly inside
        // this layout callback.
        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val currentPaginator = paginator
                val width = flipView.getWidth()
                val height = flipView.getHeight()
                if (currentPaginator.width != width || currentPaginator.height != height) {
                    currentPaginator.width = width
                    currentPaginator.height = height
                    Observable.empty<Any>().runOnMainThread()
                            .doOnCompleted(flipboard.gui.section.PaginateAction(currentPaginator))
                            .subscribe()
                }
            }
        }
    }

    /**
     * Convenience form. It fixes showTitle to true, createPaginator and showAds to false, and
     * starts visible, so restoreState begins tracking right away.
     */
    constructor(originalNavFrom: String, showHeader: Boolean, section: Section,
                navigator: Navigator?,
                showSubtitle: Boolean, getActivity: () -> FlipboardActivity2?)
            : this(originalNavFrom, showHeader, section, navigator,
                    true, showSubtitle, false, false, true, getActivity)

    /**
     * Does nothing when the visibility is unchanged. With force, the flag and the current page's
     * visibility are updated, but tracking is neither started nor ended, so no enter or exit event
     * is sent.
     */
    fun updateVisibility(visible: Boolean, force: Boolean) {
        if (this.visible != visible) {
            this.visible = visible
            ShareUtil.setVisibleToUser(flipView.getCurrentView(), visible)
            if (!force) {
                if (visible) {
                    beginTracking()
                } else {
                    endTracking()
                }
            }
        }
    }

    /**
     * Creates the adapter, restores the paginator and the page index from savedState, attaches the
     * over-flip views, and starts the event subscriptions. Everything after the header listener
     * depends on a non-null activity; with none, the view keeps no adapter.
     */
    fun restoreState(savedState: Bundle?) {
        // Click handler passed to the adapter as its header listener. Hidden sections ignore it.
        // The feed-type checks run in order, and the first match wins: boards show the members
        // sheet, and the other named kinds show a SectionSwitcher. Any other section gets a topic
        // guide action sheet.
        val listener = View.OnClickListener {
            if (!section.hidden) {
                val activity = activity
                if (activity != null) {
                    if (section.isMagazineFeed) {
                        SectionSwitcher(activity, section).show()
                    } else if (section.isProfileFeed) {
                        SectionSwitcher(activity, section).show()
                    } else if (section.isBoardFeed) {
                        showMembersSheet(activity, section, "fast_section_switcher")
                    } else if (section.isCommunityFeed) {
                        SectionSwitcher(activity, section).show()
                    } else if (section.isStoryboard()) {
                        SectionSwitcher(activity, section).show()
                    } else if (section.isSearchFeed()) {
                        SectionSwitcher(activity, section).show()
                    } else {
                        val currentSection = section
                        val actionSheet = ActionSheet.create(activity)
                        val sheetView = actionSheet.inflate(R.layout.item_action_topic_guide)
                        val sectionTitle = sheetView.findViewById(R.id.section_content_guide_header) as FLTextView
                        val sectionSubtitle = sheetView.findViewById(R.id.section_content_guide_subtitle) as FLTextView
                        val overflowMenuView = sheetView.findViewById<View>(R.id.section_content_guide_overflow_options)
                        val sectionLogo = sheetView.findViewById(R.id.section_content_guide_logo) as ImageView
                        sectionTitle.setText(currentSection.getTitle())
                        val itemsList = sheetView.findViewById(R.id.section_content_guide_content_list) as RecyclerView
                        // The sidebar groups load via runInBackground, and SectionHeaderBinder
                        // fills the sheet's title, subtitle, logo, overflow button and list from
                        // them.
                        currentSection.loadSidebarGroups().runInBackground().subscribe(SectionHeaderBinder(activity, currentSection, sectionTitle, overflowMenuView, sectionLogo, sectionSubtitle, itemsList))
                        overflowMenuView.setOnClickListener(OverflowMenuClickListener(actionSheet, activity, currentSection, "fast_section_switcher"))
                        actionSheet.setCustomView(sheetView)
                        logFastSectionSwitch(currentSection)
                        actionSheet.show()
                    }
                }
            }
        }
        val activity = activity
        if (activity != null) {
            // Only the home carousel (whose pages have no toolbar) puts its header over the first
            // page; a section screen's first page has its toolbar.
            val pagerAdapter = SectionViewAdapter(activity, section, this, this, listener, { viewUsage.flipCount++ }, navFrom,
                    showHeader, showTitle, showSubtitle, viewUsage, showAds && !showSubtitle)
            this.pagerAdapter = pagerAdapter
            // The paginator gets the "paginator" sub-bundle, or null when there is no saved state
            // or no such key. A crash breadcrumb is added only when the sub-bundle exists.
            paginator.restoreState(savedState?.getBundle("paginator")?.also {
                FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_${section.tocSection.getRemoteid()}")
            })

            flipPager.setAdapter(pagerAdapter)
            // The saved page is applied only if it lies in 0 to count minus 1. For example, a
            // saved index of 5 with 3 pages is reported to crash reporting, and the pager stays on
            // its default page. A missing key reads as 0, which is valid whenever there is at
            // least one page.
            if (savedState != null) {
                val index = savedState.getInt("section_page_index")
                if (pagerAdapter.getCount() > index && index >= 0) {
                    flipView.setCurrentItem(index)
                } else {
                    CrashReports.reportWithInfo(IllegalStateException("Restored page index doesn't exist"), "Index was $index, but adapter size was ${pagerAdapter.getCount()}")
                }
            }
            // While over-flipping before the first page, the header shows whether a release will
            // refresh. Releasing past half of the full over-flip refreshes the section.
            if (pullToRefreshEnabled) {
                val refreshHeader = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, flipPager, false) as PullToRefreshPage
                flipPager.setOverFlipStartView(refreshHeader, object : FlipView.OverFlipListener {
                    override fun onOverFlip(percentage: Float) {
                        refreshHeader.willRefresh = percentage > overFlipThreshold()
                    }

                    override fun onOverFlipReleased(percentage: Float) {
                        if (percentage > overFlipThreshold()) {
                            SectionUpdater.refreshSection(section, false)
                        }
                    }
                })
            }
            // In on-demand mobile data mode, over-flipping past the last page offers to load more.
            // Releasing past the threshold loads the next page and, when the paginator adds a
            // header group, flips forward one page onto it.
            if (FlipboardManager.instance.networkManager2.mobileDataSetting == NetworkClient.ONDEMAND_MODE) {
                val loadMorePage = LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more, flipPager, false) as PullToRefreshPage
                loadMorePage.stateNotOverFlipTextId = R.string.flip_up_to_load_more
                loadMorePage.stateOverFlipTextId = R.string.release_to_load_more
                flipPager.setOverFlipEndView(loadMorePage, object : FlipView.OverFlipListener {
                    override fun onOverFlip(percentage: Float) {
                        loadMorePage.willRefresh = percentage > overFlipThreshold()
                    }

                    override fun onOverFlipReleased(percentage: Float) {
                        if (percentage > overFlipThreshold()) {
                            SectionUpdater.loadNextPage(section)
                            if (paginator.addHeaderGroup()) {
                                flipPager.flipTo(flipPager.getCurrentItem() + 1, true)
                            }
                        }
                    }
                })
            } else {
                // In any other mode the end over-flip shows a plain grey view and has no listener,
                // so releasing it does nothing.
                val view = View(activity)
                view.setBackgroundColor(ContextCompat.getColor(activity, R.color.header_grey))
                flipPager.setOverFlipEndView(view, null)
            }

            // The page count is set once now and again on every adapter change, so the scrubber's
            // range follows the adapter.
            scrubber?.setNumberOfPages(pagerAdapter.getCount())
            pagerAdapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    scrubber?.setNumberOfPages(pagerAdapter.getCount())
                }
            })

            flipPager.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener)

            // Invite events are observed on the main thread, bound to the activity, and handled
            // only while it is active. A user who has not finished first launch is sent to first
            // launch, and this activity finishes. A user without an account gets a dialog to
            // create one. Anyone else gets the accept confirmation.
            val sectionChanges = section.inviteEvents.asObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToActivity(activity)
                    .subscribe(Action1<Section.InviteState> { change ->
                        when (change) {
                            is Section.InviteState.InviteReceived -> {
                                val currentSection = section
                                val invite = change.invite
                                if (activity.isActive()) {
                                    val user = FlipboardManager.instance.user
                                    if (!user.hasCompletedFirstLaunch()) {
                                        FlipboardManager.instance.preferences.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
                                        val intent = FlipboardIntents.createFirstLaunchIntent(activity)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                        intent.putExtra(FlipboardManager.EXTRA_OPENED_FROM_INVITE, true)
                                        activity.startActivity(intent)
                                        activity.finish()
                                    } else if (user.hasNoFlipboardAccount()) {
                                        val dialog = AlertDialogBuilder()
                                        dialog.setTitle(R.string.accept_invite_flipboard_account_required_alert_title)
                                        dialog.setMessage(StringFormatter.format(activity.getString(R.string.first_launch_required_to_accept_invite_message), invite.title))
                                        dialog.setPositiveButton(R.string.fl_account_create_button_title)
                                        dialog.setNegativeButton(R.string.cancel_button)
                                        dialog.setListener(AcceptInviteDialog(activity, invite, currentSection))
                                        dialog.show(activity.supportFragmentManager, "create_for_invite")
                                    } else {
                                        showAcceptInviteConfirm(activity, currentSection, invite)
                                    }
                                }
                            }
                        }
                    })
            subscriptions.add(sectionChanges)

            // App-state events are observed on the io scheduler and matter only while tracking.
            // Start sends an enter event and stop sends an exit with source "background"; the
            // sectionEntered flag makes repeated starts or stops send nothing.
            val appStateEvents = AppStateHelper.events.observeOn(Schedulers.io())
                    .doOnNext(Action1<AppStateHelper.ActivityEvent> { event ->
                        if (this.isTracking) {
                            when (event) {
                                is AppStateHelper.ActivityEvent.Started -> this.trackSectionEntered()
                                is AppStateHelper.ActivityEvent.Stopped -> this.trackSectionExit("background")
                            }
                        }
                    })
                    .subscribe()
            subscriptions.add(appStateEvents)

            // Tracking starts here only when the view is already visible; otherwise
            // updateVisibility starts it later.
            if (visible) {
                beginTracking()
            }

            // Pause records when the activity paused and marks the tracker paused, and resume
            // hands back to the tracker's resume.
            val lifecycleEvents = activity.lifecycle().doOnNext(Action1<com.trello.rxlifecycle.android.ActivityEvent> { event ->
                when (event) {
                    com.trello.rxlifecycle.android.ActivityEvent.PAUSE -> {
                        val usage = this.viewUsage
                        usage.pauseTime = SystemClock.elapsedRealtime()
                        usage.isPaused = true
                    }
                    com.trello.rxlifecycle.android.ActivityEvent.RESUME -> {
                        this.viewUsage.resume()
                    }
                    else -> {
                    }
                }
            }).subscribe()
            subscriptions.add(lifecycleEvents)

            // Time reported by other sources is added to extraTimeSpent only when its section id
            // matches this section's remote id. trackSectionExit adds that extra time to the
            // layout time.
            val timeSpentEvents = SectionViewUsageTracker.observeTimeSpent()
                    .filter(Func1<SectionKey, Boolean> { key -> key.sectionId == section.tocSection.getRemoteid() })
                    .doOnNext(Action1<SectionKey> { key -> viewUsage.extraTimeSpent += key.timestamp })
                    .subscribe()
            subscriptions.add(timeSpentEvents)

            // When a group item is hidden, every group whose franchise item has the same id is
            // dropped. The paginator is then notified, and a toast is shown if the paginator's
            // activity is available. Items without an id, and items that are not groups, are
            // ignored.
            val hiddenItemEvents = FlipboardManager.instance.user.itemEvents.events()
                    .doOnNext(Action1<UserSessionManager.UserEvent> { userEvent ->
                        if (userEvent is UserSessionManager.ItemHiddenEvent && userEvent.item.isGroup) {
                            val id = userEvent.item.id
                            if (id != null) {
                                val currentPaginator = paginator
                                currentPaginator.setGroups(currentPaginator.groups.filter { group ->
                                    id != group.franchise?.item?.id
                                })
                                currentPaginator.notifyChanged()
                                currentPaginator.getActivity.invoke()?.let { paginatorActivity ->
                                    Toaster.show(paginatorActivity, paginatorActivity.getString(R.string.hidden_item_text_hidden))
                                }
                            }
                        }
                    })
                    .subscribe()
            subscriptions.add(hiddenItemEvents)
        }
    }

    /**
     * Handles taps on item views only for logged-in users; taps by others are ignored without a
     * log. The view's tag must be a FeedItem or null, since another type fails the cast. A tap
     * opens the item with the current groups and the pages the ad manager has shown, and counts
     * it. When the item's parent group carries a flint ad, the click is logged.
     */
    override fun onClick(v: View) {
        if (FlipboardManager.instance.user.isLoggedIn) {
            val item = v.getTag() as FeedItem?
            if (item != null && !item.isSectionCover) {
                val currentSection = section
                val activity = activity
                if (activity != null) {
                    ItemNavigator.openFeedItem(item, currentSection, paginator.groups, paginator.adManager.getPagesShown(), activity, false, v, "layout")
                    viewUsage.tapCount++
                    val parentGroup = item.parentGroup
                    if (parentGroup != null) {
                        val adData = parentGroup.flintAd
                        if (adData != null) {
                            AdManager.logAdClick(adData.click_value, adData.click_tracking_urls, adData, false)
                        }
                    }
                }
            } else {
                sectionViewLogger.debug("View had a null tag or item is section cover, can't handle click")
            }
        }
    }

    /**
     * Marks the paginator entered before sending the enter event.
     */
    private fun beginTracking() {
        isTracking = true
        paginator.setEntered(true)
        trackSectionEntered()
    }

    /**
     * Runs only on the false to true change of sectionEntered, so repeated calls send one enter
     * event. It starts the layout timer and sends the usage enter event. It then logs a Firebase
     * "section_enter" event with the remote id and source, plus the title and feed type when they
     * are non-null.
     */
    private fun trackSectionEntered() {
        if (sectionEntered.compareAndSet(false, true)) {
            val usage = this.viewUsage
            val currentSection = this.section
            val currentNavFrom = this.navFrom
            usage.startTime = SystemClock.elapsedRealtime()
            val event = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, currentSection)
            event.set(UsageEvent.CommonEventData.nav_from, currentNavFrom)
            event.submit()
            val analytics = FlipboardManager.instance.analytics
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, currentSection.tocSection.getRemoteid())
            bundle.putString("source", currentNavFrom)
            val title = currentSection.getTitle()
            if (title != null) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title)
            }
            val feedType = currentSection.tocSection.feedType
            if (feedType != null) {
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, feedType)
            }
            analytics.logEvent("section_enter", bundle)
        }
    }

    /**
     * Passes originalNavFrom so that, after this exit, the next entry reports the original source
     * again.
     */
    private fun endTracking() {
        paginator.setEntered(false)
        isTracking = false
        trackSectionExit(originalNavFrom)
    }

    /**
     * Runs only on the true to false change of sectionEntered. A paused tracker is resumed first,
     * so its resume runs before the times are read. The viewed event gets section details and the
     * tracker's taps, items seen, flips and layout time.
     */
    private fun trackSectionExit(nextNavFrom: String) {
        if (sectionEntered.compareAndSet(true, false)) {
            val usage = this.viewUsage
            val currentSection = this.section
            val currentNavFrom = this.navFrom
            if (usage.isPaused) {
                usage.resume()
            }
            val event = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
            event.set(UsageEvent.CommonEventData.section_id, currentSection.tocSection.getRemoteid())
            event.set(UsageEvent.CommonEventData.partner_id, currentSection.meta.partnerId)
            event.set(UsageEvent.CommonEventData.item_density_override, currentSection.prominenceOverride)
            event.set(UsageEvent.CommonEventData.ad_type, currentSection.sectionKey)
            event.set(UsageEvent.CommonEventData.referring_section_id, currentSection.name)
            event.set(UsageEvent.CommonEventData.nav_from, currentNavFrom)
            event.set(UsageEvent.CommonEventData.type, currentSection.tocSection.feedType)
            event.set(UsageEvent.CommonEventData.layout_time_spent, usage.getLayoutTimeSpent())
            event.set(UsageEvent.CommonEventData.tap_count, usage.tapCount)
            event.set(UsageEvent.CommonEventData.number_items, usage.itemsSeen.size)
            event.set(UsageEvent.CommonEventData.flip_count, usage.flipCount)
            // The total is layout time plus time reported from elsewhere. It is sent only within 0
            // to 43,200,000 ms, which is 12 hours. For example, 50,000,000 ms is left out, and a
            // warning is logged in its place.
            val timeSpent = usage.getLayoutTimeSpent() + usage.extraTimeSpent
            // Only report time spent between 0 and 12 hours
            if (timeSpent <= 43200000L && timeSpent >= 0L) {
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
            } else {
                Logger2.main.warn("time_spent in section is too high/low to be accurate")
            }
            if (Account.hasPaywall(currentSection.serviceName)) {
                val user = FlipboardManager.instance.user
                val service = currentSection.serviceName
                event.set(UsageEvent.CommonEventData.partner_paywall_status, user.getPaywallStatus(service))
                event.set(UsageEvent.CommonEventData.partner_paywall_access_level, user.getSubscriptionStatus(service))
            }
            event.submit()
            // The next enter/exit pair starts from a new tracker and the source given for this
            // exit, and every group starts unviewed again.
            this.viewUsage = SectionViewUsageTracker()
            this.navFrom = nextNavFrom
            paginator.groups.forEach { group -> group.viewed = false }
        }
    }

    /**
     * Returns true for each menu id it handles, even when a missing activity makes it do nothing,
     * and false for any other id.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val itemId = item.getItemId()
        if (itemId == R.id.section_to_top) {
            flipView.flipTo(0, true)
            return true
        } else if (itemId == R.id.section_flip_into) {
            val flipboardActivity = getActivity() as FlipboardActivity2
            // The second value of the shortened pair becomes the source URL of a feed item that
            // links to this section, and that item is then flipped.
            FlipboardManager.instance.flapClient2.shortenSection2(flipboardActivity, section.tocSection.getRemoteid(), section.getTitle(), section.tocSection.getImageUrl(), false)
                    .doOnNext(Action1<Pair<String, String>> { pair ->
                        val link = ConversionHelper.sectionToFeedSectionLink(section, section.tocSection.feedType)
                        link.sourceURL = pair.second
                        SocialActions.flipItem(flipboardActivity, flipboardActivity.getRootView(), section, FeedItem(link), "layout", null)
                    }).subscribe(BaseSubscriber())
            return true
        } else if (itemId == R.id.menu_flip_compose) {
            UsageEventFactory.createGeneralEvent("flip_compose").submit()
            val activity = activity
            if (activity != null) {
                FlipboardIntents.openComposer(activity, section.meta.profileSectionLink, section.tocSection.getRemoteid())
            }
            return true
        } else if (itemId == R.id.section_open_search) {
            // Search opens only on tablets; on other devices the item is still reported as
            // handled.
            if (FlipboardManager.instance.isTablet2) {
                val intent = Intent(activity, SearchTabletActivity::class.java)
                activity?.startActivity(intent)
            }
            return true
        } else if (itemId == R.id.section_open_content_drawer) {
            activity?.let { activity ->
                ContentDrawerTabletActivity.openCategory(activity, null, "simple_content_guide")
            }
            return true
        } else if (itemId == R.id.section_edit_magazine) {
            activity?.let { showSectionActionSheet(it, section, UsageEvent.MethodEventData.overflow_menu, "layout") }
            return true
        } else if (itemId == R.id.section_sync_offline) {
            val activity = activity
            if (activity != null) {
                SectionSyncer(activity, listOf(section)).start()
            }
            return true
        } else if (itemId == R.id.section_remove_self_as_contributor) {
            val activity = activity
            if (activity != null) {
                promptRemoveSelfFromContributors(activity, section)
            }
            return true
        } else if (itemId == R.id.section_block_user_toggle) {
            activity?.let { SocialActions.toggleBlockAuthor(section, it) }
            return true
        } else if (itemId == R.id.section_report_user) {
            // Both the section's user id and its author username are asserted non-null here.
            activity?.let { SocialActions.ContentFlagger.reportUser(it, section.tocSection.getUserid()!!, section.meta.authorUsername!!, section) }
            return true
        } else if (itemId == R.id.section_share_section) {
            activity?.let {
                // The shortened link pair is passed to ShareSectionCallback, and the call is bound
                // to the activity.
                FlipboardManager.instance.flapClient2.shortenSection2(it, section.tocSection.getRemoteid(), section.getTitle(), section.tocSection.getImageUrl(), false)
                        .doOnNext(ShareSectionCallback(it, this)).bindToActivity(it).subscribe(BaseSubscriber())
            }
            return true
        } else if (itemId == R.id.section_item_prominence_override) {
            activity?.let { activity ->
                activity.startActivity(Intent(activity, SettingsDensityActivity::class.java).apply {
                    putExtra("sid", section.tocSection.getRemoteid())
                })
            }
            return true
        }
        return false
    }

    /**
     * The breadcrumb is added on every call. Null means the paginator could not save. The keys
     * written here are the ones restoreState reads back.
     */
    fun saveState(): Bundle? {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_${section.tocSection.getRemoteid()}")
        if (paginator.canSaveState()) {
            val bundle = Bundle()
            bundle.putBundle("paginator", paginator.saveState())
            bundle.putInt("section_page_index", flipView.getCurrentItem())
            return bundle
        }
        return null
    }

    /**
     * Discards the ad manager and unsubscribes the paginator's subscription, then removes the
     * layout and flip-state listeners. It unsubscribes everything restoreState added and, if still
     * tracking, sends the exit event via endTracking.
     */
    fun destroy() {
        val currentPaginator = paginator
        sectionLogger.debug("Destroying paginator $currentPaginator")
        currentPaginator.adManager.discard()
        currentPaginator.subscription?.unsubscribe()
        currentPaginator.subscription = null

        val viewTreeObserver = flipPager.getViewTreeObserver()
        viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        flipPager.removeOnFlipStateChangeListener(flipStateListener)
        subscriptions.forEach { subscription ->
            subscription.unsubscribe()
        }
        subscriptions.clear()
        if (isTracking) {
            endTracking()
        }
    }

    public fun onPageboxClick(page: View) {
        println("Clicked $page")
    }

    /** How far (of the whole over-flip, 0 to 1) a page must be over-flipped for its release to act. */
    private fun overFlipThreshold(): Float = 0.5f
}

/** The log of the section pages: landings, ads placed, paginators destroyed. */
private val sectionLogger: Logger2 = Logger2.getLogger("section")
/** The log of the section view's taps. */
private val sectionViewLogger: Logger2 = Logger2.getLogger("section_view")
