/*
 * Opens the author's section when an attribution view is clicked, but only when exactly one feed
 * item is attributed and it has an author link; the section comes from the user's lookup for that
 * link.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.FlipboardIntents

class AuthorClickListener(private val attribution: ItemActionBarAttribution, private val list: List<FeedItem>) : View.OnClickListener {
    override fun onClick(view: View) {
        if (list.size == 1) {
            val authorSectionLink = list.firstOrNull()?.authorSectionLink
            authorSectionLink?.let {
                FlipboardIntents.openSection(attribution.context, FlipboardManager.instance.user.getSectionForLink(authorSectionLink), "layout")
            }
        }
    }
}
