/*
 * Base of the comment list rows; each row carries a view type, and the numeric constructor counts
 * from 1.
 */
package flipboard.gui.comments

sealed class CommentListItem(val viewType: CommentViewType) {
    constructor(viewTypeNumber: Int) : this(CommentViewType.values()[viewTypeNumber - 1])
}
