package flipboard.gui.comments

/**
 * Base for comment list rows. viewType picks the adapter view type.
 */
internal sealed class CommentListItem(val viewType: Int)
