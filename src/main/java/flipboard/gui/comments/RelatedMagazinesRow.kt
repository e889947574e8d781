/*
 * Row of type RELATED_MAGAZINES carrying the list of magazines to show.
 */
package flipboard.gui.comments

import flipboard.model.Magazine

internal class RelatedMagazinesRow(val relatedMagazines: List<Magazine>) : CommentListItem(CommentViewType.RELATED_MAGAZINES)
