package flipboard.gui.comments

/**
 * View types of the comment list. VIEW_TYPE_n is the number of the n-th constant (ordinal + 1).
 */
enum class CommentViewType {
    SECTION_HEADER, RESULT_HEADER, QUOTE, THREAD_OVERFLOW, REPLY_BUTTON, COMMENT, COMMENT_OVERFLOW, HIDDEN_COMMENT_OVERFLOW, RELATED_MAGAZINES;

    companion object {
    /** A reply result row shows the overflow that opens more replies; hidden comments their overflow. */
    @JvmField val REPLY = COMMENT_OVERFLOW
    @JvmField val HIDDEN_COMMENTS = HIDDEN_COMMENT_OVERFLOW
    const val VIEW_TYPE_1 = 1;
    const val VIEW_TYPE_2 = 2;
    const val VIEW_TYPE_3 = 3;
    const val VIEW_TYPE_4 = 4;
    const val VIEW_TYPE_5 = 5;
    const val VIEW_TYPE_6 = 6;
    const val VIEW_TYPE_7 = 7;
    const val VIEW_TYPE_8 = 8;
    const val VIEW_TYPE_9 = 9;

    private val viewTypeValues = intArrayOf(
            VIEW_TYPE_1,
            VIEW_TYPE_2,
            VIEW_TYPE_3,
            VIEW_TYPE_4,
            VIEW_TYPE_5,
            VIEW_TYPE_6,
            VIEW_TYPE_7,
            VIEW_TYPE_8,
            VIEW_TYPE_9
    )

    @JvmStatic val viewTypes: IntArray
        get() = viewTypeValues.clone()

}
}
