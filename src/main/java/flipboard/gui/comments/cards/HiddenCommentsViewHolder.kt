/*
 * Binds one hidden-comments row: it shows how many comments the row hides next to a fixed message
 * and, on tap, hands that row to the optional Listener. The message is set once at construction
 * and only the count changes per bind. The click listener holds both the holder and the row, so
 * the callback reaches the listener the holder was built with.
 */
package flipboard.gui.comments.cards

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.gui.ViewBindings
import flipboard.gui.comments.HiddenCommentsRow
import flipboard.app.R

class HiddenCommentsViewHolder : RecyclerView.ViewHolder {
    interface Listener {

        fun onHiddenCommentsClick(row: HiddenCommentsRow)
    }

    val overflowCountTextView: TextView by ViewBindings.bindView(this, R.id.global_commentary_comment_overflow_count)
    val displayMessageTextView: TextView by ViewBindings.bindView(this, R.id.global_commentary_remainder_display_message)

    /**
     * May be null, in which case a tap on the row does nothing.
     */
    private val listener: Listener?

    constructor(listener: Listener?, itemView: View): super(itemView) {
        this.listener = listener
        // Same text for every row, so it is set here and not in bind.
        displayMessageTextView.text = itemView.context.resources.getString(R.string.show_hidden_comments)
    }

    /** Shows how many comments the row hides; a click reveals them. */
    fun bind(row: HiddenCommentsRow) {
        overflowCountTextView.text = row.hiddenComments.size.toString()
        // Each bind replaces the previous click listener, so a recycled holder reports only the
        // row it was last bound to.
        itemView.setOnClickListener(HiddenCommentsClickListener(this, row))
    }

    class HiddenCommentsClickListener (private val holder: HiddenCommentsViewHolder,
                                                   private val row: HiddenCommentsRow) : View.OnClickListener {
        override fun onClick(v: View?) {
            holder.listener?.onHiddenCommentsClick(row)
        }
    }

    companion object {
        /**
         * Holds a layout resource id and is reachable without a holder instance.
         */
        val overflowMessageResId: Int = R.layout.commentary_viewholder_comment_overflow
    }
}
