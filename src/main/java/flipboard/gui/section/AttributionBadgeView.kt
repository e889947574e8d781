/*
 * Badge image view that draws a filled circle with a white outline behind its icon. setAttribution
 * picks the icon and the fill color together from a BadgeType. onDraw paints the fill, then the
 * outline, then lets the superclass draw the icon on top. Until setAttribution runs, the fill uses
 * the Paint's default color.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import flipboard.app.R

class AttributionBadgeView : AppCompatImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    enum class BadgeType(val iconResId: Int, val colorResId: Int) {
        ADD(R.drawable.ic_badge_add, R.color.brand_red),
        COMMENT(R.drawable.ic_comment_badge, R.color.brand_red),
        LIKE(R.drawable.ic_badge_like, R.color.brand_red),
        TWEET(R.drawable.ic_badge_twitter, R.color.twitter_blue)
    }

    private val fillPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val strokePaint: Paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // The dimension is read as whole pixels and then turned into a float width.
        strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        isAntiAlias = true
    }

    fun setAttribution(type: BadgeType) {
        setImageResource(type.iconResId)
        // The color resource is turned into an ARGB int here and used by the next draw.
        fillPaint.color = ContextCompat.getColor(context, type.colorResId)
    }

    override fun onDraw(canvas: Canvas) {
        val x = width / 2f
        val y = height / 2f
        // The stroke is centred on the circle's edge, so half its width is taken off the radius.
        // For width 40, height 30 and stroke 4, the radius is (30 - 4) / 2 = 13, and the outer
        // edge reaches 15, which is exactly half the shorter side.
        val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2f
        canvas.drawCircle(x, y, radius, fillPaint)
        canvas.drawCircle(x, y, radius, strokePaint)
        // Called last so the icon is drawn over both circles.
        super.onDraw(canvas)
    }

}
