/*
 * Shows a vertical list of rows held by a TopicCloud: header rows with a title, and topic rows of
 * up to four tappable tags. The adapter reads displayedRows for every count, type and bind, so it
 * shows nothing until topicPickerList is set. Tapping a tag toggles its TopicInfo in
 * topicsByRemoteId and mirrors the change into pendingTopics while in SEARCH_RESULTS mode. It then
 * reports the whole selection to onSelectedTopicsChangedListener. topicRowLayoutResId must name a
 * layout containing topic_1 to topic_4 before any topic row is created.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.model.TopicInfo
import flipboard.gui.board.TopicCloud as TopicPickerList

class TopicPickerCloud : RecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        overScrollMode = OVER_SCROLL_NEVER
    }

    var topicPickerList: TopicPickerList? = null

    private var touchListener: View.OnTouchListener? = null
    val topicAdapter: TopicPickerAdapter = TopicPickerAdapter()

    /**
     * Collects the remote id of every topic bound into a row; because it is a set, rebinding the
     * same topic adds nothing.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()

    /**
     * This layout is inflated for every non-header row, and 0 is not a valid layout resource.
     */
    var topicRowLayoutResId: Int = 0
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null

    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, lastChangedTopic: TopicInfo?)
    }

    /**
     * Returns null, and changes nothing, when no TopicCloud is attached.
     */
    fun hideAllTopics(): Unit? = topicPickerList?.let { it.mode = TopicPickerList.Mode.HIDE_ALL }

    /**
     * Stores the listener instead of registering it with the View, so that dispatchTouchEvent can
     * hand it every event.
     */
    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        touchListener = onTouchListener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener's return value is ignored, so it observes events but cannot consume them;
        // normal dispatch always follows.
        touchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Topics with a null or blank title are dropped, because a null title makes the comparison
     * with false fail.
     */
    fun updateTopics(topics: List<TopicInfo>): Unit? =
            topicPickerList?.addTopics(topics.filter { it.title?.isBlank() == false })

    inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // The tapped view's tag holds the TopicInfo set in onBindViewHolder. The view's selected
        // state is updated from that TopicInfo after the listener has run.
        private val rowClickListener: View.OnClickListener = View.OnClickListener { v ->
            val topicPickerList = topicPickerList ?: return@OnClickListener
            val info = v.tag as TopicInfo
            // Quasi topics are never selected and leave topicsByRemoteId untouched. Other topics
            // toggle their membership, keyed by remoteid.
            val isSelected = if (info.isQuasiTopic) {
                false
            } else if (topicPickerList.topicsByRemoteId.containsKey(info.remoteid)) {
                topicPickerList.topicsByRemoteId.remove(info.remoteid)
                if (topicPickerList.mode == TopicPickerList.Mode.SEARCH_RESULTS) {
                    topicPickerList.pendingTopics.remove(info)
                }
                false
            } else {
                topicPickerList.topicsByRemoteId.put(info.remoteid, info)
                if (topicPickerList.mode == TopicPickerList.Mode.SEARCH_RESULTS) {
                    topicPickerList.pendingTopics.add(info)
                }
                true
            }
            info.isSelected = isSelected
            // The listener receives the live topicsByRemoteId map itself.
            onSelectedTopicsChangedListener?.onSelectedTopicsChanged(topicPickerList.topicsByRemoteId, info)
            v.isSelected = info.isSelected
        }

        override fun getItemViewType(position: Int): Int {
            // Without a TopicCloud, every position reports type 0.
            return topicPickerList?.displayedRows?.get(position)?.type ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TopicPickerList.Row.RowTypes.searchType -> {
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_row_header, parent, false)
                    HeaderRowHolder(itemView)
                }
                else -> {
                    val itemView = LayoutInflater.from(parent.context).inflate(this@TopicPickerCloud.topicRowLayoutResId, parent, false)
                    TopicRowHolder(itemView, rowClickListener)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val topicPickerList = topicPickerList ?: return
            // Rows at searchType positions are cast to HeaderRow and all others to TopicRow, so a
            // mismatched row throws ClassCastException.
            when (getItemViewType(position)) {
                TopicPickerList.Row.RowTypes.searchType -> {
                    val topicRowHolder = holder as HeaderRowHolder
                    topicRowHolder.headerRowTextView.text = (topicPickerList.displayedRows[position] as TopicPickerList.HeaderRow).title
                }
                else -> {
                    val topicRowHolder = holder as TopicRowHolder
                    val topicRow = topicPickerList.displayedRows[position] as TopicPickerList.TopicRow
                    val topics = topicRow.topics
                    // Views are recycled, so every tag gets its text, selection and visibility
                    // reset. For example, a row with three topics shows tags 1 to 3 and hides tag
                    // 4 with GONE.
                    for ((index, topicTagView) in topicRowHolder.topicTagViews.withIndex()) {
                        if (index < topics.size) {
                            val topicInfo = topics[index]
                            shownTopicsSet.add(topicInfo.remoteid)
                            topicTagView.setTag(topicInfo)
                            topicTagView.setTopicText(topicInfo.title ?: "")
                            topicTagView.isSelected = topicInfo.isSelected
                            topicTagView.visibility = View.VISIBLE
                        } else {
                            topicTagView.visibility = View.GONE
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return topicPickerList?.displayedRows?.size ?: 0
        }
    }

    inner class HeaderRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView by bindView<FLTextView>(R.id.board_related_topic_row_header)
    }

    inner class TopicRowHolder(itemView: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        /**
         * Row layouts must contain these four ids, so a row never shows more than four topics.
         */
        val topicTagViews by bindViews<TopicTagView>(
                R.id.topic_1,
                R.id.topic_2,
                R.id.topic_3,
                R.id.topic_4
        )

        init {
            // All four tags share the adapter's single click listener, which finds the tapped
            // topic through the view's tag.
            topicTagViews.forEach {
                it.setOnClickListener(onClickListener)
                it.touchScalingEnabled = true
            }
        }
    }

}
