package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled triangle pointing to the start edge, spanning the view's height: the tail of a speech
 * bubble next to an avatar.
 */
public class TriangleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TriangleView(Context context) {
        super(context);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int base = rtl ? 0 : width;
        int tip = rtl ? width : 0;
        path.reset();
        path.moveTo(base, 0);
        path.lineTo(tip, height / 2f);
        path.lineTo(base, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}
