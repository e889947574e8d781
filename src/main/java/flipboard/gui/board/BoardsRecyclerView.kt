/*
 * Shows a caller-supplied flat list of TopicInfo in one vertical list, where HeaderInfo entries
 * become section headers and every other entry becomes a board row. Callers pass the whole list
 * through setBoards, and the adapter then rebinds every row. Binding picks colours from whether an
 * entry is a related result, and builds each board's subtitle from its type, its subsections or
 * its follower count. Each board row keeps its TopicInfo in the view tag, so a click hands the
 * bound board to onBoardClick.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.TopicInfo
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.setTextOrHide

/**
 * This class is used to display Board's results.
 * This class only takes care of displaying results, Callers are responsible for querying / filtering boards.
 */
class BoardsRecyclerView : RecyclerView {
    /**
     * Subtitle formats: followers, one subsection title, or the first two subsection titles.
     */
    private val followersFormat: String by bindString(R.string.share_this_passion_format)
    private val withOneAndMoreFormat: String by bindString(R.string.vertical_description_with_1_topic)
    private val withTwoAndMoreFormat: String by bindString(R.string.vertical_description_with_2_topics)

    /**
     * Top margin placed above every header except the one at position 0, to separate groups.
     */
    private val marginBetweenGroups: Int by bindDimen(R.dimen.item_space_overflow)

    /**
     * Related results use the gray variants; otherwise headers are brand red and board titles
     * black.
     */
    private val defaultHeaderColor: Int by bindColor(R.color.brand_red)
    private val defaultItemColor: Int by bindColor(R.color.black)
    private val relatedHeaderColor: Int by bindColor(R.color.gray_medium)
    private val relatedItemColor: Int by bindColor(R.color.gray)

    private val boardsAdapter = BoardsAdapter()

    var onBoardClick: ((TopicInfo) -> Unit)? = null

    /**
     * Replaced as a whole by setBoards; there is no diffing against the previous list.
     */
    private var boards: List<TopicInfo> = emptyList()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)

        addItemDecoration(GridSpacingDecoration(1, resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)))
        overScrollMode = OVER_SCROLL_NEVER
        adapter = boardsAdapter
    }

    /**
     * Rebinds every row, because the adapter cannot tell which entries changed.
     */
    fun setBoards(boardsList: List<TopicInfo>) {
        boards = boardsList
        boardsAdapter.notifyDataSetChanged()
    }

    inner class BoardsAdapter() : Adapter<RecyclerView.ViewHolder>() {
        private val headerViewType = 0
        private val itemViewType = 1

        override fun getItemViewType(position: Int): Int {
            // Chosen by runtime class: only HeaderInfo is a header, while SearchResultTopicInfo,
            // CustomBoardInfo and plain TopicInfo all use the board row.
            return if (boards[position] is HeaderInfo) headerViewType else itemViewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == headerViewType) HeaderViewHolder(parent) else BoardViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> {
                    val header = boards[position] as HeaderInfo
                    val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
                    // Set on every bind because holders are recycled; a header view reused at
                    // position 0 must have its margin reset to 0.
                    params.topMargin = if (position > 0) marginBetweenGroups else 0
                    holder.titleTextView.apply {
                        setTextColor(if (header.isRelatedResult) relatedHeaderColor else defaultHeaderColor)
                        text = header.title
                    }
                }
                is BoardViewHolder -> {
                    val board = boards[position]
                    holder.titleTextView.apply {
                        // Only SearchResultTopicInfo can be gray; plain and custom boards always
                        // use the default colour.
                        setTextColor(
                                if (board is SearchResultTopicInfo)
                                    if (board.isRelatedResult) relatedItemColor else defaultItemColor
                                else defaultItemColor
                        )
                        text = board.title
                    }
                    val subsections = board.subsections
                    // Example: a custom board gets "" when the topic locale matches, or else the
                    // placeholder summary. Subsections [Tech, Science, Art] give the two-topic
                    // format with Tech and Science. No subsections and 1200 followers give the
                    // followers format with the formatted count. No subsections and 0 followers
                    // give null.
                    val subtitle = if (board is CustomBoardInfo) {
                        if (FlipboardManager.instance.isTopicLocaleMatch) "" else context.getString(R.string.vertical_create_placeholder_summary)
                    } else {
                        if (subsections != null && subsections.isNotEmpty()) {
                            if (subsections.size > 1) StringFormatter.format(withTwoAndMoreFormat, subsections[0].title, subsections[1].title) else StringFormatter.format(withOneAndMoreFormat, subsections[0].title)
                        } else if (board.followers >= 1) {
                            val followers = SectionCoverUtil.formatCount(board.followers)
                            StringFormatter.format(followersFormat, followers)
                        } else {
                            null
                        }
                    }
                    holder.subtitleTextView.setTextOrHide(subtitle)
                    // Written on every bind, so the click listener, which is set only once per
                    // holder, always reads the board currently shown.
                    holder.itemView.tag = board
                }
            }
        }

        override fun getItemCount(): Int {
            return boards.size
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_list_header, parent, false)) {
        val titleTextView: TextView by bindView(R.id.board_list_header_title)
    }

    private inner class BoardViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_item, parent, false)) {
        val titleTextView: TextView by bindView(R.id.board_item_title)
        val subtitleTextView: TextView by bindView(R.id.board_item_subtitle)

        init {
            // Relies on the tag set in onBindViewHolder; a click before the first bind would find
            // no TopicInfo.
            itemView.setOnClickListener { v -> onBoardClick?.invoke(v.tag as TopicInfo) }
        }
    }

    /**
     * Marks search results so related ones can be drawn in gray.
     */
    class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()

    /**
     * A TopicInfo subclass, so headers can sit in the same list as boards; the title goes into the
     * inherited field.
     */
    class HeaderInfo constructor(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * Its subtitle comes from the locale check rather than from subsections or followers.
     */
    class CustomBoardInfo constructor(title: String) : TopicInfo() {
        init {
            this.title = title
        }
    }
}
