/*
 * Shows search suggestions in a vertical RecyclerView that it builds itself. It subscribes to
 * SearchHelper's event bus and, on each results event, rebuilds the adapter's list with the typed
 * query as the first row and the returned items after it, then redraws the whole list. Tapping a
 * row's text passes that row's title to the optional onQuerySelected callback. The adapter, holder
 * and click listener are inner classes, so they reach that callback directly.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.bindView
import flipboard.model.SearchResultItem
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.observeMainThread
import flipboard.util.bindToView

/**
 * Displays typeahead suggestions during search.
 */
internal class SearchTypeaheadView(activity: FlipboardActivity2,
                                   private val onQuerySelected: ((String) -> Unit)?) {

    /**
     * The suggestion list is created in code and also serves as the view that the event
     * subscription is bound to.
     */
    private val typeaheadView = RecyclerView(activity)

    /**
     * Each holder inflates one suggestion row. The icon tint is applied once, when the holder is
     * created, and carries over to every later rebind of that row.
     */
    private inner class SuggestionViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_auto_suggest, parent, false)) {
        val itemTextView by bindView<TextView>(R.id.search_auto_suggest_text)
        private val imageView by bindView<ImageView>(R.id.search_auto_suggest_icon)

        init {
            val context = itemView.context
            imageView.setColorFilter(ColorUtils.getColor(context, R.color.auto_suggest_search_icon))
        }
    }

    private inner class TypeaheadAdapter : RecyclerView.Adapter<SuggestionViewHolder>() {
        var items: List<SearchResultItem> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
            return SuggestionViewHolder(parent)
        }

        /**
         * The row's text and click target both come from the item at this position in the current
         * list.
         */
        override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
            val title = items[position].title
            holder.itemTextView.text = title

            // A new listener is made on each bind and holds the title being bound, so a recycled
            // row reports its current title and not the one it showed before.
            val clickListener = SuggestionClickListener(title, position)
            holder.itemTextView.setOnClickListener(clickListener)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        internal inner class SuggestionClickListener(private val title: String?, private val position: Int) : View.OnClickListener {
            override fun onClick(v: View) {
                // Does nothing when no callback was supplied.
                onQuerySelected?.invoke(title!!)
            }
        }
    }

    private val adapter = TypeaheadAdapter()

    init {
        typeaheadView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        typeaheadView.adapter = adapter

        // Only ResultsEvent is handled; any other event type passes through without changing the
        // list.
        SearchHelper.eventBus.events()
            .bindToView(typeaheadView)
            .observeMainThread()
            .doOnNext { event ->
                if (event is SearchHelper.SearchEvent.ResultsEvent) {
                    // The list is a read-only List held in a var, so each += builds a new list and
                    // assigns it. Clearing first keeps the typed query as the only leading row.
                    adapter.items = emptyList()

                    val autoSuggestTitleItem = SearchResultItem()
                    autoSuggestTitleItem.title = event.query
                    autoSuggestTitleItem.feedType = SearchResultItem.FEED_TYPE_AUTO_SUGGEST
                    autoSuggestTitleItem.remoteid = event.query
                    adapter.items += autoSuggestTitleItem

                    // Add other items, ignoring the typed text.
                    adapter.items += event.items.filter { it.title != event.query.lowercase() }
                    // The whole list is replaced rather than edited in place, so every row is
                    // refreshed instead of notifying individual changes.
                    adapter.notifyDataSetChanged()
                }
            }
            .subscribe()
    }
}
