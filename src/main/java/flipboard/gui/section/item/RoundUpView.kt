/*
 * Shows a child section item above a horizontal strip of similar items for one feed item. The host
 * attaches the child with setChildView() and calls bind(), which builds a SimilarItemsAdapter from
 * the item's similar items. onMeasure() gives the recycler its own height and gives the child
 * exactly the rest. onLayout() stacks the child and then the recycler, and records where the strip
 * starts. Touches inside the strip are not intercepted, so the recycler can scroll horizontally.
 * setVisibleToUser() reports views to the usage tracker and toggles the activity's back gesture.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import flipboard.gui.LayoutHelperView
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarItemsAdapter
import flipboard.model.FeedItem
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.cache.MeteredPage
import flipboard.util.getActivity

class RoundUpView(context: Context) : LayoutHelperView(context), SectionItem, MeteredPage {
    /**
     * Both interfaces supply setActive, so the SectionItem default is chosen explicitly.
     */
    override fun setActive(active: Boolean): Boolean = super<SectionItem>.setActive(active)

    private val recyclerView: RecyclerView by bindView(R.id.similar_items_recycler_view)
    lateinit var feedItem: FeedItem
    lateinit var section: Section
    var adapter: SimilarItemsAdapter? = null
    /**
     * Measured and laid out above the strip, and the target of forwarded action clicks. When it is
     * null, clicks are dropped and no child is placed.
     */
    private var childViewHolder: SectionItem? = null
    /**
     * Lower bounds of the strip region in this view's own coordinates, refreshed on every layout.
     * They are 0 before the first layout, so until then every down and move event is passed
     * through.
     */
    private var minTouchY: Int = 0
    private var minTouchX: Int = 0
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_round_up, this)
    }

    /**
     * sectionViewUsageTracker is handed to the adapter here, so it must be set before bind(). A
     * null list of similar items becomes an empty list.
     */
    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        feedItem = item

        adapter = SimilarItemsAdapter(context, section, item.similarItems ?: emptyList(), sectionViewUsageTracker)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = linearLayoutManager
        val spacing = resources.getDimensionPixelSize(R.dimen.item_space)
        recyclerView.addItemDecoration(SpacingDecoration(spacing))
        recyclerView.adapter = adapter
    }

    fun setChildView(childViewHolder: SectionItem) {
        this.childViewHolder = childViewHolder
        // The child's view is added to this layout so that it takes part in measuring and layout.
        addView(childViewHolder.view)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Down and move events at or below the strip's top edge return false, which leaves them to
        // the recycler. All other events use the default interception.
        if ((ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x >= minTouchX && ev.y >= minTouchY) || (
                        ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x >= minTouchX && ev.y >= minTouchY)) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): RoundUpView {
        return this
    }

    override fun setActionClickListener(clickPosition: Int, onClickListener: View.OnClickListener) {
        childViewHolder?.setActionClickListener(clickPosition, onClickListener)
    }

    override fun isFlippable(clickPosition: Int): Boolean {
        return false
    }

    override fun isSwipeEnabled(): Boolean {
        return false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        setMeasuredDimension(width, height)

        measureView(recyclerView, widthMeasureSpec, heightMeasureSpec)
        // Example: height 900 with a recycler of 250 including margins gives the child exactly
        // 900x650.
        val remainingHeight = height - getHeightWithMargins(recyclerView)

        measureView(childViewHolder?.view, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val leftEdge = paddingLeft
        var rightEdge = r - l - paddingRight
        var topEdge = paddingTop

        // The recycler view is placed at the child view's height
        topEdge = layoutChild(childViewHolder?.view, topEdge, leftEdge, rightEdge, Gravity.CENTER)
        layoutChild(recyclerView, topEdge, leftEdge, rightEdge, Gravity.CENTER)
        // This is measured from the bottom, in this view's own coordinates, the same as touch events.
        minTouchY = b - t - recyclerView.measuredHeight
        // Zero makes the whole width count as strip.
        minTouchX = 0
    }

    /**
     * Tracks the round-up item at position 0, then each similar item whose index is below the last
     * visible position, reported 1-based. Example: with a last visible position of 2, indexes 0
     * and 1 are tracked as positions 1 and 2. Tracking happens on both show and hide. It needs
     * bind() to have run, because the cast relies on the layout manager that bind() sets.
     */
    override fun setVisibleToUser(visible: Boolean): Boolean {
        adapter?.visibleToUser = visible

        sectionViewUsageTracker?.trackView(section, feedItem, 0)
        var index = 0
        val linearLayoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        val lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
        for (childFeedItem in feedItem.similarItems ?: listOf()) {
            val currentItem = index
            index++
            if (currentItem < lastVisibleItem) {
                sectionViewUsageTracker?.trackView(section, childFeedItem, index)
            }
        }

        if (visible) {
            // The back gesture is disabled while the strip is visible and restored when it is
            // hidden.
            getActivity().disableBackGesture()
        } else {
            getActivity().restoreBackGesture()
        }
        return visible
    }

    /**
     * Adds spacing on both sides of every item, so neighbors end up twice the spacing apart and
     * each end has one spacing.
     */
    class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.right = spacing
            outRect.left = spacing
        }
    }
}
