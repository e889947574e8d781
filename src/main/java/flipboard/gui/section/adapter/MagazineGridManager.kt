/*
 * Shows the user's own magazines, contributed magazines and smart magazines in a two-column
 * RecyclerView grid, with full-width title rows between the groups. Every part shares the single
 * items list: updateItems rebuilds it, the inner adapter reads it for view types, binding,
 * dragging and menus, and each change to it is followed by an adapter notification. While the view
 * is attached, session events for removed or changed boards edit items in place and report the
 * smart magazine count through onCountChanged. When dragging is enabled, the user can reorder
 * their own magazines and each new order is sent to the server with moveMagazine.
 */
package flipboard.gui.section.adapter

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.MagazineGridDivider
import flipboard.gui.MagazineTileView
import flipboard.gui.OptionsMenu
import flipboard.gui.bindView
import flipboard.gui.board.BoardActions
import flipboard.gui.board.showMagazineSettingsMenu
import flipboard.gui.dragging.FeedItemTouchCallback
import flipboard.gui.toc.TocTile
import flipboard.io.FavoritesRepository
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager.SessionEventType
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import flipboard.util.bindToView
import flipboard.util.getActivity

class MagazineGridManager(magazineRecyclerView: RecyclerView,
                          dragEnabled: Boolean, private val optionsEnabled: Boolean,
                          private val onCountChanged: ((Int) -> Unit)? = null) {

    /**
     * Backing list for the adapter, in the order built by updateItems: own magazines, then an
     * optional title and contributed magazines, then an optional title and smart magazines. Drags
     * and "move to top" reorder it in place.
     */
    @JvmField val items = mutableListOf<SectionTarget>()
    @JvmField val adapter = MagazineGridAdapter()
    val recyclerView = magazineRecyclerView
    private val activity = recyclerView.getActivity()
    /**
     * Set to true by updateItems and never reset here. Until then isEditable returns false and
     * tiles show no privacy or author details.
     */
    @JvmField var loaded = false
    /**
     * Number of smart magazine tiles. updateItems sets it from smartMagazines.size when that list
     * is non-empty, and BOARD_REMOVED lowers it by one.
     */
    var tocSectionCount = 0
    @JvmField var itemClickListener: OnItemClickListener? = null

    init {
        // Two columns, vertical scroll, not reversed.
        val layoutManager = GridLayoutManager(activity, 2, OrientationHelper.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(MagazineGridDivider(recyclerView.context))
        recyclerView.adapter = adapter

        // Title rows take both spans, so a header always starts its own row. For example, with
        // three magazines and then a title, positions 0 and 1 fill row one, position 2 sits alone
        // on row two, and the title at position 3 spans row three.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(i: Int): Int {
                return if (adapter.getItemViewType(i) == SectionTarget.TYPE_TITLE) 2 else 1
            }
        }

        // The session event subscription is made on each attach and is passed through bindToView
        // with this recycler view. Events are handled on the main thread, so items is only changed
        // there.
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                FlipboardManager.instance.user.eventBus.filter(SessionEventType.BOARD_REMOVED, SessionEventType.BOARDS_CHANGED).bindToView(recyclerView)
                        .observeMainThread()
                        .doOnNext {
                            when (it.type) {
                                SessionEventType.BOARD_REMOVED -> {
                                    val section = it.section
                                    // Only events whose section carries a toc remote id can match.
                                    // Matching compares that id with smart magazine items only, so
                                    // regular magazines are never removed here.
                                    if (section?.tocSection?.remoteid != null) {
                                        val itemToRemove = items.find {
                                            it is SectionTarget.TocSectionTarget && it.boardInfo.remoteid == section.tocSection.remoteid
                                        }
                                        itemToRemove?.let {
                                            items.remove(itemToRemove)
                                            adapter.notifyDataSetChanged()
                                            // coerceAtLeast keeps the count from going negative: a
                                            // count of 0 stays 0 after a removal.
                                            tocSectionCount = (tocSectionCount - 1).coerceAtLeast(0)
                                            onCountChanged?.invoke(tocSectionCount)
                                        }
                                    }
                                }
                                SessionEventType.BOARDS_CHANGED -> {
                                    val section = it.section
                                    // Fetches fresh board info on the IO scheduler and applies it
                                    // on the main thread. single() throws unless the response
                                    // holds exactly one result.
                                    FlipboardManager.instance.flapClient2.client.getBoardInfo(section.getBoardId())
                                            .subscribeIo()
                                            .observeMainThread()
                                            .doOnNext { result ->
                                                val boardSection = result.results.single()
                                                val itemToReplace = items.find {
                                                    it is SectionTarget.TocSectionTarget && it.boardInfo.remoteid == section.tocSection.remoteid
                                                }
                                                // indexOf gives -1 when nothing matches, but the
                                                // index is only used inside the let below, which
                                                // runs only for a found item.
                                                val index = items.indexOf(itemToReplace)

                                                itemToReplace?.let {
                                                    // The item is replaced at the same index, so the
                                                    // tile keeps its place in the grid.
                                                    items[index] = SectionTarget.TocSectionTarget(boardSection)
                                                    adapter.notifyDataSetChanged()
                                                }
                                            }
                                            .subscribe()
                                }
                                else -> {}
                            }
                        }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(view: View) {
            }
        })

        // FeedItemTouchCallback receives the adapter as its DragListener, so canDragItem,
        // onItemSwapped and onItemMoved below decide which items may move and apply each move.
        if (dragEnabled) {
            val touchCallback = FeedItemTouchCallback(adapter, layoutManager, true)
            val touchHelper = ItemTouchHelper(touchCallback)
            touchHelper.attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Rebuilds items from scratch. A title is added only when something already precedes it, so
     * the first group never gets a header. For example, no own magazines, two contributed and
     * three smart gives C, C, smart title, S, S, S: six rows, and tocSectionCount is 3.
     */
    fun updateItems(userMagazines: List<Magazine>?, contributedMagazines: List<Magazine>?, smartMagazines: List<TocSection>) {
        loaded = true
        items.clear()
        userMagazines?.forEach { items.add(SectionTarget.MagazineTarget(it)) }
        if (contributedMagazines != null && contributedMagazines.isNotEmpty()) {
            if (items.size > 0) items.add(SectionTarget.TitleTarget(FlipboardManager.instance.appContext.getString(R.string.contributor_magazines_title)))
            contributedMagazines.forEach { items.add(SectionTarget.MagazineTarget(it)) }
        }
        if (smartMagazines.isNotEmpty()) {
            tocSectionCount = smartMagazines.size
            if (items.size > 0) items.add(SectionTarget.TitleTarget(FlipboardManager.instance.appContext.getString(R.string.smart_magazines_title)))
            smartMagazines.forEach { items.add(SectionTarget.TocSectionTarget(it)) }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Scrolls to the first magazine or smart magazine whose remote id equals remoteId. Title rows
     * are skipped, and nothing happens when no item matches. The return leaves the whole function
     * because forEachIndexed is inline.
     */
    fun scrollToRemoteId(remoteId: String) {
        items.forEachIndexed { index: Int, cItem: SectionTarget ->
            if (cItem is SectionTarget.MagazineTarget && cItem.magazine.remoteid.equals(remoteId)) {
                recyclerView.scrollToPosition(index)
                return
            }

            if (cItem is SectionTarget.TocSectionTarget && cItem.boardInfo.remoteid.equals(remoteId)) {
                recyclerView.scrollToPosition(index)
                return
            }
        }
    }

    /**
     * Only regular magazines authored by the current user count as editable, and only after
     * updateItems has run. Titles and smart magazines are never editable.
     */
    private fun isEditable(item: SectionTarget): Boolean {
        (item as? SectionTarget.MagazineTarget)?.let {
            if (loaded && it.magazine.author.userid == FlipboardManager.instance.user.userId) {
                return true
            }
        }
        return false
    }

    interface OnItemClickListener {
        fun onItemClicked(item: SectionTarget)
    }

    /**
     * Inner class, so it reads and writes the outer items list directly.
     */
    inner class MagazineGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FeedItemTouchCallback.DragListener {

        /**
         * Decides at drag start, using the holder's current adapter position.
         */
        override fun canDragItem(viewHolder: RecyclerView.ViewHolder): Boolean {
            return isEditable(items[viewHolder.adapterPosition])
        }

        /**
         * Moves one item to the hovered position, shifting the items between them. For example,
         * [A, B, C, D] with draggedFrom 1 and dragTo 3 becomes [A, C, D, B]. Holders are moved but
         * not bound again.
         */
        override fun onItemSwapped(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val draggedFrom = draggedViewHolder.adapterPosition
            val dragTo = hoverOverViewHolder.adapterPosition

            items.add(dragTo, items.removeAt(draggedFrom))
            notifyItemMoved(draggedFrom, dragTo)
        }

        /**
         * Runs when the item is dropped and only reports the new order to the server. items was
         * already reordered during the drag by onItemSwapped.
         */
        override fun onItemMoved(draggedFrom: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dragTo: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            // The cast assumes only magazines are dragged. Title rows and smart magazines above
            // the drop point are skipped when choosing the magazine to place it after.
            val magazine = items[draggedItemViewHolder.adapterPosition] as SectionTarget.MagazineTarget
            // The moved magazine is placed after this one; null moves it to the top
            val after = if (dragTo == 0) null else (items.subList(0, dragTo).lastOrNull { it is SectionTarget.MagazineTarget } as? SectionTarget.MagazineTarget)?.magazine?.magazineTarget
            // Runs on IO with a BaseSubscriber; its result is not read here.
            FlipboardManager.instance.flapClient2.client.moveMagazine(magazine.magazine.magazineTarget, after).subscribeIo().subscribe(BaseSubscriber())
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Two holder kinds: a full-width header for titles and a tile for everything else.
            return if (viewType == SectionTarget.TYPE_TITLE) HeaderViewHolder(parent) else TileViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TileViewHolder) {
                holder.item = items[position]
                holder.tilePosition = position
                // Placeholders cycle by position. If the array held four ids, position 5 would use
                // the one at index 1.
                val placeholderResId = TocTile.placeholderResIds[position % TocTile.placeholderResIds.size]
                val tile = holder.tileView
                val loaded = loaded
                val optionsEnabled = optionsEnabled
                when (val item = items[position]) {
                    is SectionTarget.MagazineTarget -> {
                        val magazine = item.magazine
                        // Holders are recycled, so the previous image is cleared before the new
                        // request starts.
                        tile.backgroundImageView.reset()
                        ImageLoader.newRequest(tile.context).placeholderRes(placeholderResId).load(magazine.image).into(tile.backgroundImageView)
                        // Icons and subtitle are reset first so that state from a previously bound
                        // item cannot remain when the loaded checks below skip them.
                        tile.privateIconView.visibility = View.GONE
                        tile.typeIconView.visibility = View.GONE
                        tile.subtitleTextView.setText("")
                        tile.titleTextView.setText(magazine.title)
                        if (loaded) {
                            // The private icon shows when the magazine is not visible.
                            tile.privateIconView.visibility = if (magazine.isMagazineVisible()) View.GONE else View.VISIBLE
                            // Magazines by another author get the group icon and a byline. The
                            // byline is null when the author has no display name.
                            if (magazine.author?.userid != FlipboardManager.instance.user.userId) {
                                tile.typeIconView.setImageResource(R.drawable.ic_group_small)
                                tile.typeIconView.visibility = View.VISIBLE
                                tile.subtitleTextView.setText(if (magazine.author?.authorDisplayName != null) StringFormatter.format(tile.resources.getString(R.string.toc_magazine_byline), magazine.author.authorDisplayName) else null)
                            }
                        }
                        tile.optionsIconView.visibility = if (optionsEnabled) View.VISIBLE else View.GONE
                    }
                    is SectionTarget.TocSectionTarget -> {
                        val tocSection = item.boardInfo
                        tile.backgroundImageView.reset()
                        // The image comes from the user's matching section, if one exists. With no
                        // section, the URL is null.
                        val section = FlipboardManager.instance.user.findSection(tocSection.remoteid)
                        val imageURL = section?.tocItem?.availableImage
                        ImageLoader.newRequest(tile.context).placeholderRes(placeholderResId).load(imageURL).into(tile.backgroundImageView)
                        tile.subtitleTextView.setText("")
                        tile.titleTextView.setText(tocSection.title)
                        // Smart magazine tiles always show the private icon.
                        tile.privateIconView.visibility = View.VISIBLE
                        // The smart icon is shown only for boards that have a root topic.
                        tile.typeIconView.visibility = if (tocSection.rootTopic != null) View.VISIBLE else View.GONE
                        tile.typeIconView.setImageResource(R.drawable.ic_smart_small)
                        tile.optionsIconView.visibility = if (optionsEnabled) View.VISIBLE else View.GONE
                    }
                    else -> {}
                }
            } else if (holder is HeaderViewHolder) {
                // Only TYPE_TITLE items get a HeaderViewHolder, so this position holds a
                // TitleTarget.
                val titleItem = items[position] as SectionTarget.TitleTarget
                holder.headerTextView.text = titleItem.title
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Tile holder. item is set in onBindViewHolder before any click can read it.
         */
        private inner class TileViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
            lateinit var item: SectionTarget
            /**
             * The position saved at bind time. It can be out of date after a drag, because
             * onItemSwapped only moves views without binding them again.
             */
            var tilePosition: Int = 0
            internal val tileView: MagazineTileView = itemView as MagazineTileView
            private val actionMenu: View by bindView(R.id.magazine_tile_options)

            init {
                // Clicks reach the listener only for magazines and smart magazines, and only when
                // a listener is set.
                tileView.setOnClickListener {
                    val item = item
                    val clickListener = itemClickListener
                    if (clickListener != null && (item is SectionTarget.MagazineTarget || item is SectionTarget.TocSectionTarget)) {
                        clickListener.onItemClicked(item)
                    }
                }
                actionMenu.setOnClickListener {
                    val item = item
                    // The position is read at click time from adapterPosition, not from
                    // tilePosition, so it reflects any drags made since the tile was bound.
                    val position = adapterPosition
                    val itemView = actionMenu
                    val actionMenu = OptionsMenu(activity, itemView)
                    if (item is SectionTarget.MagazineTarget) {
                        val magazine = item.magazine
                        // "Move to top" is offered only for the user's own magazines that are not
                        // already first.
                        if (isEditable(item) && position > 0) {
                            actionMenu.addItem(R.string.action_sheet_move_to_top) {
                                // Same remove-then-insert as a swap, then a null after target
                                // tells the server to place the magazine first.
                                items.add(0, items.removeAt(position))
                                adapter.notifyItemMoved(position, 0)
                                FlipboardManager.instance.flapClient2.client.moveMagazine(magazine.magazineTarget, null)
                                        .subscribeIo().subscribe(BaseSubscriber())
                            }
                        }
                        // A Section is created for the menu actions from the magazine's id, feed
                        // type, title, service and image URL.
                        val section = FlipboardManager.instance.user.createSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL)
                        // Only the author gets the edit entry, which opens the magazine settings
                        // menu.
                        if (FlipboardManager.instance.user.userId == magazine.author.userid) {
                            val formattedTitle = StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), magazine.title)
                            actionMenu.addItem(formattedTitle) {
                                showMagazineSettingsMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile")
                            }
                        }
                        SectionActions.showSectionMenu(actionMenu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
                    } else if (item is SectionTarget.TocSectionTarget) {
                        val tocSection = item.boardInfo
                        // Smart magazines without a boardId get no menu entries added here.
                        if (tocSection.boardId != null) {
                            // Reuses the user's section, then a favorite, and only then builds a
                            // new Section marked with the board feed type.
                            val section = FlipboardManager.instance.user.findSection(tocSection.remoteid)
                                    ?: FavoritesRepository.findSection(tocSection.remoteid)
                                    ?: Section(tocSection).also { it.tocSection.feedType = Section.boardFeedType }
                            // Boards without a root topic get the edit options dialog. Boards with
                            // one get the personalize sheet instead.
                            if (tocSection.rootTopic == null) {
                                val formattedTitle = StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), tocSection.title)
                                actionMenu.addItem(formattedTitle) {
                                    BoardActions.showEditOptionsDialog(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
                                }
                            } else {
                                val smartIcon: Drawable = ContextCompat.getDrawable(activity, R.drawable.ic_smart_icon)!!
                                smartIcon.colorFilter = ColorUtils.createColorFilter(activity, R.color.brand_red)
                                val smartIconSize = activity.resources.getDimensionPixelSize(R.dimen.smart_icon_size_small)
                                smartIcon.setBounds(0, 0, smartIconSize, smartIconSize)
                                actionMenu.addItem(R.string.magazine_menu_personalize) {
                                    BoardActions.showSectionSheet(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
                                }
                            }
                            SectionActions.showSectionMenu(actionMenu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
                        }
                    }
                    // The menu is shown on every options click, after the entries for the item
                    // type have been added.
                    actionMenu.menu.show()
                }
            }
        }

        /**
         * Inflates the grid header layout for title rows. Its text is set in onBindViewHolder.
         */
        private inner class HeaderViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_header, parent, false)) {
            internal val headerTextView: TextView by bindView(R.id.magazine_grid_header_text)
        }
    }
}
