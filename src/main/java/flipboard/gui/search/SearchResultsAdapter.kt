/*
 * Renders a flat list of search result items in a RecyclerView, with one row layout per kind of
 * item. getItemViewType maps each item's feedType to a view type, and onCreateViewHolder inflates
 * the matching holder. onBindViewHolder then fills that holder by checking its class. The caller
 * replaces the items list as a whole and must then notify the adapter, because assigning the list
 * does not. Topic, magazine and profile rows open the item's section with the source tag
 * "main_search".
 */
package flipboard.gui.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.model.SearchResultItem
import flipboard.util.FlipboardIntents
import flipboard.util.ImageLoader

class SearchResultsAdapter(private val activity: FlipboardActivity2) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * SearchResultsView replaces this whole list and then calls notifyDataSetChanged; assigning it
     * alone does not refresh the RecyclerView.
     */
    var items: List<SearchResultItem> = emptyList()

    /**
     * Any view type not matched falls through to a profile holder, in the same way getItemViewType
     * sends every unlisted feedType to TYPE_PROFILE.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(parent)
            TYPE_SEE_ALL -> SeeAllViewHolder(parent)
            TYPE_TOPIC -> TopicViewHolder(parent)
            TYPE_MAGAZINE -> MagazineViewHolder(parent)
            TYPE_NO_RESULTS -> NoResultsViewHolder(parent)
            else /*PROFILE*/ -> ProfileViewHolder(parent)
        }
    }

    /**
     * Picks the binding by the holder's class rather than by viewType. Header and see-all rows get
     * no click listener, and the no-results holder matches no branch, so nothing is bound for it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is HeaderViewHolder) {
            // A category title such as "News" is shown as "NEWS".
            holder.titleTextView.text = item.title.uppercase()
        } else if (holder is SeeAllViewHolder) {
            // SearchResultsView gives the see-all row the same title as the category header, so
            // the template is filled with that category's name.
            holder.moreTextView.text = String.format(activity.getString(R.string.see_all_search_results), item.title)
        } else if (holder is TopicViewHolder) {
            holder.topicTagView.setTopicText(item.title)
            // The listener is set on every bind, so a recycled row opens the item it currently
            // shows rather than an earlier one.
            holder.topicTagView.setOnClickListener { FlipboardIntents.openNewSection(holder.itemView.context, item.remoteid.toString(), item.feedType, item.title, null, null, "main_search") }
        } else if (holder is MagazineViewHolder) {
            val context = holder.itemView.context
            ImageLoader.newRequest(context).placeholder(R.drawable.light_gray_box).load(item.imageURL).into(holder.imageView)
            holder.titleTextView.text = item.title
            holder.descTextView.text = item.description
            // A missing author leaves the byline blank instead of formatting null into the byline
            // template.
            holder.authorTextView.text = if (item.magazineAuthor == null) "" else String.format(holder.itemView.context.getString(R.string.toc_magazine_byline), item.magazineAuthor)
            holder.metricsTextView.text = item.metricsDisplay
            holder.itemView.setOnClickListener { FlipboardIntents.openNewSection(holder.itemView.context, item.remoteid.toString(), item.feedType, item.title, null, item.imageURL, "main_search") }
        } else if (holder is ProfileViewHolder) {
            // With no image URL, the placeholder icon is set directly and no load is started.
            if (item.imageURL != null) {
                ImageLoader.newRequest(holder.itemView.context)
                        .circleCrop()
                        .placeholder(R.drawable.icon_profile_down)
                        .load(item.imageURL)
                        .into(holder.imageView)
            } else {
                holder.imageView.setImageResource(R.drawable.icon_profile_down)
            }
            holder.titleTextView.text = item.title
            holder.subtitleTextView.text = item.description
            holder.itemView.setOnClickListener { FlipboardIntents.openNewSection(holder.itemView.context, item.remoteid.toString(), item.feedType, item.title, null, item.imageURL, "main_search") }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Any feedType other than the five listed here is rendered as a profile row.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item.feedType) {
            SearchResultItem.FEED_TYPE_HEADER_SUB -> TYPE_HEADER
            SearchResultItem.FEED_TYPE_MORE -> TYPE_SEE_ALL
            SearchResultItem.FEED_TYPE_TOPIC -> TYPE_TOPIC
            SearchResultItem.FEED_TYPE_MAGAZINE -> TYPE_MAGAZINE
            SearchResultItem.FEED_TYPE_NO_RESULTS -> TYPE_NO_RESULTS
            else -> TYPE_PROFILE
        }
    }

    /**
     * Each holder inflates its layout without attaching it to the parent, since RecyclerView
     * attaches the row itself. Its child views are looked up through the bindView delegate.
     */
    private class TopicViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_search_result, parent, false)) {

        val topicTagView: TopicTagView by bindView(R.id.search_result_topic_tag)
    }

    private class HeaderViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.content_drawer_row_header, parent, false)) {
        val titleTextView: TextView by bindView(R.id.title)
    }

    private class ProfileViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.source_profile_search_result, parent, false)) {
        val imageView: ImageView by bindView(R.id.result_icon)
        val titleTextView: TextView by bindView(R.id.title_text)
        val subtitleTextView: FLStaticTextView by bindView(R.id.sub_title_text)
    }

    private class MagazineViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_search_result, parent, false)) {
        val imageView: FLMediaView by bindView(R.id.magazine_image)
        val titleTextView: FLStaticTextView by bindView(R.id.title_text)
        val authorTextView: FLStaticTextView by bindView(R.id.author_name)
        val descTextView: TextView by bindView(R.id.desc_text)
        val metricsTextView: FLStaticTextView by bindView(R.id.magazine_metrics)
    }

    /**
     * This holder has no fields; its layout is static, so onBindViewHolder sets nothing on it.
     */
    private class NoResultsViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_no_results, parent, false))

    private class SeeAllViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_see_all, parent, false)) {
        val moreTextView: FLStaticTextView by bindView(R.id.see_all_text)
    }

    /**
     * These view type ids only need to be distinct. getItemViewType returns them and
     * onCreateViewHolder switches on them.
     */
    companion object {

        private val TYPE_TOPIC = 0
        private val TYPE_MAGAZINE = 1
        private val TYPE_PROFILE = 2
        private val TYPE_SEE_ALL = 3
        private val TYPE_HEADER = 4
        private val TYPE_NO_RESULTS = 5
    }
}
