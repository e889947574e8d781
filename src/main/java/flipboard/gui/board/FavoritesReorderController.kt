/*
 * Builds a bottom-sheet editor that lists the user's cover stories followed by their favorite
 * sections. The user can drag rows to reorder them or tap to remove one, and an edit event is
 * logged when the sheet closes. Construction loads favorites asynchronously into the shared
 * sections list, which ReorderAdapter both renders and mutates. ItemTouchHelper, with
 * FeedItemTouchCallback, drives drags through the adapter's DragListener methods. Moves and
 * confirmed removals go to the favorites repository, and a removal's result replaces the list. The
 * orderChanged flag is set by moves and remove taps and feeds the analytics in show().
 */
package flipboard.gui.board

import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity2
import flipboard.gui.dragging.FeedItemTouchCallback
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.gui.video.LoadingDialog
import flipboard.io.FavoritesRepository as UserDataCache
import flipboard.perf.AdUtil
import flipboard.app.R
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import flipboard.util.bindToActivity
import flipboard.util.getActivity

class FavoritesReorderController(private val activity: FlipboardActivity2,
                                 private val section: Section?,
                                 private val navMethod: UsageEvent.MethodEventData) {

    /**
     * Property initializers run in declaration order, so the view must be inflated here before
     * countText and recyclerView look up their children in it.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    /**
     * Set by a drag move or a remove tap. It is reported as the success value of the event sent
     * when the sheet closes without a section.
     */
    private var orderChanged: Boolean = false

    private val countText: TextView = contentView.findViewById<TextView>(R.id.favorites_reorder_count)
    private val recyclerView: RecyclerView = contentView.findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)
    /**
     * After each update, index 0 holds the cover stories section and favorites follow from index
     * 1. The adapter reads and reorders this list directly.
     */
    val sections: MutableList<Section> = mutableListOf()

    private val adapter: ReorderAdapter
    private val touchHelper: ItemTouchHelper

    init {
        // Set up adapter, and load the favorite sections
        adapter = ReorderAdapter()
        recyclerView.adapter = adapter
        val manager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = manager
        // Loading runs on an IO thread and is delivered on the main thread, so updateSections can
        // change views. On error only the trace is printed and the list stays empty.
        val favoritesSubscription = UserDataCache.fetchFavorites()
                .subscribeIo()
                .observeMainThread()
        favoritesSubscription.subscribe(object : BaseSubscriber<List<Section>>() {
            override fun onNext(t: List<Section>) {
                updateSections(t)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
            }
        })
        // Drags are routed back into the adapter, which implements the callback's DragListener.
        val dragAdapter: FeedItemTouchCallback = FeedItemTouchCallback(adapter, manager, false)
        touchHelper = ItemTouchHelper(dragAdapter)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Rebuilds the list from a repository result, prepending cover stories, then redraws every
     * row. The count covers only the favorites against the configured maximum. For example, four
     * favorites with a limit of ten formats x_of_y with 4 and 10, even though five rows are shown.
     */
    private fun updateSections(list: List<Section>) {
        sections.clear()
        sections.add(FlipboardManager.instance.user.coverStories)
        sections.addAll(list)
        adapter.notifyDataSetChanged()
        countText.text = StringFormatter.format(
                activity.getString(R.string.x_of_y),
                list.size, ConfigLoader.getConfig().MaxFavoritesCount)
    }

    /**
     * Each call builds a new sheet around the same content view. On dismiss, a known section is
     * reported through AdUtil. Otherwise an edit_home event records whether the order changed,
     * along with the navigation method.
     */
    fun show() {
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(contentView)
        dialog.setOnDismissListener {
            if (section != null) {
                AdUtil.submitSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.edit_home, section)
            } else {
                val event = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
                event.set(UsageEvent.CommonEventData.success, if (orderChanged) 1 else 0)
                event.set(UsageEvent.CommonEventData.target_id, navMethod)
                event.submit()
            }
        }
        dialog.show()
    }

    /**
     * Adapter for each section item inside the overall recycleView.
     */
    private inner class ReorderAdapter() : RecyclerView.Adapter<FavoritesReorderController.ReorderAdapter.ReorderViewHolder>(), FeedItemTouchCallback.DragListener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoritesReorderController.ReorderAdapter.ReorderViewHolder {
            return ReorderViewHolder(parent)
        }

        /**
         * Row 0 (cover stories) hides the remove button and drag handle because canDragItem is
         * false there. The title icon shows only for board feeds that have a root. With no TOC
         * image, the configured default magazine image is loaded instead. Listeners are rebuilt on
         * every bind, so each row acts on the section it currently shows.
         */
        override fun onBindViewHolder(holder: FavoritesReorderController.ReorderAdapter.ReorderViewHolder, pos: Int) {
            val section = sections[pos]

            holder.reorderItemView.removeButton.visibility = if (canDragItem(holder)) View.VISIBLE else View.GONE
            holder.reorderItemView.reorderHandleView.visibility = if (canDragItem(holder)) View.VISIBLE else View.GONE
            holder.reorderItemView.titleIconView.visibility =
                    if (section.isBoardFeed && !section.isBoardWithoutRoot) View.VISIBLE else View.GONE

            holder.reorderItemView.titleTextView.text = section.title

            val image = section.tocItem?.availableImage
            if (image != null) {
                ImageLoader.newRequest(activity).load(image).centerCrop().into(holder.reorderItemView.itemImageView)
            } else {
                ImageLoader.newRequest(activity).load(ConfigLoader.getConfig().DefaultMagazineImageURLString).centerCrop()
                        .into(holder.reorderItemView.itemImageView)
            }

            holder.reorderItemView.removeButton.setOnClickListener(
                    holder.RemoveClickListener(section))

            holder.reorderItemView.reorderHandleView.setOnTouchListener(
                    holder.ReorderTouchListener())
        }

        override fun getItemCount(): Int {
            return sections.size
        }


        /**
         * DragListener implementations
         */
        /**
         * Moves the dragged section to the position of the target section and
         * notifies the adapter of the move.

         * @param draggedViewHolder RecyclerView.ViewHolder to swap positions
         * *
         * @param targetViewHolder RecyclerView.ViewHolder which will be shifted to the position of dragged item
         */
        override fun onItemSwapped(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val draggedPos = draggedViewHolder.getAdapterPosition()
            val targetPos = targetViewHolder.getAdapterPosition()
            // Removing and then inserting shifts the rows in between. With [cover, A, B, C],
            // dragging A from 1 to 3 gives [cover, B, C, A].
            sections.add(targetPos, sections.removeAt(draggedPos))
            notifyItemMoved(draggedPos, targetPos)
        }

        /**
         * Persists a move to the repository while a loading dialog is shown; the dialog is
         * dismissed when the subscription ends. For example, moving row 3 to row 1 sends 2 and 0.
         * The returned list is not applied, so the local order set by onItemSwapped stays on
         * screen. On failure an alert is shown and the rows keep their new order.
         */
        override fun onItemMoved(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder?, toPosition: Int, ignored: RecyclerView.ViewHolder?) {
            val dialog = LoadingDialog()
            dialog.setMessage(R.string.reordering_process)
            dialog.show(activity, "reordering")
            orderChanged = true
            // Positions are shifted by one because the cover stories section is always first
            UserDataCache.moveFavorite2(fromPosition - 1, toPosition - 1)
                    .subscribeIo()
                    .observeMainThread()
                    .doOnUnsubscribe { dialog.dismiss() }
                    .bindToActivity(activity)
                    .subscribe(object : BaseSubscriber<List<Section>>() {
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            val dialog = AlertDialogBuilder()
                            dialog.setTitle(R.string.compose_upload_failed_title)
                            dialog.setMessage(R.string.please_try_again_later)
                            dialog.show(activity, "error")
                        }
                    })
        }

        /**
         * Keeps the cover stories row at position 0 fixed. onBindViewHolder also uses this check
         * to hide that row's controls.
         */
        override fun canDragItem(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder.getAdapterPosition() != 0
        }

        /**
         * Each row is a FavoritesReorderItemView, full width, with a fixed height taken from
         * resources.
         */
        inner class ReorderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {
            val reorderItemView: FavoritesReorderItemView = itemView as FavoritesReorderItemView

            init {
                val height = itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_reorder_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            }

            /**
             * Holds the section bound when the row was last bound, so confirming removes exactly
             * that section.
             */
            inner class RemoveClickListener(private val section: Section) : View.OnClickListener {

                /**
                 * Opens a confirmation dialog; only its positive button sends the removal.
                 */
                override fun onClick(p0: View?) {
                    orderChanged = true
                    val dialog = AlertDialogBuilder()
                    dialog.setTitle(itemView.getActivity().resources.getString(R.string.action_sheet_remove_from_home))
                    dialog.setPositiveButton(R.string.remove_button)
                    dialog.setNegativeButton(R.string.cancel_button)
                    dialog.setListener(object : ConfirmDialogListener() {
                        override fun onPositive(dialog: DialogFragment) {
                            // On success it logs the edit with value 1 and replaces the list with
                            // the repository's result, which also refreshes the count. On failure
                            // it logs 0. The empty BaseSubscriber only starts the chain.
                            UserDataCache.removeFavorites(listOf(section), "carousel")
                                    .subscribeIo()
                                    .observeMainThread()
                                    .bindToActivity(itemView.getActivity())
                                    .doOnNext {
                                        logSectionEditEvent(section, UsageEvent.EventDataType.remove_from_home,
                                                navMethod, "edit_home", 1)
                                        updateSections(it)
                                    }
                                    .doOnError {
                                        logSectionEditEvent(section, UsageEvent.EventDataType.remove_from_home,
                                                navMethod, "edit_home", 0)
                                    }
                                    .subscribe(BaseSubscriber())
                        }
                    })
                    dialog.show(itemView.getActivity(), "remove_from_home")
                }
            }

            inner class ReorderTouchListener: View.OnTouchListener {
                /**
                 * Starts a drag as soon as the handle is pressed, rather than after a long press.
                 * Returning false leaves the touch to other handlers.
                 */
                override fun onTouch(v: View?, motionEvent: MotionEvent): Boolean {
                    if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(this@ReorderViewHolder)
                    }
                    return false
                }
            }
        }

    }
}
