/*
 * Shows the user's followed sections as a two-column grid of tiles, under a filter bar that slides
 * out of view as the list scrolls down. The user's list, minus the home entry, is kept in
 * sections; applyFilter builds filteredSections from it using the type filter, the debounced
 * search text and the sort order, and it is the only place those three state fields change. The
 * adapter reads only filteredSections. Scroll-idle, pull-to-refresh and session SECTIONS_CHANGED
 * events all end in refreshVisibleSections, which asks SectionUpdater to refresh stale sections
 * near the visible range. Drag reordering is allowed only in the unfiltered view, and
 * suppressUpdates skips the session event that a drop causes.
 */
package flipboard.gui.personal

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.ContentDrawerBaseActivity
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.MagazineGridDivider
import flipboard.gui.OptionsMenu
import flipboard.gui.dragging.FeedItemTouchCallback
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.section.adapter.SectionActions
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.UserSessionManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.Logger2
import flipboard.util.FlipboardIntents
import flipboard.util.bindToView
import java.util.concurrent.TimeUnit

/**
 * isTabletUi is used only while constructing: it picks the layout with a header and wires that
 * layout's refresh button.
 */
class TocView(private val flipboardActivity: FlipboardActivity2, isTabletUi: Boolean) {

    @SuppressLint("InflateParams")
    @JvmField val contentView: View
    private val filterBarContainer: View
    private val searchBar: EditText
    private val filterButton: FLChameleonImageView
    private val swipeRefreshLayout: FLSwipeRefreshLayout
    private val recyclerView: RecyclerView

    private val adapter: SectionAdapter = SectionAdapter()
    /**
     * Two columns, vertical; this manager is shared with the drag callback and with
     * refreshVisibleSections, which reads the visible positions from it.
     */
    private val layoutManager: GridLayoutManager = GridLayoutManager(flipboardActivity, 2, GridLayoutManager.VERTICAL, false)
    /**
     * sections holds the user's order without the home entry, and filteredSections holds what the
     * grid shows; when showingAll is true both have the same order, so adapter positions are also
     * positions in sections.
     */
    private val sections = ArrayList<Section>()
    private val filteredSections = ArrayList<Section>()

    // kept in sync with UI; source of truth
    private var filter = FilterType.ALL
    /**
     * Starts empty, so the first setSections call in init shows every section in the user's order.
     */
    private var searchText: CharSequence = ""
    private var sortOrder = SortOrder.USER_DEFINED

    // set before a session change is caused by our own mutation; we update our UI without a refresh
    private var suppressUpdates = false
    // whether the unfiltered user-defined ordering is applied
    private var showingAll = false
    private val log: Logger2 = Logger2.getLogger("toc")

    private val filterBarHeight: Int by flipboardActivity.bindDimen(R.dimen.toc_filter_bar_height)
    private val swipeRefreshOffset: Int by flipboardActivity.bindDimen(R.dimen.home_carousel_pull_to_refresh_offset)
    private val grayMedium: Int by flipboardActivity.bindColor(R.color.gray_medium)
    private val brandRed: Int by flipboardActivity.bindColor(R.color.brand_red)

    init {
        // Inflated with no parent, so the owner of this object must attach contentView itself.
        contentView = LayoutInflater.from(flipboardActivity).inflate(if (isTabletUi) R.layout.toc_with_header else R.layout.toc, null)
        filterBarContainer = contentView.findViewById<View>(R.id.toc_filter_bar_container)
        searchBar = contentView.findViewById(R.id.toc_search_bar)
        filterButton = contentView.findViewById(R.id.toc_filter_button)
        swipeRefreshLayout = contentView.findViewById(R.id.toc_swipe_refresh_layout)
        recyclerView = contentView.findViewById(R.id.toc_recyclerview)

        if (isTabletUi) {
            // Only the tablet layout has a refresh button; on phones pull-to-refresh is the only
            // manual trigger.
            contentView.findViewById<View>(R.id.toc_refresh_button).setOnClickListener { refreshAll() }
        }

        val searchIcon: Drawable = ContextCompat.getDrawable(flipboardActivity, R.drawable.search)!!
        searchIcon.setColorFilter(ColorUtils.createColorFilter(flipboardActivity, R.color.gray_medium))
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set before it
        // or the icon would not show.
        searchIcon.setBounds(0, 0, searchIcon.intrinsicWidth, searchIcon.intrinsicHeight)
        searchBar.setCompoundDrawables(searchIcon, null, null, null)

        // Typing quickly yields one applyFilter call about 500 ms after the last keystroke, and
        // that call scrolls to the top. The result is handled on the main thread because
        // applyFilter updates the adapter.
        RxTextView.textChanges(searchBar).debounce(500, TimeUnit.MILLISECONDS)
                .observeMainThread()
                .doOnNext { applyFilter(filter, it, sortOrder) }
                .subscribe()

        searchBar.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                searchBar.requestFocus()
            }
            // Returning false lets the EditText still handle the touch (cursor placement,
            // keyboard) after focus is requested.
            false
        }

        // Each item changes one setting and passes the current values for the others; the checked
        // flag marks the setting now in use.
        filterButton.setOnClickListener { v ->
            val actionSheet = ActionSheet.create(flipboardActivity)
            actionSheet.addItem(R.string.sort_toc_tiles_by_my_order, 0, sortOrder == SortOrder.USER_DEFINED, false) {
                applyFilter(filter, searchText, SortOrder.USER_DEFINED)
            }
            actionSheet.addItem(R.string.sort_toc_tiles_alphabetical, 0, sortOrder == SortOrder.ALPHABETICAL, false) {
                applyFilter(filter, searchText, SortOrder.ALPHABETICAL)
            }
            ActionSheet.addDivider(actionSheet)
            actionSheet.addItem(R.string.all_tiles, 0, filter == FilterType.ALL, false) { applyFilter(FilterType.ALL, searchText, sortOrder) }
            actionSheet.addItem(R.string.sort_toc_tiles_by_just_people, 0, filter == FilterType.PROFILES, false) { applyFilter(FilterType.PROFILES, searchText, sortOrder) }
            actionSheet.addItem(R.string.sort_toc_tiles_by_just_magazines, 0, filter == FilterType.MAGAZINES, false) { applyFilter(FilterType.MAGAZINES, searchText, sortOrder) }
            actionSheet.addItem(R.string.sort_toc_tiles_by_social_sources, 0, filter == FilterType.SOCIAL_SOURCES, false) { applyFilter(FilterType.SOCIAL_SOURCES, searchText, sortOrder) }
            actionSheet.show()
        }

        // Moves the spinner's start and end down by the filter bar height, so it appears below the
        // bar and not under it.
        swipeRefreshLayout.setProgressOffsets(filterBarHeight, filterBarHeight + swipeRefreshOffset)
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingDecoration(2, filterBarHeight))
        recyclerView.addItemDecoration(MagazineGridDivider(flipboardActivity))
        // The adapter is the drag listener, and canDragItem decides per drag whether a move may
        // start.
        ItemTouchHelper(FeedItemTouchCallback(adapter, layoutManager, true)).attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // The previous state is kept so the keyboard is hidden only when scrolling starts from
            // rest.
            private var scrollState: Int = 0
            private var offset: Float = 0.toFloat()
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView reports zero deltas after a layout pass, for example after the data
                // changes, so newly shown tiles are checked for refresh then too.
                if (dx == 0 && dy == 0) {
                    refreshVisibleSections(false)
                }
                // With filterBarHeight 48: scrolling down 30 gives -30, another 30 clamps to -48
                // and hides the bar, and scrolling up 10 gives -38 so the bar comes back into
                // view.
                offset -= dy
                offset = offset.coerceIn(-filterBarHeight.toFloat(), 0f)
                filterBarContainer.translationY = offset
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshVisibleSections(false)
                }
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    DisplayUtil.hideSoftKeyboard(flipboardActivity)
                }
                scrollState = newState
            }
        })

        // Fills the grid without scrolling, because setSections passes scrollToTop = false.
        setSections(FlipboardManager.instance.user.sections)

        swipeRefreshLayout.setOnRefreshListener { refreshAll() }

        // The session subscription is made each time the view is attached, and its handler updates
        // the grid on the main thread.
        swipeRefreshLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                FlipboardManager.instance.user.eventBus
                        .filter(UserSessionManager.SessionEventType.SECTIONS_CHANGED)
                        .bindToView(v)
                        .observeMainThread()
                        .doOnNext { event ->
                            if (!suppressUpdates) {
                                setSections(event.user.sections)
                                refreshVisibleSections(false)
                            }
                            // The flag is cleared after any SECTIONS_CHANGED event, so one drop
                            // skips exactly one rebuild: the grid already shows the moved order.
                            suppressUpdates = false
                        }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {

            }
        })
    }

    private fun refreshAll() {
        // by invalidating the timestamps here, any visible section heads (anywhere in the tocView) are guaranteed to refresh
        FlipboardManager.instance.user.sections.forEach({ it.timestamp = 0L })
        // userRequested = true; it is passed on to SectionUpdater inverted.
        refreshVisibleSections(true)
    }

    private fun setSections(sections: List<Section>) {
        // Works on a copy so removing the home entry does not change the user's own list; only
        // index 0 is checked for it.
        val sectionsCopy = ArrayList(sections)
        if (sectionsCopy[0]?.isHomeSection ?: false) {
            // remove the home "section" from view if it is present in the user's sections list
            sectionsCopy.removeAt(0)
        }
        this.sections.clear()
        this.sections.addAll(sectionsCopy)

        // Keeps the current filter, search and sort, and does not scroll, so session changes do
        // not move the grid.
        applyFilter(filter, searchText, sortOrder, false)
    }

    /**
     * Rebuilds filteredSections from sections, then stores the new settings, so callers pass the
     * current value for any setting they do not change.
     */
    private fun applyFilter(newFilterType: FilterType, newSearchText: CharSequence, newSortOrder: SortOrder, scrollToTop: Boolean = true) {
        filteredSections.clear()

        val noFilter = newFilterType == FilterType.ALL
        val hasSearchText = newSearchText.isNotBlank()
        val noSort = newSortOrder == SortOrder.USER_DEFINED

        // allow drag and drop, and use section indices as is if none of the following are active
        val areSectionsBaseOrdered = noFilter && !hasSearchText && noSort

        if (areSectionsBaseOrdered) {
            filteredSections.addAll(sections)
        } else {
            // A section must match the type (any type for ALL) and, when searching, contain the
            // text in its title, ignoring case. With MAGAZINES and "tech", a magazine titled "Tech
            // Daily" stays and a profile titled "Tech" is dropped; a null title never matches a
            // search.
            sections@ for (section in sections) {
                if (noFilter || newFilterType == typeOf(section)) {
                    if (hasSearchText && section.displayTitle?.contains(newSearchText, ignoreCase = true) != true)
                        continue@sections
                    filteredSections.add(section)
                }
            }

            if (newSortOrder == SortOrder.ALPHABETICAL) {
                // Plain String ordering: case-sensitive, so "Zebra" sorts before "apple", and null
                // titles come first.
                filteredSections.sortBy { it.displayTitle }
            }
        }

        adapter.notifyDataSetChanged()

        if (scrollToTop)
            recyclerView.smoothScrollToPosition(0)

        // showingAll is true only with no type filter, no search text and the user's order, which
        // is when dragging is allowed.
        showingAll = areSectionsBaseOrdered
        filter = newFilterType
        searchText = newSearchText
        sortOrder = newSortOrder

        // Red whenever the type filter or the sort differs from its default; search text does not
        // change the color.
        filterButton.defaultColor = if (noFilter && noSort) grayMedium else brandRed
    }

    /**
     * Looks two positions beyond each end of the visible range. Visible 4..9 in a list of 10 gives
     * fromIndex 2 and toIndex min(11, 9) = 9.
     */
    private fun refreshVisibleSections(userRequested: Boolean) {
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()

        val total = lastVisible - firstVisible + 1
        log.debug("Visible indices: [$firstVisible, $lastVisible] | total: $total")

        if (total != 0) {
            // Indices are read from a copy, so the loop uses one fixed list.
            val sectionsSnapshot = ArrayList(filteredSections)
            val fromIndex = Math.max(0, firstVisible - 2)
            val toIndex = Math.min(lastVisible + 2, sectionsSnapshot.size - 1)

            log.debug("Attempting to refresh sections at indices: $fromIndex -> $toIndex")

            val refreshable = ArrayMap<Int, Section>(toIndex - fromIndex + 1)
            val now = SystemClock.elapsedRealtime()
            (fromIndex..toIndex).forEach {
                val section = sectionsSnapshot[it]
                val since = now - section.timestamp
                // 600000 ms is ten minutes; sections refreshed more recently are skipped, and
                // refreshAll sets timestamps to 0 so every section in range passes.
                if (since > 600000L) {
                    log.debug("Refreshing $it : ${section.displayTitle}")
                    refreshable[it] = section
                } else {
                    log.debug("Skipping $it : ${section.displayTitle} (updated ${since / 1000f / 60} minutes ago)")
                }
            }

            if (!refreshable.isEmpty()) {
                SectionUpdater.refreshSectionCollection(refreshable.values, !userRequested, 3)
            }

            // Stops the pull-to-refresh spinner 800 ms later, whether or not the refresh has
            // finished.
            swipeRefreshLayout.postDelayed(Runnable { swipeRefreshLayout.isRefreshing = false }, 800)
        }
    }

    private inner class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FeedItemTouchCallback.DragListener {

        override fun canDragItem(viewHolder: RecyclerView.ViewHolder): Boolean {
            // Only in the user-ordered, unfiltered view do adapter positions match positions in
            // sections and, plus one, the session indices.
            return showingAll
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
            return TileViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            val tileHolder = holder as TileViewHolder
            tileHolder.tile.image.reset()
            // Colors cycle by position: position 5 uses 5 % 4 = 1, the second color.
            tileHolder.tile.placeholderResId = tileHolder.placeholderIds[i % tileHolder.placeholderIds.size]
            tileHolder.tile.setSection(filteredSections[i])
            // The listener is set again on every bind and reads the position at click time, so a
            // tile that was moved still opens its own menu.
            tileHolder.tile.findViewById<View>(R.id.toc_grid_tile_options).setOnClickListener { view ->
                val menu = OptionsMenu(flipboardActivity, view)
                val pos = tileHolder.adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                val posSection = filteredSections[pos]
                // "Move to top" is offered only in the user-ordered view, where pos is a true
                // position. pos + 1 maps it to the one-based session index. Target 1 is the first
                // slot after the home section, which setSections hides.
                if (showingAll && pos != 0) {
                    menu.addItem(R.string.action_sheet_move_to_top, {
                        FlipboardManager.instance.user.moveSection(pos + 1, 1)
                    })
                }
                SectionActions.showSectionMenu(menu, flipboardActivity, posSection, UsageEvent.MethodEventData.overflow_menu, "toc", false)
                // Unfollowing runs only after the user confirms the dialog.
                menu.addItem(R.string.unfollow_button) {
                    val section = posSection
                    AlertDialogBuilder().apply {
                        setTitle(R.string.remove_subscription_alert_title)
                        setMessage(StringFormatter.format(flipboardActivity.getString(R.string.remove_subscription_alert_message), section.displayTitle))
                        setPositiveButton(R.string.unfollow_button)
                        setNegativeButton(R.string.cancel_button)
                        setListener(object : ConfirmDialogListener() {
                            override fun onPositive(dialog: android.support.v4.app.DialogFragment) {
                                FlipboardManager.instance.user.unfollowSection(section, "toc", null, null)
                            }
                        })
                        show(flipboardActivity, "unfollow_confirmation")
                    }
                }
                menu.menu.show()
            }
        }

        override fun getItemCount(): Int {
            return filteredSections.size
        }

        /**
         * Called while a drag is in progress; the same move is applied to both lists. From 3 to 1:
         * the item at 3 is removed and inserted at 1, and the items at 1 and 2 shift to 2 and 3.
         */
        override fun onItemSwapped(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val from = draggedViewHolder.getAdapterPosition()
            val to = hoverOverViewHolder.getAdapterPosition()

            sections.add(to, sections.removeAt(from))
            filteredSections.add(to, filteredSections.removeAt(from))
            notifyItemMoved(from, to)
        }

        /**
         * Called on drop with the start and end positions. A drag from 0 to 2 calls moveSection(1,
         * 3).
         */
        override fun onItemMoved(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (fromPosition != toPosition) {
                // add one to be index-compatible with the one-based user session
                suppressUpdates = true
                FlipboardManager.instance.user.moveSection(fromPosition + 1, toPosition + 1)
            }
        }

        inner class TileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.toc_grid_tile, parent, false)) {
            /**
             * The root view of toc_grid_tile must be a TocGridTile, or this cast throws when the
             * holder is created.
             */
            val tile: TocGridTile = itemView as TocGridTile
            val placeholderIds = intArrayOf(R.color.toc_tile_placeholder_1, R.color.toc_tile_placeholder_2, R.color.toc_tile_placeholder_3, R.color.toc_tile_placeholder_4)

            init {
                tile.setOnClickListener { view ->
                    val position = recyclerView.getChildAdapterPosition(view)
                    val section = filteredSections[position]
                    val startPage = FlipboardManager.instance.defaultTab
                    if (startPage == FlipboardManager.StartPage.HOME_CAROUSEL) {
                        FlipboardIntents.openSection(flipboardActivity, section, "toc")
                    } else if (startPage == FlipboardManager.StartPage.TOC) {
                        if (flipboardActivity is ContentDrawerBaseActivity) {
                            flipboardActivity.openSection(section, "contentGuide")
                        }
                    }
                }
            }
        }
    }

    private enum class FilterType {
        ALL, PROFILES, MAGAZINES, SOCIAL_SOURCES
    }

    private enum class SortOrder {
        USER_DEFINED, ALPHABETICAL
    }

    companion object {

        /**
         * A section from any service other than "flipboard" counts as social, even if it is a
         * profile feed. Among "flipboard" sections, profile feeds are PROFILES and the rest are
         * MAGAZINES; ALL is never returned.
         */
        private fun typeOf(section: Section) =
                when {
                    section.serviceName != "flipboard" -> FilterType.SOCIAL_SOURCES
                    section.isProfileFeed -> FilterType.PROFILES
                    else -> FilterType.MAGAZINES
                }
    }
}
