/*
 * Each page of a storyboard is one instance: setIndex says which page it is, setHeights sizes it,
 * bind decides from that index and the item's span which parts show, and setCarouselPageActive
 * fades the text panel in or out. The panel sits at the bottom of the frame, below a top padding
 * equal to the header height, and is hidden completely when none of title, excerpt or button is
 * shown. setIndex must come before bind, since bind reads the index. The panel starts fully
 * opaque, so its text shows until the page is first made inactive.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * One page of a storyboard item that spans several carousel pages over a shared background
 * picture (which the storyboard pans behind the pages), or that puts an overlay over its picture.
 * The page itself is transparent: the first page carries the item's title and excerpt, the last
 * one the item's click-out button. Its text fades in when the page becomes the current one.
 */
class PanningStoryPage(context: Context) : FrameLayout(context), CarouselPage {

    /**
     * Darkened panel behind the white title, excerpt and button.
     */
    private val contentView = LinearLayout(context)
    private val titleView = TextView(context)
    private val excerptView = TextView(context)
    private val clickOutButton = Button(context)

    private var index = 0
    private var headerHeight = 0
    /**
     * Both stay 0 until setHeights is called, and while contentHeight is 0 onMeasure leaves the
     * height to the parent.
     */
    private var contentHeight = 0

    init {
        contentView.orientation = LinearLayout.VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        contentView.setPadding(padding, padding, padding, padding)
        contentView.setBackgroundColor(ContextCompat.getColor(context, R.color.image_foreground_darkening))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        titleView.setTextColor(Color.WHITE)
        excerptView.setTextColor(Color.WHITE)
        contentView.addView(titleView)
        contentView.addView(excerptView)
        contentView.addView(clickOutButton, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(contentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** Which page of the item this is, counted from 0. */
    fun setIndex(index: Int) {
        this.index = index
    }

    /** The height of the carousel header over the page and of the page content below it. */
    fun setHeights(headerHeight: Int, contentHeight: Int) {
        this.headerHeight = headerHeight
        this.contentHeight = contentHeight
        // The top padding keeps the panel clear of the header area.
        setPadding(0, headerHeight, 0, 0)
        requestLayout()
    }

    fun bind(section: Section, item: FeedItem) {
        // A span of 0 or less counts as one page, so a lone page is both first and last. Example:
        // span 3 makes index 0 first and index 2 last, and index 1 shows neither text nor button.
        val span = Math.max(item.multiPageSpan, 1)
        val isFirst = index == 0
        val isLast = index == span - 1

        titleView.text = item.title
        titleView.visibility = if (isFirst && !item.title.isNullOrEmpty()) View.VISIBLE else View.GONE
        excerptView.text = item.strippedExcerptText
        excerptView.visibility = if (isFirst && !item.strippedExcerptText.isNullOrEmpty()) View.VISIBLE else View.GONE

        val renderHints = item.itemRenderHints
        val clickOutText = renderHints?.clickOutButtonText
        val clickOutUrl = renderHints?.clickOutButtonURL
        // Both text and URL are needed; the listener is set again on each bind, so the button
        // always opens the link of the item bound last.
        if (isLast && clickOutText != null && clickOutUrl != null) {
            clickOutButton.text = clickOutText
            clickOutButton.visibility = View.VISIBLE
            clickOutButton.setOnClickListener {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickOutUrl)))
            }
        } else {
            clickOutButton.visibility = View.GONE
        }
        // Hiding the whole panel drops its padding and dark background on pages that show nothing,
        // such as middle pages.
        contentView.visibility = if (titleView.visibility == View.VISIBLE || excerptView.visibility == View.VISIBLE
                || clickOutButton.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (contentHeight > 0) {
            // Forces the exact height of header plus content, e.g. 120 + 800 gives 920 px whatever
            // the parent offers.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(headerHeight + contentHeight, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun setCarouselPageActive(active: Boolean) {
        // Only alpha changes: the panel stays laid out and still takes touches while faded, and a
        // new call replaces the running alpha animation.
        contentView.animate().alpha(if (active) 1f else 0f).setDuration(ANIMATION_DURATION_MS).start()
    }

    companion object {
        private const val ANIMATION_DURATION_MS = 300L
    }
}
