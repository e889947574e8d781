/*
 * Lays out one row of the favorites reorder list. The image, title and optional board icon are
 * placed from the start edge, and the drag handle and remove button from the end edge. The title
 * takes whatever width the other children leave.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.LayoutHelperView
import flipboard.gui.bindView
import flipboard.app.R

/**
 * For the section list item on the Favorites Re-order view,
 * showing three main parts for section item row:
 *   * section image view
 *   * remove and reorder icon view
 *   * section title
 */
class FavoritesReorderItemView constructor(context: Context) : LayoutHelperView(context) {
    val itemImageView: ImageView by bindView(R.id.favorites_reorder_item_image)
    val titleTextView: TextView by bindView(R.id.favorites_reorder_item_title_text)
    val titleIconView: View by bindView(R.id.favorites_reorder_item_title_icon)
    val removeButton: View by bindView(R.id.favorites_remove_icon)
    val reorderHandleView: View by bindView(R.id.favorites_reorder_icon)

    init {
        View.inflate(context, R.layout.favorites_reorder_item_view, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))
    }

    /**
     * The four fixed children are measured first and their widths with margins are summed. That
     * sum is passed as used width, so the title gets the rest. For example, at 400px with 180px
     * used by the others, the title has at most 220px minus its own margins.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var width = 0
        measureChildView(itemImageView, widthMeasureSpec, heightMeasureSpec)
        width += getWidthWithMargins(itemImageView)
        measureChildView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        width += getWidthWithMargins(titleIconView)
        measureChildView(removeButton, widthMeasureSpec, heightMeasureSpec)
        width += getWidthWithMargins(removeButton)
        measureChildView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        width += getWidthWithMargins(reorderHandleView)

        // Title text view gets the width left over by the other children
        measureChildWithMargins(titleTextView, widthMeasureSpec, width, heightMeasureSpec, 0)
    }

    /**
     * Start and end are mirrored in right-to-left layouts. The cursor begins at the right edge for
     * the start group and at the left edge for the end group. Each helper returns an offset that
     * is added to the cursor, so the next child follows the previous one.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t

        val fromRight = layoutDirection == View.LAYOUT_DIRECTION_RTL
        var xa = if (fromRight) width else 0

        xa += layoutFromStart(itemImageView, xa, height, fromRight)
        xa += layoutFromStart(titleTextView, xa, height, fromRight)
        xa += layoutFromStart(titleIconView, xa, height, fromRight)

        xa = if (fromRight) 0 else width
        xa += layoutFromEnd(reorderHandleView, xa, height, fromRight)
        xa += layoutFromEnd(removeButton, xa, height, fromRight)
    }
}
