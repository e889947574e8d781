/*
 * A placeholder shown in a section feed when there is nothing to display, acting as a SectionItem
 * that carries no feed item. setLoading chooses the message, subtitle, button and busy spinner
 * from network state, the loading flag, and the section's style and metadata.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipboardIntents

class NoContentView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), SectionItem {
    /**
     * Must be set before setLoading is called while online and not loading, because only those
     * branches read it.
     */
    lateinit var section: Section

    /**
     * The SectionItem members are stubs: there is no item, and binding and action listeners do
     * nothing. Nothing is flippable and no header is pinned.
     */
    override fun getItem(): FeedItem? = null

    override fun bind(section: Section, item: FeedItem) {
    }

    override fun getView(): View {
        return this
    }

    override fun setActionClickListener(i: Int, onClickListener: View.OnClickListener) {

    }

    override fun isFlippable(i: Int): Boolean {
        return false
    }

    override fun isHeaderPinned(): Boolean {
        return false
    }

    fun setLoading(loading: Boolean) {
        val text = findViewById<TextView>(R.id.no_content_text)
        val subtitle = findViewById<View>(R.id.no_content_subtitle)
        val busy = findViewById<View>(R.id.no_content_busy)
        val button = findViewById<FLButton>(R.id.no_content_button)

        // Being offline takes priority over every other state. Only the text changes here, so
        // subtitle and button keep their current visibility.
        if (!FlipboardManager.instance.networkManager2.connected) {
            text.setText(R.string.network_not_available)
        } else if (loading) {
            text.setText(R.string.loading)
            subtitle.visibility = View.GONE
            busy.visibility = View.VISIBLE
            // Returns early so the busy indicator stays visible; the button's visibility is left
            // unchanged.
            return
        } else if (section.hasStyle("sharedWithYou")) {
            // The larger text size and side margins set here are not reset by the other branches.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.toc_tile_title_size))
            text.setText(R.string.no_shared_articles_title)
            (text.layoutParams as ViewGroup.MarginLayoutParams).setMargins(resources.getDimensionPixelSize(R.dimen.item_space_extra), 0, resources.getDimensionPixelSize(R.dimen.item_space_extra), 0)
            button.visibility = View.GONE
        } else if (section.hasStyle("flipsByFriends")) {
            text.setText(R.string.flip_feed_empty_placeholder)
            subtitle.visibility = View.GONE
            button.visibility = View.VISIBLE
            button.setText(R.string.find_people_to_follow_button)
            button.setOnClickListener { FlipboardIntents.startFindPeople(context, FlipboardManager.instance.user.userId, "flip_feed") }
        } else if (section.meta2.noItemsText != null) {
            text.setText(section.meta2.noItemsText)
            button.visibility = View.GONE
            subtitle.visibility = View.GONE
        } else {
            text.setText(R.string.toc_no_items_error_msg)
            button.visibility = View.GONE
            subtitle.visibility = View.GONE
        }
        // Reached by every branch except loading.
        busy.visibility = View.GONE
    }
}
