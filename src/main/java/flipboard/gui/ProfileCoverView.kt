/*
 * Defines a frame view holding two alternative panels from one layout. One is a zero-state panel
 * with an image, title and subtitle. The other is a cover panel filled from a feed item with an
 * image, title and publisher line. setZeroState and setCover each fill only their own panel, and
 * setStates picks which panel is shown.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.FeedItem
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

class ProfileCoverView(context: Context) : FrameLayout(context) {
    private val zeroStateLayout: View by bindView(R.id.zero_state_layout)
    private val zeroStateImage: ImageView by bindView(R.id.zero_state_image)
    private val zeroStateTitleTextView: TextView by bindView(R.id.zero_state_title)
    private val zeroStateSubtitleTextView: TextView by bindView(R.id.zero_state_subtitle)

    private val coverLayout: View by bindView(R.id.profile_cover_layout)
    private val coverImage: ImageView by bindView(R.id.profile_cover_image)
    private val coverTitleTextView: TextView by bindView(R.id.profile_cover_title)
    private val coverPublisherTextView: TextView by bindView(R.id.profile_cover_publisher)

    init {
        // Inflates with this as root, so the layout's views become children of this frame. The
        // bound fields refer to those children.
        LayoutInflater.from(getContext()).inflate(R.layout.profile_cover_view, this)
    }

    fun setZeroState(drawable: Drawable?, title: String?, subtitle: String?) {
        zeroStateImage.setImageDrawable(drawable)
        zeroStateTitleTextView.setTextOrHide(title)
        zeroStateSubtitleTextView.setTextOrHide(subtitle)
    }

    /**
     * item may be null, in which case the image load, title and publisher all receive null.
     */
    fun setCover(item: FeedItem?) {
        ImageLoader.newRequest(context)
                .placeholder(R.color.cover_placeholder_background)
                .load(item?.availableImage)
                .into(coverImage)
        coverTitleTextView.setTextOrHide(item?.title)
        val sourceDomain = item?.authorSectionLink?.title
        // A title containing the CDN host string is dropped to null. The `?: false` makes a
        // missing title count as not containing it.
        val sourceTitle = if (sourceDomain?.contains("cdn.flipboard.com") ?: false) {
            null
        } else {
            sourceDomain
        }
        // A null sourceTitle falls back to SectionCoverUtil.getSourceName. With a null item, the
        // whole argument stays null.
        coverPublisherTextView.setTextOrHide(sourceTitle ?: item?.let { SectionCoverUtil.getSourceName(it) })
    }

    fun setStates(showZeroState: Boolean) {
        // Exactly one panel is visible after each call. GONE also removes the hidden panel from
        // layout.
        if (showZeroState) {
            zeroStateLayout.visibility = View.VISIBLE
            coverLayout.visibility = View.GONE
        } else {
            zeroStateLayout.visibility = View.GONE
            coverLayout.visibility = View.VISIBLE
        }
    }
}
