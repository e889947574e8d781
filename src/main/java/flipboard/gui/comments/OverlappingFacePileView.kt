/*
 * Shows a horizontal row of avatar images, each overlapping the one before it by a fixed pixel
 * amount. setFacePileList stores the items, grows a reusable pool of FLMediaView children up to
 * MAX_FACES, loads each avatar and requests layout. Views are never removed, only hidden.
 * onMeasure then hides any view that does not fit the available width, and onLayout places the
 * visible ones left to right, stepping by the avatar size minus the overlap.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.gui.FLMediaView
import flipboard.gui.LayoutHelperView
import flipboard.gui.bindDimen
import flipboard.gui.section.SectionCoverUtil
import flipboard.app.R
import flipboard.toolbox.LazyProperty

class OverlappingFacePileView : LayoutHelperView {
    /**
     * The size is read from resources only on first use, and the public avatarSize property can
     * replace it.
     */
    private val avatarSizeDelegate = LazyProperty { resources.getDimensionPixelSize(R.dimen.facepile_avatar_size) }
    private val avatarOverlapDelegate = LazyProperty { resources.getDimensionPixelSize(R.dimen.facepile_overlap) }
    private val borderThicknessDelegate = bindDimen(R.dimen.facepile_border_thickness)
    private var facePileItems: List<FacePileItem> = emptyList()

    var avatarSize by avatarSizeDelegate
    private var avatarOverlap by avatarOverlapDelegate
    /**
     * This is the distance between the left edges of neighbouring avatars. For example, a size of
     * 32 and an overlap of 8 give a step of 24.
     */
    private val avatarSpacing get() = avatarSize - avatarOverlap
    private val borderThicknessPx by borderThicknessDelegate

    private val faceViews = mutableListOf<FLMediaView>()
    var facePileBorderColor = Color.WHITE

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val innerWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        // The first avatar takes the full size and each further one adds only avatarSpacing. For
        // example, an inner width of 100 gives (100 - 8) / 24 = 3 avatars, which use 80px, while 4
        // would need 104px.
        var avatarsRoom = (innerWidth - avatarOverlap) / avatarSpacing


        faceViews.forEachIndexed { index, view ->
            // Views beyond the room or the current list are hidden; the rest are shown again.
            view.visibility = if (index < avatarsRoom && index < facePileItems.size.coerceAtMost(MAX_FACES))
                View.VISIBLE else View.GONE
            if (view.visibility != View.GONE) {
                measureChildView(view, widthMeasureSpec, heightMeasureSpec)
            }
        }
        // Caps the count at the views that are shown, so the measured width matches what onLayout
        // places.
        avatarsRoom = faceViews.count { it.visibility != View.GONE }.coerceAtMost(avatarsRoom)
        // The width covers the visible avatars plus horizontal padding. For example, 3 avatars
        // give 2 * 24 + 32 = 80px before padding.
        setMeasuredDimension((avatarsRoom - 1) * avatarSpacing + avatarSize + paddingLeft + paddingRight,
                avatarSize + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = paddingLeft
        val top = paddingTop
        val innerHeight = b - t - paddingBottom

        faceViews.forEachIndexed { _, view ->

            if (view.visibility != View.GONE) {
                // Each visible child starts at the running left edge and is centred vertically.
                LayoutHelperView.layoutChildFromLeft(view, left, top, innerHeight, Gravity.CENTER)
                // Advancing by less than the avatar width makes the next face overlap this one.
                left += avatarSpacing
            }
        }
    }

    fun setFacePileList(list: List<FacePileItem>) {
        this.facePileItems = list
        // Don't create more than MAX FACES views
        val numViews = facePileItems.count().coerceAtMost(MAX_FACES)
        // Allocate MediaViews for this one
        if (numViews > faceViews.size) {
            (0 until (numViews - faceViews.size)).forEach { _ ->
                val faceView = FLMediaView(context)
                // Each new view gets a square size of avatarSize. Views added later draw above
                // earlier ones, so each face covers the right part of the previous one.
                faceView.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
                faceViews.add(faceView)
                addView(faceView)
            }
        }

        // Pooled views left over from a longer earlier list are hidden rather than removed.
        faceViews.forEachIndexed { index, view ->
            if (index < numViews) {
                view.visibility = View.VISIBLE
                val item = facePileItems[index]
                SectionCoverUtil.showAvatarWithSize(context, item.displayName, item.imageUrl, view, avatarSize,
                        borderThicknessPx, facePileBorderColor)
            } else {
                view.visibility = View.GONE
            }
        }
        // This triggers onMeasure again, which may hide more views if the width cannot fit all of
        // them.
        requestLayout()
    }

    class FacePileItem(val displayName: String, val imageUrl: String?)

    companion object {
        /**
         * This caps both how many views are created and how many are shown.
         */
        private var MAX_FACES = 20
    }

}
