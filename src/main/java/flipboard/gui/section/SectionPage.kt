/*
 * Lays out one page of a section as a custom ViewGroup. addViewHolder adds item views,
 * bindItemViews binds them to the group's items, and onMeasure and onLayout place them in the
 * areas of group.template for the current orientation. The areas are scaled to the space left
 * under the header and inside the optional margin. Children are ordered items, then the divider
 * view, then the header, so dividers draw over items and the header over both. updateHeader fills
 * the header with a pooled or new toolbar plus the group or franchise header, and setVisibleToUser
 * reports seen items to the usage tracker.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.community.GroupHeaderView
import flipboard.gui.community.GroupJoinButton
import flipboard.gui.section.item.PageboxItem
import flipboard.gui.section.item.SectionItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObjectPool2
import flipboard.util.getActivity

/**
 * One page of a section: the section header (toolbar and, for franchise groups, the franchise
 * header) over the item views of a page group, each placed in its area of the group's template,
 * with thin dividers between them. A full-bleed page lets its items run under the header up to
 * the page edges.
 */
open class SectionPage(
        context: Context,
        val group: SectionPageGroup,
        val section: Section,
        private val usageTracker: SectionViewUsageTracker?,
        private val navFrom: String
) : ViewGroup(context) {

    /**
     * Null when the inflated layout's root is not a SectionHeaderView; every header step is then
     * skipped.
     */
    val headerView: SectionHeaderView? = View.inflate(context, R.layout.section_header, null) as? SectionHeaderView
    /**
     * A single view draws the dividers for all areas; onMeasure and onLayout size it to the whole
     * page.
     */
    private val dividerView = SectionDividerView(context)
    /**
     * Item views in the order they were added; index n pairs with group.items[n] and with the
     * template's n-th area.
     */
    private val itemViews = mutableListOf<SectionItem>()

    /** Items fill the page to its edges and run under the header. */
    var fullBleed = false
        set(value) {
            field = value
            // Re-lays out the page, because contentTop and the items' top offsets depend on this
            // flag.
            requestLayout()
        }
    var isImagePage = false
    /**
     * Starts from the group's setting. The setter also hides or shows the header view, and
     * onMeasure leaves a hidden header out of the content offset.
     */
    var headerHidden = group.headerHidden
        set(value) {
            field = value
            headerView?.visibility = if (value) View.GONE else View.VISIBLE
        }
    /** The user follows the section, so the toolbar shows no follow button. */
    var isFollowed = false
    /** The toolbar offers to share the section. */
    var showSectionShare = false
    /** The header shows the community group the page opens, with its join button. */
    var showGroupHeader = false
    var alwaysHideSeperator = false

    private var isVideoPage = false
    private var isSectionTilePage = false
    private var isAudioPage = false
    private var fullMargin = false
    private var titleHidden = false
    private var muted = false
    /**
     * The margin kept on every side of the content when fullMargin is set.
     */
    private val itemSpace = resources.getDimensionPixelSize(R.dimen.item_space)

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        // The divider is added before the header, so the header, added last, draws above it.
        addView(dividerView)
        headerView?.let { addView(it) }
    }

    /** Adds an item view; the n-th view added goes in the n-th area of the template. */
    fun addViewHolder(itemView: SectionItem) {
        itemViews.add(itemView)
        // Items go under the dividers and the header.
        addView(itemView.view, indexOfChild(dividerView))
        // A view added after setMuted(true) still gets the dimmed alpha.
        if (muted) {
            itemView.view.alpha = MUTED_ALPHA
        }
    }

    /** Binds each item view to its item of the group (a pagebox view gets the group's pagebox first). */
    fun bindItemViews() {
        itemViews.forEachIndexed { index, itemView ->
            val pagebox = group.pagebox
            // The pagebox is set before bind, so the view already holds it while binding.
            if (itemView is PageboxItem && pagebox != null) {
                itemView.setPagebox(pagebox)
            }
            // A view past the end of group.items is bound to null.
            val item = group.items.getOrNull(index)
            itemView.bind(section, item)
            // An existing tag is kept, so only the first bind of a view records its item.
            if (item != null && itemView.view.tag == null) {
                itemView.view.tag = item
            }
        }
        dividerView.setSubViewsOrientation(isPortrait())
        // The last argument tells the divider view whether this is a media page (image, video or
        // audio).
        dividerView.setPageData(group.template, group.items, itemViews, isImagePage || isVideoPage || isAudioPage)
        // Dividers are hidden on full-bleed pages, on section tile pages and when
        // alwaysHideSeperator is set.
        dividerView.visibility = if (alwaysHideSeperator || fullBleed || isSectionTilePage) View.GONE else View.VISIBLE
    }

    /**
     * Puts a toolbar (taken from the pool, or new) in the header, with the section menu, its
     * title, the follow button for the section and, for a page with a masthead, a tap on the
     * toolbar handled by the masthead listener; adds the group header of a community's first page
     * and the franchise header of a franchise group.
     */
    fun updateHeader(mastheadClickListener: View.OnClickListener, onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
                     showToolbar: Boolean, hasMasthead: Boolean, toolbarPool: ObjectPool2) {
        // Without a header view there is nothing to update.
        val header = headerView ?: return
        if (showGroupHeader) {
            addGroupHeader(header)
        }
        if (showToolbar) {
            // The pool is shared, so the last toolbar is taken under its lock. An empty pool
            // yields null, and a new toolbar is inflated instead.
            val pooled = synchronized(toolbarPool) {
                if (toolbarPool.items.isEmpty()) null else toolbarPool.items.removeAt(toolbarPool.items.size - 1)
            }
            // A pooled toolbar comes from this page's adapter and already has its menu listener.
            val toolbar = pooled as? FLToolbar ?: (View.inflate(context, R.layout.toolbar_regular, null) as FLToolbar).also {
                // The listener is added only to a newly inflated toolbar, so each toolbar gets it
                // once over its pooled lifetime.
                it.addMenuItemClickListener(onMenuItemClickListener)
            }
            // Clearing first keeps a reused toolbar from ending up with its earlier menu plus a
            // second copy of the section menu.
            toolbar.menu.clear()
            toolbar.inflateMenu(R.menu.section_screen)
            // hideTitle may already have run, so the title stays out while titleHidden is set.
            toolbar.setTitle(if (titleHidden) null else section.displayTitle)
            toolbar.followButton?.setSection(section)
            toolbar.followButton?.from = navFrom
            toolbar.setFollowButtonVisibility(if (isFollowed) View.GONE else View.VISIBLE)
            toolbar.setMenuItemVisible(R.id.section_share_section, showSectionShare)
            // Another user's profile offers to block (or unblock) that user. The entry is labelled
            // again each time the overflow menu opens, so it reads Unblock once the user is blocked.
            val blockable = section.isProfileFeed && !section.isOwnedBy(FlipboardManager.instance.user)
            toolbar.setMenuItemVisible(R.id.section_block_user_toggle, blockable)
            if (blockable) {
                labelBlockEntry(toolbar)
                toolbar.setMenuCallbacks(null, object : MenuBuilder.Callback {
                    // Selections are not handled here; the callback only relabels the block entry.
                    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem) = false
                    override fun onMenuModeChange(menu: MenuBuilder) = labelBlockEntry(toolbar)
                })
            }
            // Passing null when there is no masthead clears any listener a pooled toolbar carries
            // from earlier use.
            toolbar.setOnClickListener(if (hasMasthead) mastheadClickListener else null)
            header.setToolbar(toolbar)
        }
        group.franchise?.let { header.addFranchiseHeader(section, it) }
        // Visibility follows headerHidden again, since the header view's visibility may have been
        // changed while the header was being filled.
        header.visibility = if (headerHidden) View.GONE else View.VISIBLE
    }

    /** Labels the block entry by the current state: Unblock once the profile's user is blocked. */
    private fun labelBlockEntry(toolbar: FLToolbar) {
        // The state is read on each call, so the label follows section.isBlocked. The name shown
        // is the author's name, or the section title when there is none.
        val format = if (section.isBlocked) R.string.unblock_user_with_name else R.string.block_user_with_name
        toolbar.setMenuItemTitle(R.id.section_block_user_toggle, context.getString(format, section.authorName ?: section.displayTitle))
    }

    /** The group header (laid under the toolbar), with the button that joins or leaves the group. */
    private fun addGroupHeader(header: SectionHeaderView) {
        header.bindSection(section)
        // bindSection must have added a GroupHeaderView child. The last such child is taken, and
        // last throws if there is none.
        val groupHeader = (0 until header.childCount).map { header.getChildAt(it) }.last { it is GroupHeaderView } as GroupHeaderView
        val joinButton = GroupJoinButton(getActivity(), section, navFrom).joinButton
        // The join button sits in the bottom end corner of the group header.
        groupHeader.addView(joinButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
    }

    /** Leaves the section title out of the toolbar. */
    fun hideTitle() {
        titleHidden = true
        // Also clears the title of a toolbar already in the header; updateHeader then keeps it out
        // through titleHidden.
        headerView?.toolbar?.setTitle(null)
    }

    /**
     * Gives the page a dark (or light) background.
     *
     * @return whether the items on it are drawn inverted (light on dark)
     */
    fun setDarkBackground(dark: Boolean): Boolean {
        setBackgroundColor(ContextCompat.getColor(context, if (dark) R.color.true_black else R.color.white))
        // The result is simply dark, so callers can use it directly as the items' inverted flag.
        return dark
    }

    fun setHeaderBackground(color: Int) {
        headerView?.setBackgroundColor(color)
    }

    /** Keeps a margin around the items on every side, even on a full-bleed page. */
    fun setFullMargin(fullMargin: Boolean) {
        this.fullMargin = fullMargin
        // Re-lays out, because the margin changes the content box in onMeasure and onLayout.
        requestLayout()
    }

    /**
     * The video, audio and section tile flags are read by bindItemViews, so they only take effect
     * when set before binding.
     */
    fun setVideoPage(videoPage: Boolean) {
        isVideoPage = videoPage
    }

    fun setSectionTilePage(sectionTilePage: Boolean) {
        isSectionTilePage = sectionTilePage
    }

    fun setAudioPage(audioPage: Boolean) {
        isAudioPage = audioPage
    }

    /** Dims the items of a page whose content the user can't see (a hidden profile). */
    fun setMuted(muted: Boolean) {
        this.muted = muted
        // Applies at once to existing views; addViewHolder covers views added later.
        itemViews.forEach { it.view.alpha = if (muted) MUTED_ALPHA else 1f }
    }

    /** Whether the items of the page count as seen when the page is shown. */
    open fun shouldTrackViews(): Boolean = true

    /**
     * Tells the item views whether the page is the one on screen; when it is, its items count as
     * seen in the section's usage.
     */
    fun setVisibleToUser(visible: Boolean) {
        // Every view is told of the change. Only a visible page reports items: one trackView per
        // item, with its index on the page. Nothing is reported for a view without an item, when
        // shouldTrackViews is false, or when there is no tracker.
        itemViews.forEachIndexed { index, itemView ->
            itemView.setVisibleToUser(visible)
            val item = group.items.getOrNull(index)
            if (visible && shouldTrackViews() && item != null) {
                usageTracker?.trackView(section, item, index)
            }
        }
    }

    /**
     * Read on each measure and layout, so a configuration change picks the other set of areas.
     */
    private fun isPortrait() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val header = headerView
        var headerHeight = 0
        if (header != null && header.visibility != View.GONE) {
            // The header gets the full width and at most the page height; its measured height
            // becomes the content's top offset.
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
            headerHeight = header.measuredHeight
        }
        // A full-bleed page starts items at the very top, under the header.
        val contentTop = if (fullBleed) 0 else headerHeight
        val margin = if (fullMargin) itemSpace else 0
        val contentWidth = width - 2 * margin
        // For a 1080 by 1920 page with a 150 pixel header and a margin of 8, the content box is
        // 1064 by 1754. A half-width, half-height area then measures round(0.5 * 1064) = 532 by
        // round(0.5 * 1754) = 877.
        val contentHeight = height - contentTop - 2 * margin
        val areas = group.template.getAreas(isPortrait())
        itemViews.forEachIndexed { index, itemView ->
            val area = areas.getOrNull(index)
            val view = itemView.view
            // A full-bleed item at the top of the page is told how much of it the header covers.
            if (fullBleed && (area == null || area.getY(isPortrait()) == 0f)) {
                itemView.setTopOffset(headerHeight)
            }
            // An item with no area, such as a fifth view on a four-area template, gets the whole
            // content box.
            val itemWidth = if (area != null) Math.round(area.getWidth(isPortrait()) * contentWidth) else contentWidth
            val itemHeight = if (area != null) Math.round(area.getHeight(isPortrait()) * contentHeight) else contentHeight
            // Exact sizes, so each item fills its area whatever its content.
            view.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY))
        }
        // The divider view covers the whole page, header included.
        dividerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val header = headerView
        // Uses the height measured in onMeasure and the same rules, so positions match the sizes
        // found there.
        val headerHeight = if (header != null && header.visibility != View.GONE) header.measuredHeight else 0
        val contentTop = if (fullBleed) 0 else headerHeight
        val margin = if (fullMargin) itemSpace else 0
        val contentWidth = width - 2 * margin
        val contentHeight = b - t - contentTop - 2 * margin
        val areas = group.template.getAreas(isPortrait())
        itemViews.forEachIndexed { index, itemView ->
            val area = areas.getOrNull(index)
            val view = itemView.view
            val left = margin + if (area != null) Math.round(area.getX(isPortrait()) * contentWidth) else 0
            // Continuing the example, an area at x 0.5 and y 0.5 is placed at left 8 + 532 = 540
            // and top 150 + 8 + 877 = 1035.
            val top = contentTop + margin + if (area != null) Math.round(area.getY(isPortrait()) * contentHeight) else 0
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
        }
        dividerView.layout(0, 0, width, b - t)
        // The header is placed at the top with its measured height; it draws above the items
        // because it is the last child.
        header?.layout(0, 0, width, headerHeight)
    }

    companion object {
        /**
         * Alpha given to item views on a muted page.
         */
        private const val MUTED_ALPHA = 0.3f
    }
}
