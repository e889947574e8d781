package flipboard.gui.comments

object CommentViewType {
    val VIEW_TYPE_1 = 1;
    val VIEW_TYPE_2 = 2;
    val VIEW_TYPE_3 = 3;
    val VIEW_TYPE_4 = 4;
    val VIEW_TYPE_5 = 5;
    val VIEW_TYPE_6 = 6;
    val VIEW_TYPE_7 = 7;
    val VIEW_TYPE_8 = 8;
    val VIEW_TYPE_9 = 9;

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

    val viewTypes: IntArray
        get() = viewTypeValues.clone()

}
