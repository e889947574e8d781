/*
 * Feeds a ViewPager with the home carousel pages: a cover-stories section page first, one page per
 * favorite section, then a board-creator page last. setFavorites rebuilds the page list and calls
 * notifyDataSetChanged, after which the ViewPager asks getItemPosition where each live view now
 * belongs, and that answer comes from findSectionIndex. instantiateItem wraps a SectionView's flip
 * pager in a pull-to-refresh layout, or wraps a BoardCreator in a padded frame, and registers
 * listeners that destroyItem later removes. Outer pager scrolling drives the header progress, the
 * sliding title transform and the board creator's slide, while inner flip scrolling is reported
 * through onSectionOpenListener.
 */
package flipboard.gui.board

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.trello.rxlifecycle.android.ActivityEvent
import rx.functions.Action1
import rx.functions.Func1
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.board.BoardItem as CarouselPage
import flipboard.flip.FlipView
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.bindDimen
import flipboard.gui.section.SectionView
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.perf.AdUtil
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.clamp
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.observeMainThread as observeOnMain
import flipboard.util.CrashReports.reportWithInfo
import flipboard.util.ShareUtil
import flipboard.util.bindToActivity
import flipboard.util.bindToView
import flipboard.io.FavoritesRepository
import java.util.concurrent.TimeUnit

class HomeCarouselAdapter(
    private val activity: FlipboardActivity2,
    viewPager: ViewPager,
    private val headerView: HomeCarouselHeaderView,
    private val slidingTitleLayout: SlidingTitleLayout,
    private var onCreateBoardClickListener: (TopicInfo) -> Unit,
    private val onSectionOpenListener: (Section, Float) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, TitleProvider {

    /**
     * Live page views keyed by adapter position; cleared in setFavorites and filled again by
     * instantiateItem and by getItemPosition as views are remapped.
     */
    private val viewsByPosition = SparseArray<View>()

    /**
     * Callbacks held back until a non-empty favorites list arrives; setFavorites posts them all as
     * one batch and then empties this list.
     */
    var pendingActions: List<() -> Unit> = emptyList()
    /**
     * Remote ids of the favorite sections only, without cover stories; the title bus in init drops
     * events whose id is not in here.
     */
    private var sectionIds: List<String?> = emptyList()
    var sectionsLoaded = false

    /**
     * The header height and bottom margin are used to push the creator page below the header and
     * to place the refresh spinner.
     */
    private val headerHeight by activity.bindDimen(R.dimen.home_carousel_header_height)
    private val headerBottomMargin by activity.bindDimen(R.dimen.home_carousel_header_bottom_margin)
    private val titleBarHeight by activity.bindDimen(R.dimen.home_carousel_title_bar_height)

    /**
     * The BoardCreator now instantiated, or null once destroyItem removed it; onPageScrolled reads
     * it for the title transform.
     */
    var headerPage: BoardCreator? = null

    val titleOffset by activity.bindDimen(R.dimen.home_carousel_sliding_title_offset)

    /**
     * Index of the selected page, set by onPageSelected; instantiateItem makes a SectionView
     * visible only when it is built for this index.
     */
    var currentPage: Int = 0
    /**
     * Flip pager of the section page whose flip view is past its first page, else null;
     * destroyItem uses it to send a closing callback.
     */
    var currentFlipView: FlipView? = null

    var pages: List<CarouselPage> = emptyList()

    /**
     * Position and bundle to restore into the section page next built at that position;
     * instantiateItem consumes it once.
     */
    var savedState: Pair<Int, Bundle?>? = null

    /**
     * Runs a fixed snapshot of actions in list order, so a single post carries the whole batch.
     */
    private class ActionListInvoker(
        private val actions: List<() -> Unit>
    ) : () -> Unit {
        override fun invoke() = actions.forEach { it() }
    }

    fun setFavorites(sectionList: List<Section>) {
        CarouselLogger.d { "[setFavorites] ${sectionList.map { it.displayTitle }}" }
        // For two sections A and B the list becomes [cover stories, A, B, creator], so count is 4
        // and the creator sits at index 3.
        pages = ArrayList<CarouselPage>(sectionList.size + 3).apply {
            add(CarouselPage.SectionCarouselPage(coverStoriesPosition, FlipboardManager.instance.user.coverStories))
            // size is read before each add, so every page is given the index it lands at.
            sectionList.forEachIndexed { _, section -> add(CarouselPage.SectionCarouselPage(size, section)) }
            add(CarouselPage.CreatorItem(size))
        }
        sectionIds = sectionList.map { it.tocSection.remoteid }
        CarouselLogger.d { "               -> $pages" }
        slidingTitleLayout.setElements(this)

        // Cleared before notifyDataSetChanged so the getItemPosition calls that follow rebuild the
        // map for the new order.
        viewsByPosition.clear()
        notifyDataSetChanged()

        // An empty list, such as the call made from init, leaves queued actions waiting and
        // sectionsLoaded unchanged.
        if (sectionList.isNotEmpty()) {
            with(pendingActions) {
                // Inside with, this is the old list captured before the reset, so the posted batch
                // holds every action queued up to now.
                FlipboardManager.instance.post(ActionListInvoker(this)::invoke)
                pendingActions = emptyList()
            }
            sectionsLoaded = true
        }
    }

    /**
     * Only the board creator page, always last, is full width; it is highlighted only when the
     * topic locale matches.
     */
    override fun isFullWidth(position: Int) = isLastPage(position)

    override fun isHighlighted(position: Int) =
        FlipboardManager.instance.isTopicLocaleMatch && isLastPage(position)

    /**
     * setFavorites always adds the cover and creator pages, so after it runs count is at least 2
     * and this never matches a section page.
     */
    fun isLastPage(position: Int) = position == count - 1

    override fun getCount(): Int = pages.size

    override fun instantiateItem(group: ViewGroup, position: Int): Any {
        val page = pages[position]
        return when (page) {
            is CarouselPage.CreatorItem -> {
                // The frame is tagged with its page so destroyItem and getItemPosition can recover
                // the model from the view; the top padding moves the content below the header.
                val view = BoardCreator(activity, onCreateBoardClickListener)
                val frameLayout = FrameLayout(group.context).apply {
                    tag = page
                    setPadding(
                        0,
                        headerHeight + headerBottomMargin,
                        0,
                        0
                    )
                    addView(view.contentView)
                }
                group.addView(frameLayout)

                headerPage = view

                frameLayout
            }
            is CarouselPage.SectionCarouselPage -> {
                // With offscreenPageLimit 2 neighbouring pages are built early; only the one at
                // currentPage starts visible.
                val sectionView = SectionView(
                    "home_carousel",
                    true,
                    page.section,
                    null,
                    false,
                    false,
                    createPaginator = true,
                    showAds = true,
                    visible = currentPage == position
                ) { activity }
                page.sectionView = sectionView

                FLSwipeRefreshLayout(group.context).apply {
                    tag = page
                    addView(sectionView.flipPager)

                    // The spinner starts below the header, its margin and the title bar, and its
                    // end point lies the pull-to-refresh offset further down.
                    val progressStartOffset = headerHeight + headerBottomMargin + titleBarHeight

                    setProgressOffsets(
                        progressStartOffset,
                        progressStartOffset +
                                activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset)
                    )

                    setColorSchemeResources(R.color.brand_red)

                    setOnRefreshListener(PullRefreshListener(page))

                    // The spinner follows the section's own update events, ignoring load-more
                    // results; bindToView ties the subscription to this layout.
                    page.section.updateListeners.events()
                        .bindToView(this)
                        .filter(NotLoadMoreFilter)
                        .observeOnMain()
                        .subscribe(RefreshStateListener(this))

                    group.addView(this)

                    // Each section page registers its own back handler; destroyItem unregisters it
                    // and drops the reference.
                    page.listener = BackPressHandler(sectionView).also { listener ->
                        activity.registerOnBackPressedListener(listener)
                    }

                    sectionView.flipPager.addOnPageScrollListener(object :
                        FlipView.OnPageScrollListener {
                        override fun onPageScrolled(offset: Float, column: Int, position: Int) {
                            // Example: an offset of 0.9995 becomes 1 and 0.0004 becomes 0, so
                            // listeners see the exact end values.
                            var effectiveOffset = offset
                            // Make the offsets exactly 0 and 1 if the deltas are super small
                            if (effectiveOffset < 0.001) {
                                effectiveOffset = 0f
                            } else if (effectiveOffset > 0.999) {
                                effectiveOffset = 1f
                            }
                            // On the first flip position the offset is passed as it is; on column
                            // 0 of later positions it is inverted; other cases send nothing.
                            if (position == 0) {
                                onSectionOpenListener(page.section, effectiveOffset)
                            } else if (column == 0) {
                                // Invert offset before triggering callback.
                                onSectionOpenListener(page.section, 1 - effectiveOffset)
                            }

                        }
                    })

                    sectionView.flipPager.addOnPageChangeListener(object :
                        FlipView.OnPageChangeListener {
                        override fun onPageChanged(pageIndex: Int, isPaging: Boolean) {
                            // Settling on the first page outside a paging move reports a full 1;
                            // currentFlipView then tracks this pager only while it is past the
                            // first page.
                            if (!isPaging && pageIndex == 0) {
                                onSectionOpenListener(page.section, 1f)
                            }

                            currentFlipView = if (pageIndex > 0) {
                                sectionView.flipPager
                            } else {
                                null
                            }
                        }
                    })
                    sectionView.flipPager.setBlockParentTouchesAfterFirstPage(true)

                    // The saved state is used only if its position matches and is cleared at once,
                    // so a later rebuild at that position gets null.
                    val pageState = savedState?.takeIf { it.first == position }?.also { savedState = null }
                    sectionView.restoreState(pageState?.second)
                }
            }
        }.apply {
            CarouselLogger.d { "[instantiateItem] $page : NEW (added at $position)" }
            // The returned view is its own key object, which isViewFromObject relies on.
            viewsByPosition.put(position, this)
        }
    }

    /**
     * Undoes instantiateItem; the page model is read from the view's tag.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        viewsByPosition.remove(position)
        (obj as View).apply {
            clearAnimation()
            container.removeView(this)
            val page = tag
            CarouselLogger.d { "[destroyItem] $page : DESTROYED (was at $position)" }
            when (page) {
                is CarouselPage.CreatorItem -> headerPage = null
                is CarouselPage.SectionCarouselPage -> {
                    // If the removed pager was past its first page, listeners get a final 1 and
                    // currentFlipView no longer points at a destroyed pager.
                    if (currentFlipView != null && currentFlipView == page.sectionView?.flipPager) {
                        onSectionOpenListener(page.section, 1f)
                        currentFlipView = null
                    }
                    page.listener?.let { activity.unregisterOnBackPressedListener(it) }
                    page.listener = null
                    page.sectionView?.destroy()
                    page.sectionView = null
                }
            }
        }
        // Drops children still kept for exit animations, so the removed page leaves the container
        // at once.
        container.clearDisappearingChildren()
    }

    /**
     * The instantiated views are kept by position in a [SparseArray]. Each page keeps its last known
     * position in the property named "type". A page whose position changed gets the new position
     * stored and returned, an unchanged one gives [POSITION_UNCHANGED], and a section page whose
     * section is no longer in the list gives [POSITION_NONE].
     */
    override fun getItemPosition(obj: Any): Int = when (val page = (obj as View).tag as CarouselPage) {
        is CarouselPage.CreatorItem -> {
            // The creator page always maps to the last index of the new list.
            val newIndex = count - 1
            viewsByPosition.put(newIndex, obj)
            if (page.type != newIndex) {
                CarouselLogger.d { "[getItemPosition] $page : ${page.type} -> $newIndex" }
                page.type = newIndex
                newIndex
            } else {
                CarouselLogger.d { "[getItemPosition] $page : UNCHANGED" }
                POSITION_UNCHANGED
            }
        }
        is CarouselPage.SectionCarouselPage -> {
            // No crash report here, since a section leaving the favorites is an expected case.
            val newIndex = findSectionIndex(page.section.tocSection.remoteid, reportIfNotFound =  false)
            when {
                newIndex == -2 -> {
                    CarouselLogger.d { "[getItemPosition] $page : REMOVED" }
                    POSITION_NONE
                }
                else -> {
                    // The rebuilt list holds new page objects; handing over the old sectionView
                    // keeps the live view reachable through pages. Example: B moving from 2 to 1
                    // stores 1 in type and returns 1.
                    viewsByPosition.put(newIndex, obj)
                    (pages[newIndex] as CarouselPage.SectionCarouselPage).apply {
                        if (this !== page) {
                            sectionView = page.sectionView
                        }
                    }

                    if (page.type != newIndex) {
                        CarouselLogger.d { "[getItemPosition] $page : ${page.type} -> $newIndex" }
                        page.type = newIndex
                        newIndex
                    } else {
                        CarouselLogger.d { "[getItemPosition] $page : UNCHANGED" }
                        POSITION_UNCHANGED
                    }
                }
            }
        }
    }

    /**
     * Views are their own keys because instantiateItem returns the view it added.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun getTitle(position: Int): CharSequence {
        val page = pages[position]
        return when (page) {
            is CarouselPage.CreatorItem -> FlipboardManager.instance.appContext.getString(
                if (FlipboardManager.instance.isTopicLocaleMatch) {
                    R.string.find_your_passion_title
                } else R.string.find_your_passion_title_intl
            )
            is CarouselPage.SectionCarouselPage -> {
                // A section with no display title shows an ellipsis instead.
                page.section.displayTitle?.uppercase() ?: "\u2026"
            }
        }
    }

    override fun getTitleCount(): Int = count

    /**
     * Every page but the last creator page has its title shifted by titleOffset.
     */
    override fun getTitleOffset(position: Int): Int {
        return if (!isLastPage(position)) {
            titleOffset
        } else {
            0
        }
    }

    /**
     * Null for the creator page; an out-of-range position throws from the list lookup.
     */
    fun getSection(position: Int): Section? =
        (pages[position] as? CarouselPage.SectionCarouselPage)?.section

    /**
     * Finds the position of the page showing the section with the given id. Returns -2 if the
     * section is no longer here, so the caller knows the page is to be removed.
     */
    fun findSectionIndex(sectionId: String, reportIfNotFound: Boolean = true): Int {
        // Linear scan where the first matching section page wins, the cover-stories page included.
        pages.forEachIndexed { index, page ->
            if (page is CarouselPage.SectionCarouselPage && page.section.matchesRemoteId(sectionId)) {
                return index
            }
        }

        if (reportIfNotFound) {
            // The report carries the searched id, the adapter pages and the cached favorites, so a
            // mismatch between the two lists can be traced.
            reportWithInfo(
                RuntimeException("Section not found in Home Carousel"),
                "Looking for section: $sectionId,\n" +
                "Current pages in adapter: $pages,\n" +
                "Current pages in model: ${FavoritesRepository.getCachedData()}"
            )
        }

        return -2
    }

    /**
     * getOrNull gives null for an out-of-range position instead of throwing.
     */
    fun getSectionPage(position: Int) = (pages.getOrNull(position) as? CarouselPage.SectionCarouselPage)
        ?.sectionView

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Example with count 4: maxSlide is 2, and at position 2 with offset 0.5 slideOffset is 2.5,
     * so the header progress and the creator slide both become 0.5; before the third page both
     * stay 0.
     */
    override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
        val slideOffset = position + offset
        val maxSlide = count - 1 - 1f
        val headerSlideOffset = if (slideOffset > maxSlide) {
            slideOffset - maxSlide
        } else {
            0f
        }

        HomeCarouselHeaderView.setProgress(headerView, headerSlideOffset)

        val currentHeaderPage = headerPage
        slidingTitleLayout.applyPageTransform(
            headerSlideOffset,
            headerPage?.titleScale ?: 1.0f,
            headerPage?.titleOffset ?: 0f
        )

        // The clamp keeps the creator slide within 0 to 1 whatever offset the pager reports.
        val slideOnBoardCreator = clamp(
            slideOffset + 1f - (count - 1),
            0f,
            1f
        )

        currentHeaderPage?.updateForSlideOffset(slideOnBoardCreator)
    }

    /** Tells the views of the previously selected section page and of the newly selected one
     * whether they are now shown.
     */
    override fun onPageSelected(position: Int) {
        // The old page is read before currentPage changes; getOrNull covers an index left stale
        // after the list shrank.
        val oldPage = pages.getOrNull(currentPage)
        if (oldPage is CarouselPage.SectionCarouselPage) {
            ShareUtil.propagateToChildren(oldPage.sectionView?.flipPager?.currentView, false)
        }
        currentPage = position

        // This local shadows the currentPage property for the rest of the method.
        val currentPage = pages.getOrNull(position)
        if (currentPage is CarouselPage.SectionCarouselPage) {
            ShareUtil.propagateToChildren((pages[position] as CarouselPage.SectionCarouselPage).sectionView?.flipPager?.currentView, true)
        }
    }

    /**
     * Kotlin runs initializers in textual order, and this block comes after the fields that
     * setFavorites uses, so the pages and maps exist by the time it runs.
     */
    init {
        slidingTitleLayout.setPager(viewPager)
        // Keeps two pages on each side of the selected page alive.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)

        // Builds the cover-stories and creator pages, so the pager has two pages before favorites
        // load.
        setFavorites(emptyList())

        // Title changes for favorite sections arriving within 200 ms cause a single title refresh
        // on the main thread.
        sectionTitleBus.events()
            .filter { event -> event.remoteid in sectionIds }
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOnMain()
            .doOnNext { slidingTitleLayout.setElements(this) }
            .bindToActivity(activity)
            .subscribe()

        // On activity destroy, every section view still held in pages is destroyed; take(1) ends
        // the subscription after that first event.
        activity.lifecycle()
            .filter(DestroyEventFilter)
            .doOnNext {
                pages.forEach {
                    (it as? CarouselPage.SectionCarouselPage)?.sectionView?.destroy()
                }
            }
            .take(1)
            .ignoreElements()
            .subscribe()
    }

    private class PullRefreshListener(private val item: CarouselPage.SectionCarouselPage) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            // Logs a section reload usage event marked as a pull-down before asking for the
            // refresh.
            val event = AdUtil.createUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, item.section)
            event.set(UsageEvent.CommonEventData.target_id, "pull_down")
            event.submit()
            SectionUpdater.refreshSection(item.section, false)
        }
    }

    /**
     * Passes only the activity's destroy event.
     */
    private object DestroyEventFilter : Func1<ActivityEvent, Boolean> {
        override fun call(t: ActivityEvent?) = t == ActivityEvent.DESTROY
    }

    /**
     * Drops results of loading more items.
     */
    private object NotLoadMoreFilter : Func1<Section.ItemResult, Boolean> {
        override fun call(t: Section.ItemResult) = !t.isLoadMore
    }

    private class RefreshStateListener(
        private val layout: FLSwipeRefreshLayout
    ) : Action1<Section.ItemResult> {
        /**
         * Loading turns the spinner on and empty or error results turn it off; the other results
         * leave it as it is.
         */
        override fun call(result: Section.ItemResult) {
            when (result) {
                is Section.ItemResult.LoadingResult -> layout.isRefreshing = true
                is Section.ItemResult.SuccessResult,
                is Section.ItemResult.InviteResult,
                is Section.ItemResult.ItemSelectedResult -> Unit
                is Section.ItemResult.EmptyResult,
                is Section.ItemResult.ErrorResult -> layout.isRefreshing = false
            }
        }
    }

    /**
     * Listener used to reset the view pager to the default page when the
     * back key is pressed.
     */
    private class BackPressHandler(
        private val sectionView: SectionView
    ) : FlipboardActivity2.BackPressedListener {

        override fun onBackPressed(): Boolean {
            val pager = sectionView.flipPager
            // Back is consumed only when the flip pager is past its first page; a missing adapter
            // counts as empty.
            val hasHandledBack: Boolean = pager.currentItem > 0 && (pager.adapter?.count ?: 0) > 0
            if (hasHandledBack) {
                pager.flipTo(0, true)
            }
            return hasHandledBack
        }
    }
}
