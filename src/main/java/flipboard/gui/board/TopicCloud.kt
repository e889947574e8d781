/*
 * Lays topics out as rows of tags that fit a given width, for a topic picker adapter. addTopics
 * keeps topics unique by remote id, tops up the last row and then appends new rows. fillRow fills
 * each row with up to four tags within the usable width. Search results use separate rows, and
 * mode picks which row list displayedRows returns. The original list reports item-level changes to
 * the adapter, while a mode change triggers a full refresh.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.LayoutHelperView
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

class TopicCloud(
        private val adapter: TopicPickerCloud.TopicPickerAdapter,
        width: Int,
        groupLayoutId: Int,
        tagLayoutId: Int) {

    val topics = ArrayList<TopicInfo>()
    /**
     * addTopics puts only selected topics here; search results use it to mark their selection.
     */
    val topicsByRemoteId = HashMap<String, TopicInfo>()
    private val rows: MutableList<Row> = ArrayList()
    val topicRows = ArrayList<TopicRow>()
    /**
     * Measured tag width per title, so each title is measured once.
     */
    private val widthCache = HashMap<String, Int>()
    val searchRows = ArrayList<Row>()
    val pendingTopics = ArrayList<TopicInfo>()
    val topicTitles = HashSet<String>()
    private val tagView: TopicTagView
    private val maxWidth: Int

    interface Row {
        companion object RowTypes {
            val topicType = 0
            var searchType = 1
        }

        val type: Int
    }

    class HeaderRow : Row {
        var title: String? = null
        override val type: Int
            get() = Row.searchType
    }

    class TopicRow : Row {
        val topics: MutableList<TopicInfo> = ArrayList(4)
        var width: Int = 0
        override val type: Int
            get() = Row.topicType
    }

    init {
        val fm = FlipboardManager.instance
        val inflater = LayoutInflater.from(fm.appContext)
        val view = inflater.inflate(groupLayoutId, null) as ViewGroup
        tagView = inflater.inflate(tagLayoutId, view, false) as TopicTagView
        // Width left for tags inside the group's padding, e.g. 1080 - 32 - 32 = 1016.
        maxWidth = width - view.paddingLeft - view.paddingRight
    }

    val displayedRows: List<Row>
        get() = when (mode) {
            TopicCloud.Mode.HIDE_ALL -> ArrayList()
            TopicCloud.Mode.SEARCH_RESULTS -> searchRows
            else -> rows
        }


    var mode = Mode.ORIGINAL_LIST
        set(newMode) {
        field = newMode
        adapter.notifyDataSetChanged()
    }

    fun addTopics(newTopics: List<TopicInfo>) {

        // Duplicates are checked only against topics already held, not within newTopics itself.
        val newUniqueTopics = newTopics.filter { t -> topics.all { it.remoteid != t.remoteid } }.toMutableList()

        topics.addAll(newUniqueTopics)
        newUniqueTopics.filter { it.isSelected }.forEach { topicsByRemoteId[it.remoteid] = it }

        if (!topicRows.isEmpty()) {
            val lastTopicRow = topicRows.last()
            // The last row is topped up first so rows stay dense; it is redrawn only if it gained
            // a topic.
            if (fillRow(lastTopicRow, newUniqueTopics, 4)) {
                if (mode == Mode.ORIGINAL_LIST) {
                    adapter.notifyItemChanged(indexOfRow(lastTopicRow))
                }
            }
        }

        var addedRows = 0
        val startAt = rows.size

        // Each fillRow on an empty row consumes at least one topic, so this loop ends; a row can
        // stay empty if every remaining topic was too wide.
        while (!newUniqueTopics.isEmpty()) {
            val topicRow = TopicRow()
            fillRow(topicRow, newUniqueTopics, 4)
            topicRows.add(topicRow)
            rows.add(topicRow)
            addedRows++
        }

        if (mode == Mode.ORIGINAL_LIST) {
            adapter.notifyItemRangeInserted(startAt, addedRows)
        }
    }

    /**
     * Adds topics from the front of fromTopics in order until one would pass maxCount or maxWidth;
     * that topic and later ones stay in fromTopics. E.g. maxWidth 1000 and widths 400, 500, 300
     * take the first two (900) and stop at the third (1200). Returns whether any topic was added.
     */
    fun fillRow(row: TopicRow, fromTopics: MutableList<TopicInfo>, maxCount: Int): Boolean {
        var foundTopic = false
        val iterator = fromTopics.iterator()
        val consumed = ArrayList<TopicInfo>()


        while (iterator.hasNext()) {
            val topic = iterator.next()

            val topicWidth = widthCache.getOrPut(topic.title) {
                tagView.setTopicText(topic.title)
                tagView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                LayoutHelperView.getWidthWithMargins(tagView)
            }

            if (topicWidth > maxWidth) {
                // this topic will never fit in a row, ever
                consumed.add(topic)
                continue
            }

            val rowWidth = topicWidth + row.width
            if (row.topics.size >= maxCount || rowWidth > maxWidth) {
                break
            }

            consumed.add(topic)

            row.topics.add(topic)
            row.width = rowWidth
            foundTopic = true
        }

        // Removal happens after the loop so the iterator stays valid; too-wide topics are consumed
        // without being placed.
        fromTopics.removeAll(consumed)
        return foundTopic
    }

    /**
     * Shows [results] in place of the topic list, laid out in rows like the list itself; results
     * already chosen show as selected. Topics picked here wait in pendingTopics until
     * [showOriginalList].
     */
    fun showSearchResults(results: List<TopicInfo>) {
        searchRows.clear()
        // Results with a null or blank title are dropped before layout.
        val left = results.filter { it.title?.isBlank() == false }.toMutableList()
        left.forEach { it.isSelected = topicsByRemoteId.containsKey(it.remoteid) }
        while (left.isNotEmpty()) {
            val row = TopicRow()
            fillRow(row, left, 4)
            searchRows.add(row)
        }
        // Mode is set last so the setter's full refresh sees the new searchRows.
        mode = Mode.SEARCH_RESULTS
    }

    /** Leaves search: topics picked in the results join the list, which is shown again. */
    fun showOriginalList() {
        val picked = pendingTopics.filter { topicsByRemoteId.containsKey(it.remoteid) }
        pendingTopics.clear()
        searchRows.clear()
        mode = Mode.ORIGINAL_LIST
        // Mode is switched before addTopics so its row notifications go out.
        addTopics(picked)
    }

    private fun indexOfRow(oldRow: Row): Int {
        // Searches from the end, where the last row sits, comparing by identity; returns -1 if
        // absent.
        for (i in rows.indices.reversed()) {
            if (rows[i] === oldRow) {
                return i
            }
        }
        return -1
    }

    enum class Mode {
        ORIGINAL_LIST,
        SEARCH_RESULTS,
        HIDE_ALL,
    }
}
