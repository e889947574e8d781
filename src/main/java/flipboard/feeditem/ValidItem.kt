package flipboard.feeditem

/** Callers' other name for [ContentItem]: an item the detail view can show. */
typealias ValidItem = ContentItem
