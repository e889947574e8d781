/*
 * Draws a speech-bubble-style top edge: a thick horizontal line split by a gap, with a thin open
 * triangular tail hanging from that gap. One Paint serves both passes of onDraw, which changes its
 * stroke width between them. The inverted setter only swaps that paint's colour and asks for a
 * redraw.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import flipboard.app.R

/**
 * A comment box decoration: a top line broken by a triangular tail that hangs below it.
 */
class CommentBoxDecorationView : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val strokeWidthVertical = 5f
    private val strokeWidthDiagonal = 2f

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /**
     * Changing inverted only recolours the shared paint and calls invalidate so onDraw repaints
     * with it; geometry is unaffected.
     */
    var inverted = false
        set(value) {
            field = value
            paint.color = if (value) {
                ContextCompat.getColor(context, R.color.white)
            } else {
                ContextCompat.getColor(context, R.color.text_black)
            }
            invalidate()
        }

    init {
        paint.color = ContextCompat.getColor(context, R.color.text_black)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        // The tail starts at one eighth of the full width, ignoring padding, and spans
        // horizontally as far as the view is tall, so with no vertical padding the diagonal runs
        // at 45 degrees; e.g. width 80, height 16 gives stems at 10 and 26.
        val diagonalLeftStem = (width * 0.125).toFloat()
        val diagonalRightStem = diagonalLeftStem + height

        // The top line is drawn thicker and leaves a gap where the tail meets it.
        paint.strokeWidth = strokeWidthVertical
        canvas.drawLine(left, top, diagonalLeftStem, top, paint)
        canvas.drawLine(diagonalRightStem, top, right, top, paint)

        paint.strokeWidth = strokeWidthDiagonal
        // The Path is a reused field, so it must be reset each draw or earlier segments would pile
        // up and be stroked again.
        path.reset()
        // The tail is left open: a vertical stem from the top line down, then a diagonal back up
        // to the far end of the gap, with no segment along the top.
        path.moveTo(diagonalLeftStem, top)
        path.lineTo(diagonalLeftStem, bottom)
        path.moveTo(diagonalLeftStem, bottom)
        path.lineTo(diagonalRightStem, top)
        canvas.drawPath(path, paint)
    }
}
