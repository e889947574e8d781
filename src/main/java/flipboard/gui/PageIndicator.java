/*
 * Draws page dots whose size and gap come from fixed dp values scaled by the display density. The
 * owner of the carousel pushes state in with setIndicatorCount and setPosition. onMeasure sizes
 * the row from the count, and onDraw places every dot through dotCenterX, centred in the view
 * width. Touches go back through the same dotCenterX to a page index, which is sent to the
 * carousel's view pager.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of dots, one per page of a carousel, with a highlighted dot that follows the scroll
 * position. Style "light" draws white dots (for dark pages), any other style dark grey ones.
 * Tapping a dot scrolls the carousel to that page.
 */
public class PageIndicator extends View {

    private static final float DOT_DP = 6;
    private static final float GAP_DP = 6;

    private final CarouselView carousel;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dot;
    private final float gap;
    private final int color;
    private int count;
    private int page;
    private float offset;

    public PageIndicator(Context context, String style, CarouselView carousel) {
        super(context);
        this.carousel = carousel;
        float density = getResources().getDisplayMetrics().density;
        dot = DOT_DP * density;
        gap = GAP_DP * density;
        color = "light".equals(style) ? Color.WHITE : Color.DKGRAY;
    }

    public void setIndicatorCount(int count) {
        // Only a changed count triggers a new layout, since the measured width depends on it.
        if (this.count != count) {
            this.count = count;
            requestLayout();
            invalidate();
        }
    }

    /** The page shown and how far (0..1) the scroll has gone toward the next page. */
    public void setPosition(int page, float offset) {
        this.page = page;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 2 with 4 pages: 4 × 12 + 3 × 12 = 84 px plus horizontal padding;
        // resolveSize then fits this to the parent's spec.
        int width = (int) Math.ceil(count * dot + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(dot) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float dotCenterX(float index) {
        float rowWidth = count * dot + Math.max(0, count - 1) * gap;
        // Centres the row in the laid-out width; a fractional index gives a position between two
        // dots.
        float left = (getWidth() - rowWidth) / 2f;
        return left + index * (dot + gap) + dot / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With one page or none nothing is drawn, and touches are not consumed.
        if (count <= 1) {
            return;
        }
        float cy = getPaddingTop() + dot / 2f;
        paint.setColor(color);
        paint.setAlpha(0x66);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(dotCenterX(i), cy, dot / 2f, paint);
        }
        paint.setAlpha(0xff);
        // The highlight moves continuously: page 2 with offset 0.5 sits halfway between dots 2 and
        // 3, and the clamp keeps it from passing the last dot.
        canvas.drawCircle(dotCenterX(Math.min(page + offset, count - 1)), cy, dot / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count <= 1) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Rounds the distance from the first dot's centre in dot-plus-gap steps: with 12 px
            // dots and gaps, a tap 30 px right of dot 0 gives 30 / 24 = 1.25, so page 1. Taps past
            // either end give an index outside 0..count-1 and are ignored.
            int index = Math.round((event.getX() - dotCenterX(0)) / (dot + gap));
            if (index >= 0 && index < count) {
                carousel.viewPager.setCurrentItem(index, true);
            }
        }
        // Returning true for every event keeps the gesture in this view, so ACTION_UP arrives
        // here.
        return true;
    }
}
