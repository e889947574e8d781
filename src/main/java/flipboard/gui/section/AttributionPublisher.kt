/*
 * Text view that shows the attribution line for a feed item in a section. When the item's
 * contentQuality is "high", a bolt icon is placed at the start. bind stores the item and section,
 * sets or clears the icon, and rebuilds the text. setInverted switches the color between white and
 * light gray and rebuilds the text only when the flag actually changes. The icon drawable is
 * loaded on first use and then reused for every later bind.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

class AttributionPublisher : FLTextView, Attributable {
    private var feedItem: FeedItem? = null
    private var section: Section? = null
    private var inverted: Boolean = false
    /**
     * Not loaded until a high-quality item is bound. After that, every bind reuses the same
     * Drawable instance.
     */
    private val highQualityIconLazy = lazy { ContextCompat.getDrawable(context, R.drawable.ic_redbolt) }

    /**
     * All three constructors set the same gap between the icon and the text.
     */
    constructor(context: Context) : super(context) {
        compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.item_space_small)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.item_space_small)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.item_space_small)
    }

    override fun bind(section: Section?, item: FeedItem) {
        this.feedItem = item
        this.section = section
        // The icon goes on the start side, which follows layout direction. Passing null for other
        // items removes an icon left over when the view is reused.
        setCompoundDrawablesRelativeWithIntrinsicBounds(
                if ("high" == item.contentQuality) highContentQualityIcon else null,
                null,
                null,
                null
        )
        refreshText()
    }

    private fun refreshText() {
        // For example, inverted = true gives white text, and false gives light gray.
        val colorRes = if (inverted) R.color.white else R.color.text_lightgray
        val textColor = ContextCompat.getColor(context, colorRes)
        val drawableTint = ContextCompat.getColor(context, colorRes)
        setTextColor(drawableTint)
        // The text is built from the stored section and item, so it reflects the most recent bind.
        text = SectionCoverUtil.getAttributionText(context, section, feedItem, textColor)
    }

    override fun setInverted(inverted: Boolean) {
        // The check skips rebuilding the text when the flag is unchanged.
        if (this.inverted != inverted) {
            this.inverted = inverted
            refreshText()
        }
    }

    private val highContentQualityIcon: Drawable?
        get() = highQualityIconLazy.value
}
