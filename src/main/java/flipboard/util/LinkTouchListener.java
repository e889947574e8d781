/*
 * Fires the clickable span under a touch on an FLTextView. A down over a link is consumed, an up
 * over a link runs the span's onClick and is consumed, and anything else returns false so the view
 * handles it. Touch coordinates are shifted by total padding and scroll into layout space before
 * the line and character offset are looked up.
 */
package flipboard.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;

import flipboard.gui.FLTextView;

public final class LinkTouchListener implements View.OnTouchListener {
    
    @Override
    public final boolean onTouch(View v, MotionEvent event) {


        CharSequence text = ((FLTextView) v).getText();
        // Spans are read from a spannable wrapping the text, so plain text yields no links.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        FLTextView widget = (FLTextView) v;
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            try {
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
            } catch (Exception ex) {
                CrashReports.reportWithInfo(ex, null);
            }

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // Before the view is laid out the layout is null, and the touch is not consumed.
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // A zero-width range at the offset finds spans covering that character; only the
                // first one found is clicked.
                ClickableSpan[] link = spannable.getSpans(off, off,
                        ClickableSpan.class);
                
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    }
                    
                    return true;
                }
            }

        }
        return false;
    }
}
