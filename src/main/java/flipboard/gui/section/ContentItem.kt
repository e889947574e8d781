/*
 * Row data for a tappable content entry, rendered by ItemViewHolder because it passes ITEM_TYPE.
 */
package flipboard.gui.section

import flipboard.model.Image

/**
 * A source of "twitter" shows a tweet badge, and an iconResId of 0 hides the action icon.
 */
class ContentItem(val title: String?,
                  val subtitle: String?,
                  val source: String? = null,
                  val image: Image?,
                  val imageResId: Int,
                  val circleCrop: Boolean,
                  val openItem: () -> Unit,
                  val iconResId: Int = 0,
                  val iconTintResId: Int = 0,
                  val extraAction: (() -> Unit)? = null) : ListItem(SectionAdapter.ITEM_TYPE)
