/*
 * Binds a list of feed items into RecyclerView rows that show an optional image and a title, and
 * sends row clicks to a callback supplied by the caller. Both getItemCount and onBindViewHolder
 * read the public items var. Assigning a new list changes what both of them see.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

class FeedItemAdapter(private val activity: FlipboardActivity2, private val section: Section,
                      var items: List<FeedItem>,
                      private val clickListener: (FeedItem, FeedItemAdapter) -> Unit) :
        RecyclerView.Adapter<FeedItemAdapter.SearchResultHolder>() {

    /**
     * Every view type gets the same holder, and viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultHolder {
        return SearchResultHolder(parent)
    }

    override fun onBindViewHolder(holder: SearchResultHolder, position: Int) {
        val item = items[position]
        // Rows are recycled, so visibility is set in both branches. Otherwise a row without an
        // image would keep the visible icon left by an earlier row.
        if (item.image == null) {
            holder.icon.visibility = View.GONE
        } else {
            holder.icon.visibility = View.VISIBLE
            ImageLoader.newRequest(activity)
                    .placeholder(R.drawable.light_gray_box)
                    .load(item.image)
                    .into(holder.icon)
        }
        holder.titleText.setText(item.title)
        // A new listener is attached on each bind and captures this position's item. A recycled
        // row therefore reports the item it shows now.
        holder.itemView.setOnClickListener(ItemClickListener(item))
    }

    internal inner class ItemClickListener(private val item: FeedItem) : View.OnClickListener {
        override fun onClick(view: View) {
            // The adapter itself is passed along so the callback has the adapter whose row was
            // clicked.
            clickListener.invoke(item, this@FeedItemAdapter)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class SearchResultHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.source_profile_search_result, parent, false)) {
        val icon: ImageView by bindView(R.id.result_icon)
        val titleText: UsernameTextView by bindView(R.id.title_text)
    }
}
