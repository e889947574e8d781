/*
 * Holds the views of a loading-failed row: a title, a subtitle and an action button wired to the
 * caller's click handler. It also exposes offline and error title and subtitle strings, read from
 * resources through itemView.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.bindString

class LoadingFailedViewHolder(val itemView: View, onActionClick: (View) -> Unit) {
    val offlineTitle: String by itemView.bindString(R.string.fl_account_login_failed_offline_message)
    val offlineSubtitle: String by itemView.bindString(R.string.audio_error_message_check_internet_connection)
    val errorTitle: String by itemView.bindString(R.string.compose_upload_failed_title)
    val errorSubtitle: String by itemView.bindString(R.string.please_try_again_later)

    val titleView = itemView.findViewById<TextView>(R.id.loading_failed_title)
    val subtitleView = itemView.findViewById<TextView>(R.id.loading_failed_subtitle)
    private val actionButton = itemView.findViewById<View>(R.id.loading_failed_action_button)

    init {
        actionButton.setOnClickListener(onActionClick)
    }

    fun hide() {
        // GONE, not INVISIBLE, so the row takes no space in its parent's layout.
        this.itemView.visibility = View.GONE
    }
}
