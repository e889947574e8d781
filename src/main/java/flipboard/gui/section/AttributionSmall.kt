/*
 * Keeps the section, the item and the inverted flag. It rebuilds its single line of text whenever
 * the item is bound or the inversion changes. The flipped-by text comes first, and the publisher
 * attribution in that color is the fallback.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A one-line attribution shown in place of the item action bar on small items: who flipped the
 * item, or else its publisher.
 */
class AttributionSmall : FLTextView, Attributable {

    private var section: Section? = null
    private var feedItem: FeedItem? = null
    private var inverted = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * The section may be null here, and it is passed on as null to the attribution text.
     */
    override fun bind(section: Section?, item: FeedItem) {
        this.section = section
        this.feedItem = item
        refreshText()
    }

    private fun refreshText() {
        // Before any item is bound there is nothing to show, so the text and color stay as they
        // are.
        val item = feedItem ?: return
        val textColor = ContextCompat.getColor(context, if (inverted) R.color.white else R.color.text_lightgray)
        setTextColor(textColor)
        text = SectionCoverUtil.getFlippedByText(context, item)
                ?: SectionCoverUtil.getAttributionText(context, section, item, textColor)
    }

    override fun setInverted(inverted: Boolean) {
        // Setting the same value again does no work; only a change redraws the text.
        if (this.inverted != inverted) {
            this.inverted = inverted
            refreshText()
        }
    }

    /** Whether the bound item gave any text to show. */
    fun hasContent(): Boolean = !TextUtils.isEmpty(text)

    /** Whether the bound item was shared into the feed by someone (a flip, a like, a status). */
    fun hasAttribution(): Boolean = feedItem?.hasSocialContext() ?: false
}
