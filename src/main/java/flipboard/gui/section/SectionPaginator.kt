/*
 * Turns a section's stream of items into the list of page groups that a section view shows. The
 * init block subscribes to the section's items and update events, and the main thread delivers
 * each batch to addNewItems. addNewItems queues unplaced items, and notifyChanged cuts the queue
 * into pages through makePages and SectionGroupBuilder once width and height are known. The pages
 * and the queue live in currentGroups and currentUngroupedItems, which paginate, insertAd,
 * insertFollowPage, saveState and restoreState share. Published changes go to onGroupsChanged.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import flipboard.activities.FlipboardActivity2
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.observeMainThread
import rx.Subscription

/**
 * Cuts a section's items into pages (page groups) as the pages are needed, and keeps them in
 * step with the section: new items from an update are added as pages after the current ones (newer ones
 * that a refresh on the first page brought, in front of them), a
 * change of page size cuts the pages after the current one again, ads and the follow-discovery
 * page are put between pages, and more items are fetched when the user nears the last page.
 * Every change of the pages is handed to the callback given at construction.
 */
class SectionPaginator(
        val section: Section,
        private val onGroupsChanged: (List<SectionPageGroup>) -> Unit,
        createPaginator: Boolean,
        val getActivity: () -> FlipboardActivity2?,
        private val showAds: Boolean,
        private val navFrom: String
) {
    /**
     * No list is changed after it is assigned here; each change builds a new list and assigns it.
     */
    private var currentGroups: List<SectionPageGroup> = emptyList()
    private var currentUngroupedItems: List<FeedItem> = emptyList()

    /** The pages made so far, in order. */
    val groups: List<SectionPageGroup>
        get() = currentGroups

    /** Items of the section not on any page yet. */
    val ungroupedItems: List<FeedItem>
        get() = currentUngroupedItems

    /** The page the user is on. */
    var pageIndex = 0
    /** The size of a page in pixels; 0 until the section view is laid out. */
    var width = 0
    var height = 0
    /** A fetch of more items was asked for and has not ended. */
    var fetchInProgress = false
    /** The subscription to the section's items and updates, ended when the section view goes. */
    var subscription: Subscription? = null

    /**
     * The size provider reads width and height on each call, so the ad manager sees the page size
     * of that moment. The third argument runs insertAd whenever the ad manager calls it.
     */
    val adManager: AdManager = AdManager.create(section.tocSection.remoteid,
            AdManager.ScreenSizeProvider { Point(width, height) },
            { _: AdManager.AdHolder -> insertAd() })

    /**
     * entered gates ad insertion, adsStarted makes the ad manager reinit only once, and
     * followPageInserted limits the follow page to one per paginator.
     */
    private var entered = false
    private var adsStarted = false
    private var followPageInserted = false

    init {
        if (createPaginator) {
            // A loading page shows until the first items are paged.
            currentGroups = listOf(SectionGroupBuilder.loadingGroup())
            // Items arrive on the main thread: first those the section has (none or stale ones start
            // an update), then those of each update.
            subscription = section.loadItems().map(Section.RefreshOnEmptyFunc(section))
                    .concatWith(section.updateListeners.events().observeMainThread().map { result ->
                        onUpdateResult(result)
                        section.items
                    })
                    .observeMainThread()
                    .subscribe({ items -> addNewItems(items) }, { fetchInProgress = false })
        }
    }

    fun setGroups(groups: List<SectionPageGroup>) {
        currentGroups = groups
    }

    fun setUngroupedItems(items: List<FeedItem>) {
        currentUngroupedItems = items
    }

    /** An update of the section ended: a fetch may start again; an empty section shows it has no content. */
    private fun onUpdateResult(result: Section.ItemResult) {
        fetchInProgress = false
        // Only an empty result on an empty section replaces the pages with the no-content page;
        // notifyChanged drops that page once items are paged.
        if (result is Section.ItemResult.EmptyResult && section.items.isEmpty()) {
            currentGroups = listOf(SectionGroupBuilder.noContentGroup())
            onGroupsChanged(currentGroups)
        }
    }

    /** Queues the items of the section that are on no page and not queued yet, then makes pages of them. */
    private fun addNewItems(items: List<FeedItem>) {
        val placed = HashSet<FeedItem>()
        // Items on pages or in the queue count as placed, so a repeated batch adds nothing.
        currentGroups.forEach { placed.addAll(it.items) }
        placed.addAll(currentUngroupedItems)
        val newItems = items.filter { it !in placed }
        if (newItems.isEmpty()) {
            return
        }
        // The position of the first item in the batch that is already placed, or -1 when none is.
        val firstPlaced = items.indexOfFirst { it in placed }
        // Suppose pages hold c and d, and the batch a, b, c, d, e arrives on the first page.
        // firstPlaced is 2, so a and b become pages in front and e joins the queue. With
        // firstPlaced 0, the new items only join the queue.
        if (firstPlaced != 0 && pageIndex == 0 && width > 0 && height > 0 && currentGroups.any { it.pageType == SectionPageGroup.PageType.REGULAR }) {
            // A refresh on the first page brought items newer than those on the pages: they get pages in front.
            // When none of the placed items is left (a board whose topics changed), the new items replace the pages.
            val kept = firstPlaced > 0
            val newer = if (kept) items.subList(0, firstPlaced) else items
            // makePages may leave items it could not page; these go to the head of the queue.
            val (front, left) = makePages(emptyList(), newer)
            currentGroups = front + if (kept) currentGroups else emptyList()
            currentUngroupedItems = left + if (kept) currentUngroupedItems + newItems.filter { it !in newer } else emptyList()
        } else {
            currentUngroupedItems = currentUngroupedItems + newItems
        }
        notifyChanged()
    }

    /**
     * Makes pages of the queued items (once the page size is known) and hands the pages to the
     * callback.
     */
    fun notifyChanged() {
        // Pages are cut only once the size is known and items are queued; otherwise the current
        // pages are handed on unchanged.
        if (width > 0 && height > 0 && currentUngroupedItems.isNotEmpty()) {
            // Loading and no-content placeholders are dropped once real pages are cut.
            val (groups, remaining) = makePages(currentGroups.filter { it.pageType != SectionPageGroup.PageType.LOADING && it.pageType != SectionPageGroup.PageType.NO_CONTENT }, currentUngroupedItems)
            currentUngroupedItems = remaining
            currentGroups = groups
        }
        onGroupsChanged(currentGroups)
    }

    /** Makes pages of the items after the given pages: the pages (the given ones first) and the items no page took. */
    private fun makePages(groups: List<SectionPageGroup>, items: List<FeedItem>): Pair<List<SectionPageGroup>, List<FeedItem>> {
        val newGroups = groups.toMutableList()
        val remaining = items.toMutableList()
        while (remaining.isNotEmpty()) {
            val first = remaining[0]
            if (first.isGroup) {
                // A franchise group gets pages of its own, with its header.
                newGroups.addAll(SectionGroupBuilder.buildGroups(section, first, newGroups, width, height))
                remaining.removeAt(0)
            } else {
                val (group, usedItems) = SectionGroupBuilder.buildGroup(section, remaining.filter { !it.isGroup }, newGroups, ArrayList(), width, height, true)
                // Stops when no page can be made from what is left; those items stay queued for a
                // later call.
                if (group == null || usedItems.isEmpty()) {
                    break
                }
                newGroups.add(group)
                // removeAll takes the used items out wherever they sit in the list.
                remaining.removeAll(usedItems)
            }
        }
        return newGroups to remaining
    }

    /**
     * Cuts the pages after the current one again, for a new page size: their items go back in
     * the queue, in order, and are made into pages of the new size.
     */
    fun paginate() {
        // With six pages and pageIndex 1, pages 0 and 1 stay, and the items of pages 2 to 5 return
        // to the head of the queue.
        val keep = currentGroups.take(pageIndex + 1)
        // Ad pages and other non-regular pages after the current one are dropped, not re-queued.
        val requeued = currentGroups.drop(pageIndex + 1)
                .filter { it.adInfo == null && it.pageType == SectionPageGroup.PageType.REGULAR }
                .flatMap { it.items }
        currentGroups = keep
        currentUngroupedItems = requeued + currentUngroupedItems
        notifyChanged()
    }

    /** Asks for more items when the user is within a few pages of the last one and none are queued. */
    fun fetchMoreIfNeeded(pageIndex: Int) {
        // With ten pages and pageIndex 7, three pages are left, so a fetch starts. fetchInProgress
        // blocks a second fetch until onUpdateResult or an error clears it.
        if (!fetchInProgress && currentUngroupedItems.isEmpty() && currentGroups.size - pageIndex <= FETCH_AHEAD_PAGES) {
            fetchInProgress = true
            SectionUpdater.loadNextPage(section)
        }
    }

    /**
     * Puts an ad that is due after the current page (also a full-page ad that became due on the
     * page the user landed on right after it).
     */
    fun insertAd() {
        if (!showAds || !entered) {
            return
        }
        // Returns early when no ad is due; the current page's franchise goes to the ad manager.
        val adHolder = adManager.nextAd(pageIndex, currentGroups.getOrNull(pageIndex)?.franchise, null) ?: return
        // Clamped, so when pageIndex is at or past the last page the ad is appended.
        val atIndex = Math.min(pageIndex + 1, currentGroups.size)
        currentGroups = currentGroups.toMutableList().apply { add(atIndex, SectionGroupBuilder.adGroup(section, adHolder)) }
        onGroupsChanged(currentGroups)
    }

    /** Puts the follow-discovery page after the page after the current one, once per visit. */
    fun insertFollowPage(pageIndex: Int) {
        // With pageIndex 2 the list needs at least five pages, and the follow page goes in at
        // index 4.
        if (followPageInserted || currentGroups.size <= pageIndex + 2) {
            return
        }
        // Set once, so later calls on this paginator do nothing.
        followPageInserted = true
        currentGroups = currentGroups.toMutableList().apply { add(pageIndex + 2, SectionGroupBuilder.followDiscoveryGroup(section)) }
    }

    /**
     * Adds a loading page at the end while more items are fetched on demand.
     *
     * @return whether a page was added (false when the last page is already a loading page)
     */
    fun addHeaderGroup(): Boolean {
        // A trailing loading page is never added twice.
        if (currentGroups.lastOrNull()?.pageType == SectionPageGroup.PageType.LOADING) {
            return false
        }
        currentGroups = currentGroups + SectionGroupBuilder.loadingGroup()
        onGroupsChanged(currentGroups)
        return true
    }

    /** The section is on screen (or left): ads are asked for only while it is. */
    fun setEntered(entered: Boolean) {
        this.entered = entered
        if (showAds) {
            // The ad manager is reinitialized only on the first entry, at the page the user is on.
            if (entered && !adsStarted) {
                adsStarted = true
                adManager.reinit(pageIndex, 0, null)
            }
            // Leaving pauses the ad manager and entering again resumes it.
            adManager.setPaused(!entered)
        }
    }

    /** Pages can be saved once they hold items (not while loading). */
    fun canSaveState(): Boolean = currentGroups.any { it.pageType == SectionPageGroup.PageType.REGULAR }

    fun saveState(): Bundle {
        val state = Bundle()
        // Ad pages are not saved, so the index is shifted by the number of ads before it to keep
        // pointing at the same page.
        val savedGroups = currentGroups.filter { it.adInfo == null }
        state.putParcelableArrayList(STATE_GROUPS, ArrayList(savedGroups))
        val adsBefore = currentGroups.take(pageIndex).count { it.adInfo != null }
        // With ads at 1 and 3 and pageIndex 4, adsBefore is 2 and index 2 of the saved list is
        // stored. The index is kept between 0 and the last saved page, and is 0 when nothing is
        // saved.
        state.putInt(STATE_PAGE_INDEX, Math.max(0, Math.min(pageIndex - adsBefore, savedGroups.size - 1)))
        return state
    }

    /** Puts back saved pages; the section's other items are queued for new pages. */
    fun restoreState(state: Bundle?) {
        val savedGroups = state?.getParcelableArrayList<SectionPageGroup>(STATE_GROUPS) ?: return
        // Without saved pages, the current pages, such as the loading page, are kept.
        if (savedGroups.isEmpty()) {
            return
        }
        currentGroups = savedGroups
        pageIndex = state.getInt(STATE_PAGE_INDEX)
        val placed = HashSet<FeedItem>()
        savedGroups.forEach { placed.addAll(it.items) }
        // Section items not on a saved page are queued, and the next notifyChanged pages them once
        // the size is known.
        currentUngroupedItems = section.items.filter { it !in placed }
        onGroupsChanged(currentGroups)
    }

    override fun toString() = "SectionPaginator(${section.tocSection.remoteid}, ${currentGroups.size} pages, from $navFrom)"

    companion object {
        /** More items are fetched when this many pages or fewer are left after the current one. */
        private const val FETCH_AHEAD_PAGES = 3
        /**
         * Bundle keys shared by saveState and restoreState.
         */
        private const val STATE_GROUPS = "groups"
        private const val STATE_PAGE_INDEX = "page_index"
    }
}
