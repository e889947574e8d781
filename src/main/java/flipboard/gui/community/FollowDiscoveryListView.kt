/*
 * A section page that suggests up to five unfollowed content-guide entries below a header.
 * onFinishInflate creates five hidden FollowDiscoveryItemView children. bind fills them in order
 * from the section's content guide, skipping entries whose section the user already follows, and
 * keeps the leftover entries in one shared iterator, so each follow tap fades the tapped view over
 * to the next entry. onMeasure hides any child that is not visible or does not fit the height
 * left, and onLayout stacks the header and children top to bottom. trackShown logs a pagebox event
 * once per tracker and stamps the section's last-shown time.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import flipboard.gui.LayoutHelperView
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.perf.AdUtil
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.cache.MeteredPage

class FollowDiscoveryListView : LayoutHelperView, SectionItem, MeteredPage {
    override fun setActive(active: Boolean): Boolean = super<SectionItem>.setActive(active)

    private val itemView: View
        get() = this

    /**
     * Looked up with findViewById on every access, not cached.
     */
    private val headerContainer: View
        get() = findViewById<View>(R.id.follow_discovery_list_header)

    private val headerTextView: TextView
        get() = findViewById<TextView>(R.id.actionbar_franchise_title)

    private val followItemViews = ArrayList<FollowDiscoveryItemView>()

    private val childViewMargin: Int
        get() = childViewMarginDelegate.value

    private val childViewMarginDelegate = ViewBindings.bindDimen(this, R.dimen.comments_view_margin_half)

    private val space: Int
        get() = spaceDelegate.value

    private val spaceDelegate = ViewBindings.bindDimen(this, R.dimen.item_space)

    private var feedItem: FeedItem? = null
    /**
     * Grows by one per child view on every bind and is reported by trackShown as the pagebox
     * position.
     */
    private var position: Int = 0
    private var section: Section? = null

    /**
     * Set from outside; while it is null, trackShown logs no pagebox event.
     */
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.actionbar_franchise_more_text).visibility = View.GONE

        val headerTitle = context.getString(R.string.follow_discovery_title)
        // String.uppercase() uses invariant casing, not the device locale.
        headerTextView.text  = headerTitle.uppercase()
        headerTextView.visibility = View.VISIBLE

        // Exactly five children exist, so bind can show at most five entries at once.
        for (i in 1..5) {
            val childView = FollowDiscoveryItemView(context)
            followItemViews.add(childView)
            addView(childView)
            // Only the first child gets the extra space on top. With childViewMargin 8 and space
            // 12, the first top margin is 20 and the others are 8.
            val topMargin = if (i == 1) childViewMargin + space else childViewMargin
            // The cast needs addView to have given the child MarginLayoutParams; otherwise it
            // throws ClassCastException.
            val layoutParams = childView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(layoutParams.leftMargin, topMargin, layoutParams.rightMargin, childViewMargin)
            childView.layoutParams = layoutParams
            // Hidden until bind gives it an entry.
            childView.visibility = View.GONE
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        // The filter runs once per bind and one iterator is shared by the first fill and every
        // later follow tap, so each entry is shown at most once per bind.
        val contentGuideEntries = section.contentGuideItems
                .filter {
                    val s = FlipboardManager.instance.user.findSection(it.remoteid)
                    // A null lookup means the user has no section for that remoteid, which counts
                    // as not followed.
                    s == null || !s.isFollowed
                }
                .iterator()
        // Returns null once the entries run out rather than throwing.
        val getNextItem: () -> Section.ContentGuideEntry? = {
            if (contentGuideEntries.hasNext()) {
                contentGuideEntries.next()
            } else {
                null
            }
        }
        for (itemView in followItemViews) {
            val itemViewModel = getNextItem()
            if (itemViewModel != null) {
                itemView.visibility = View.VISIBLE
                itemView.setItem(itemViewModel)
                // Replaces any handler from an earlier bind. The pagebox event passed from here
                // always uses position 1.
                itemView.onFollow = { followView ->
                    AdUtil.trackPageboxEvent(section.tocSection.remoteid, "pageboxList", "recommended_profiles", 1)
                    val nextItemViewModel = getNextItem()
                    if (nextItemViewModel != null) {
                        // Fades out over 300 ms, swaps the item, then fades in over 300 ms after a
                        // 500 ms delay, about 1100 ms in all.
                        followView.animate()
                                .alpha(0f)
                                .setDuration(300)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        // Swapped only after the fade-out ends, so the change
                                        // happens while the view is transparent.
                                        followView.setItem(nextItemViewModel)
                                        followView.animate().alpha(1f)
                                                .setDuration(300)
                                                .setInterpolator(AccelerateDecelerateInterpolator())
                                                .setListener(null)
                                                .setStartDelay(500)
                                                .start()
                                    }
                                })
                                .start()
                    }
                }
            } else {
                // Slots with no entry are hidden, which onMeasure then skips.
                itemView.visibility = View.GONE
            }
            this.position++
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val selfWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val selfHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        var remainingHeight = selfHeight - paddingTop - paddingBottom

        // header view
        val headerView = headerContainer
        measureChildView(headerView, widthMeasureSpec, heightMeasureSpec)
        remainingHeight -= getHeightWithMargins(headerView)

        for (i in followItemViews.indices) {
            val followView = followItemViews[i]
            // Measured even when hidden, so its height with margins is known for the fit check.
            measureChildWithMargins(followView, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val w = getHeightWithMargins(followView)
            // Example: with 500 px left and children 200 px tall, two fit and leave 100, and the
            // rest are hidden. A child hidden here stays GONE until a later bind makes it visible.
            if (followView.visibility != View.VISIBLE || remainingHeight < w) {
                // hide views that are not shown or do not fit
                followView.visibility = View.GONE
            } else {
                remainingHeight -= w
            }
        }

        // Takes the full size from both specs, whatever the children need.
        setMeasuredDimension(selfWidth, selfHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = paddingTop
        val x = paddingLeft
        // Right content edge in local coordinates, since left and right are in the parent's space.
        val x2 = right - left - paddingRight

        // header view
        y += layoutChild(headerContainer, y, x, x2, 17)

        for (followView in followItemViews) {
            y += layoutChild(followView, y, x, x2, 17)
        }
    }

    override fun setActionClickListener(position: Int, listener: View.OnClickListener?) {
        // no-op
    }

    override fun hasMore(): Boolean {
        return false
    }

    override fun isFlippable(position: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): View {
        return itemView
    }

    /**
     * Returns the shown flag unchanged; the tracking below is a side effect.
     */
    override fun trackShown(shown: Boolean): Boolean {
        val topFollowDiscoveryItem = feedItem
        if (shown && topFollowDiscoveryItem != null) {
            val sectionViewUsageTracker = sectionViewUsageTracker
            if (sectionViewUsageTracker != null) {
                val trackedSection = section
                val pageboxPosition = position
                val shownItems = sectionViewUsageTracker.shownItems
                // The tracker's shownItems set keeps the event to once per feed item for that
                // tracker.
                if (!shownItems.contains(topFollowDiscoveryItem)) {
                    shownItems.add(topFollowDiscoveryItem)
                    // A null section passes a null remoteid.
                    AdUtil.trackPageboxEvent(trackedSection?.let { it.tocSection.remoteid }, "pageboxList", "recommended_profiles", pageboxPosition)
                }
            }
        }

        if (shown) {
            // Stamped on every shown call, even when no tracker is set.
            section?.let { it.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis() }
        }
        return shown
    }
}
