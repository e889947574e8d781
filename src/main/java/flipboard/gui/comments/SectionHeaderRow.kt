/*
 * Section header row holding a feed item and a section that may be null.
 */
package flipboard.gui.comments

import flipboard.model.FeedItem
import flipboard.service.Section

internal class SectionHeaderRow(val section: Section?, val feedItem: FeedItem) : CommentListItem(CommentViewType.SECTION_HEADER)
