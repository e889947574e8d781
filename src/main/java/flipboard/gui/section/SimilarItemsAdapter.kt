/*
 * Builds each card in code rather than from a layout file and binds it from the given list of
 * items. The card width is five times the item_space_overflow dimension, and the picture is two
 * thirds as tall as it is wide. A tap goes through ItemNavigator only when the context is a
 * FlipboardActivity2. visibleToUser is read at bind time, so cards bound while it is false are
 * reported only if they are bound again after it turns true.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The cards of a round-up's strip of similar stories: each a picture with the story's title.
 * Tapping a card opens the story. While the strip is visible to the user, each card shown counts
 * as a seen item (at its 1-based position after the round-up itself).
 */
class SimilarItemsAdapter(
        private val context: Context,
        private val section: Section,
        private val items: List<FeedItem>,
        private val usageTracker: SectionViewUsageTracker?
) : RecyclerView.Adapter<SimilarItemsAdapter.CardViewHolder>() {

    /**
     * Read only in onBindViewHolder; changing it alone reports nothing for cards already bound.
     */
    var visibleToUser = false

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        // Example: a 20 px dimension gives 100 px wide cards with pictures 66 px tall (100 * 2 / 3
        // in integer math).
        val cardWidth = context.resources.getDimensionPixelSize(R.dimen.item_space_overflow) * 5
        val card = LinearLayout(context)
        card.orientation = LinearLayout.VERTICAL
        card.layoutParams = RecyclerView.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        card.addView(imageView, LinearLayout.LayoutParams(cardWidth, cardWidth * 2 / 3))
        val titleView = TextView(context)
        titleView.maxLines = 3
        titleView.setTextColor(ContextCompat.getColor(context, R.color.text_black))
        card.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return CardViewHolder(card, imageView, titleView)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val item = items[position]
        val image = item.availableImage
        // An item with no picture hides the image entirely, so the title moves up to the top of
        // the card.
        holder.imageView.visibility = if (image != null) View.VISIBLE else View.GONE
        if (image != null) {
            ImageLoader.newRequest(context).setImage(image).into(holder.imageView)
        }
        holder.titleView.text = item.title
        // The listener is replaced on every bind, so a recycled card opens the item it now shows.
        holder.itemView.setOnClickListener { view ->
            val activity = context as? FlipboardActivity2
            // With any other kind of context the tap does nothing.
            if (activity != null) {
                ItemNavigator.openFeedItem(item, section, emptyList(), 0, activity, false, view, "layout")
            }
        }
        if (visibleToUser) {
            // Example: the third card (position 2) is reported at index 3. A null tracker skips
            // reporting.
            usageTracker?.trackView(section, item, position + 1)
        }
    }

    class CardViewHolder(itemView: View, val imageView: ImageView, val titleView: TextView) : RecyclerView.ViewHolder(itemView)
}
