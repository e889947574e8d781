/*
 * Binds the show-more row under a comment: it shows how many comments remain, hides the progress
 * bar and, on tap, passes the holder itself to the Listener. Passing the holder lets the listener
 * read comment and reach progressBar.
 */
package flipboard.gui.comments.cards

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.gui.ViewBindings
import flipboard.model.CommentaryResult
import flipboard.app.R

class ShowMoreViewHolder : RecyclerView.ViewHolder {
    interface Listener {
        fun onShowMoreClick(holder: ShowMoreViewHolder)
    }

    private var listener: Listener? = null

    val progressBar: ProgressBar by ViewBindings.bindView(this, R.id.global_commentary_show_more_progress_bar)
    val remainderDisplay: TextView by ViewBindings.bindView(this, R.id.global_commentary_comment_overflow_count)
    /**
     * Set by bind and null until the first bind.
     */
    var comment: CommentaryResult.Item? = null

    constructor(listener: Listener?, itemView: View) : super(itemView) {
        this.listener = listener
    }

    /** Shows how many more comments [item] has on the server; a click fetches them. */
    fun bind(item: CommentaryResult.Item, overflowCount: Int) {
        comment = item
        remainderDisplay.text = overflowCount.toString()
        // Reset on every bind, so a progress bar left visible on a recycled holder is hidden
        // again.
        progressBar.visibility = View.GONE
        itemView.setOnClickListener(ShowMoreClickListener(this))
    }

    class ShowMoreClickListener(private val holder: ShowMoreViewHolder) : View.OnClickListener {
        override fun onClick(v: View?) {
            holder.listener?.onShowMoreClick(holder)
        }
    }
}
