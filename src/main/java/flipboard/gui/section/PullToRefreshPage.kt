/*
 * Shows a hint while a page is pulled down. An arrow and a line of text switch between two string
 * resources, depending on whether letting go will refresh. Setting willRefresh rotates the arrow
 * and swaps the text. Both views are found by id through ViewBindings.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.ViewBindings

/**
 * A view which shows text giving direction when the user's pulling down a page.
 */
class PullToRefreshPage : RelativeLayout {

    private val arrowView: View by ViewBindings.bindView(this, R.id.pull_to_refresh_arrow)

    /**
     * These ids are read only when willRefresh changes, so assigning a new id does not update text
     * already on screen.
     */
    var stateOverFlipTextId: Int = R.string.release_to_refresh
    var stateNotOverFlipTextId: Int = R.string.flip_down_to_refresh

    var willRefresh: Boolean = false
        set(value) {
            // rotationBy is relative, so skipping an unchanged value keeps repeated assignments
            // from turning the arrow another 180 degrees.
            if (value == field) {
                return
            }

            field = value
            if (willRefresh) {
                arrowView.animate().rotationBy(180f).setDuration(300L).start()
                textView.setText(stateOverFlipTextId)
            } else {
                arrowView.animate().rotationBy(-180f).setDuration(300L).start()
                textView.setText(stateNotOverFlipTextId)
            }
        }

    val textView: FLTextView by ViewBindings.bindView(this, R.id.pull_to_refresh_text)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
}
