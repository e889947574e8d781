/*
 * Draws a round badge: a brand-red filled disc with a white ring around it, whose thickness comes
 * from the facepile border dimension. Both paints are built once at construction and reused on
 * every draw. The circle is centred in the view and sized to fit its smaller side.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.support.v4.content.ContextCompat
import flipboard.app.R

class NotificationBadgeView : View {

    private val fillPaint: Paint
    private val strokePaint: Paint

    /**
     * Runs after the super call in each secondary constructor, so context and resources can
     * already be read here.
     */
    init {
        val p = Paint()
        p.color = ContextCompat.getColor(context, R.color.brand_red)
        p.style = Paint.Style.FILL
        p.isAntiAlias = true
        fillPaint = p

        val p2 = Paint()
        p2.color = Color.WHITE
        p2.style = Paint.Style.STROKE
        p2.strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        p2.isAntiAlias = true
        strokePaint = p2
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val centerY = height / 2f
        // The stroke straddles the circle's edge, so subtracting its full width keeps the ring
        // inside the view. For example, a 40x30 view with a 2px stroke gives a box of 28 and a
        // radius of 14, so the outer edge of the ring reaches 15, which is half of 30.
        val boxSize = Math.min(width, height) - strokePaint.strokeWidth
        val radius = boxSize / 2f
        canvas.drawCircle(centerX, centerY, radius, fillPaint)
        // The ring is drawn after the fill so it covers the disc's edge.
        canvas.drawCircle(centerX, centerY, radius, strokePaint)

        super.onDraw(canvas)
    }
}
