/*
 * Holds one shared buffered event bus for search events; SearchResultsView subscribes to it and
 * acts only on StreamEvent, ignoring the other kinds.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.toolbox.events.BufferedSubject

object SearchHelper {
    val eventBus = BufferedSubject<SearchEvent>()

    sealed class SearchEvent {
        class ResultsEvent(val items: List<SearchResultItem>, val query: String) : SearchEvent()
        class StreamEvent(val stream: SearchResultStream?, private val query: String) : SearchEvent()
        class EmptyEvent : SearchEvent()
    }
}
