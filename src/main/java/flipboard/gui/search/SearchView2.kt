/*
 * Builds a search box above a results list in a vertical layout. Pressing the keyboard's search
 * key trims the text and searches sections of every type. The answer is wrapped into a stream with
 * one category titled by the query and posted to SearchHelper's event bus for the results view. An
 * error posts an empty event instead.
 */
package flipboard.gui.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultStream
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeMainThread

/**
 * The search screen: a search box over the results list. Searching for the typed text posts the
 * found sections to [SearchHelper.eventBus] as one result category, which the results list shows.
 */
class SearchView2(activity: FlipboardActivity2) {

    private val searchBox = EditText(activity)
    private val resultsView = SearchResultsView(activity)
    val contentView: View

    init {
        searchBox.setSingleLine()
        searchBox.setHint(R.string.menu_search_title)
        searchBox.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Only the search key is handled here (returning true); any other editor action returns
        // false and keeps its default handling.
        searchBox.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Surrounding spaces are removed, so a box holding only spaces counts as empty.
                search(searchBox.text.toString().trim())
                true
            } else {
                false
            }
        }
        contentView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(searchBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // A height of 0 with weight 1 makes the results fill all the height left under the
            // box.
            addView(resultsView.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun search(query: String) {
        // Empty text sends no request and posts nothing, so the results shown stay as they were.
        if (query.isEmpty()) {
            return
        }
        FlipboardManager.instance.flapClient2.searchSections(query, SEARCH_TYPE_ALL)
                .observeMainThread()
                .subscribe({ response ->
                    val category = SearchResultCategory()
                    category.category = SEARCH_TYPE_ALL
                    category.categoryTitle = query
                    category.searchResultItems = response.searchResultItems
                    val stream = SearchResultStream()
                    stream.stream = listOf(category)
                    SearchHelper.eventBus.emit(SearchHelper.SearchEvent.StreamEvent(stream, query))
                }, { SearchHelper.eventBus.emit(SearchHelper.SearchEvent.EmptyEvent()) })
    }

    companion object {
        /** Search type asking for sections of every kind. */
        const val SEARCH_TYPE_ALL = "all"
    }
}
