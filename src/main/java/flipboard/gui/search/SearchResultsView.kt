/*
 * Builds a vertical RecyclerView of search results and keeps it in step with SearchHelper's event
 * bus. Each StreamEvent, received on the main thread while the view is bound, is flattened into
 * the adapter's list. For every category the list gets a header, the category's items and an
 * optional see-all row. A stream with no categories produces a single no-results row instead.
 * Other event kinds are ignored.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import rx.functions.Action1

import flipboard.activities.FlipboardActivity2
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.toolbox.observeMainThread
import flipboard.util.bindToView

class SearchResultsView(activity: FlipboardActivity2) {
    val adapter: SearchResultsAdapter
    val recyclerView: RecyclerView
    /**
     * This is the same object as recyclerView, exposed as the view to place in a layout.
     */
    val view: RecyclerView

    init {
        recyclerView = RecyclerView(activity)
        view = recyclerView
        adapter = SearchResultsAdapter(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // The subscription is tied to the RecyclerView through bindToView and observed on the main
        // thread, because the handler changes the adapter and scrolls the view.
        SearchHelper.eventBus.events()
                .bindToView(recyclerView)
                .observeMainThread()
                .doOnNext (object : Action1<SearchHelper.SearchEvent> {
                    override fun call(searchEvent: SearchHelper.SearchEvent) {
                        if (searchEvent is SearchHelper.SearchEvent.StreamEvent) {
                            val stream = searchEvent.stream
                            val searchResultCategories: List<SearchResultCategory>? = stream?.stream
                            // The list starts empty so that rows from a previous query never mix
                            // with this one.
                            adapter.items = emptyList()
                            // A null stream, a null category list or an empty list each lead to
                            // the no-results row.
                            if (searchResultCategories != null && searchResultCategories.isNotEmpty()) {
                                for (category in searchResultCategories) {
                                    var header = SearchResultItem()
                                    header.title = category.categoryTitle
                                    header.feedType = SearchResultItem.FEED_TYPE_HEADER_SUB
                                    header.category = category.category
                                    // For example, a category with two items and a moreResult adds
                                    // header, item, item and see-all, which is four rows.
                                    adapter.items = adapter.items.plus(header)
                                    adapter.items = adapter.items.plus(category.searchResultItems)
                                    if (category.moreResult != null) {
                                        var seeAll = SearchResultItem()
                                        seeAll.feedType = SearchResultItem.FEED_TYPE_MORE
                                        // The see-all row carries moreResult in remoteid and
                                        // reuses the category title for its label.
                                        seeAll.remoteid = category.moreResult
                                        seeAll.title = category.categoryTitle
                                        adapter.items = adapter.items.plus(seeAll)
                                    }
                                }

                            } else {
                                val noResultsItem = SearchResultItem()
                                noResultsItem.feedType = SearchResultItem.FEED_TYPE_NO_RESULTS
                                adapter.items = adapter.items.plus(noResultsItem)
                            }
                            // The whole list was rebuilt, so everything is refreshed, and the view
                            // then returns to the top so a new query starts at its first row.
                            adapter.notifyDataSetChanged()

                            recyclerView.scrollToPosition(0)
                        }
                    }
                })
                .subscribe()
    }
}
