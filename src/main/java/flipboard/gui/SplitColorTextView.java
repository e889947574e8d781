package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A text view that draws a horizontal range of its text in a different color.
 */
public final class SplitColorTextView extends FLTextView {

    public int fillColor;
    public int highlightColor;
    // left edge of the fill-colored range
    public int splitStart;
    // right edge of the fill-colored range
    public int splitEnd;

    public SplitColorTextView(Context context) {
        super(context);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // split only if the range neither covers the whole width nor is empty
        if ((splitStart > 0 || splitEnd < getWidth())
                && splitStart != splitEnd) {
            // clip before drawing
            canvas.save();
            // Three clipped passes each draw the whole text in one color. Width 300 with a split
            // of 100..200 draws 0-100 in highlight, 100-200 in fill and 200-300 in highlight.
            setTextColor(highlightColor);
            canvas.clipRect(0, 0, splitStart, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(fillColor);
            canvas.clipRect(splitStart, 0, splitEnd, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(highlightColor);
            canvas.clipRect(splitEnd, 0, getWidth(), getHeight());
            super.onDraw(canvas);
            canvas.restore();
        } else {
            // An unsplit view is all fill when the range spans the whole width, and all highlight
            // when the range is empty.
            if (splitStart == 0 && splitEnd == getWidth()) {
                setTextColor(fillColor);
            } else {
                setTextColor(highlightColor);
            }
            super.onDraw(canvas);
        }
    }
}
