/*
 * Shares a section from the shortened-link result. The first value of the received Pair becomes
 * the source URL of a new section-type FeedItem, which takes the section's title and is passed to
 * SocialActions.shareItem. Any value other than a Pair, or a first value that is not a String,
 * fails its cast.
 */
package flipboard.gui.section

import android.util.Pair

import rx.functions.Action1

import flipboard.activities.FlipboardActivity2
import flipboard.model.FeedItem
import flipboard.util.SocialActions

internal class ShareSectionCallback(private val activity: FlipboardActivity2, private val sectionView: SectionView) : Action1<Any> {
    override fun call(o: Any) {
        val pair = o as Pair<*, *>
        val item = FeedItem()
        item.setSourceURL(pair.first as String?)
        item.type = FeedItem.TYPE_SECTION
        item.title = sectionView.section.getTitle()
        SocialActions.shareItem(activity, item, sectionView.section, "layout")
    }
}
