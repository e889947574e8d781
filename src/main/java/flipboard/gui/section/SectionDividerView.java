/*
 * Draws thin light-gray divider lines between the child views of a section page, using the page
 * template's area fractions to decide where lines go. setPageData stores the template, items and
 * child views and asks for a redraw. onDraw then matches each child view by index to the template
 * area with the same index. It draws a vertical line on the right of any area that stops short of
 * the right edge, and a horizontal line under any area that stops short of the bottom. setPageData
 * must run before the first draw, because onDraw reads subViews and pageTemplate directly.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.section.item.SectionItem;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;

import java.util.List;

public final class SectionDividerView extends View {
    private List<SectionItem> subViews;
    private SectionPageTemplate pageTemplate;
    private List<FeedItem> items;
    private Paint linePaint;
    private boolean skipMediaItems;
    private boolean vertical;

    public SectionDividerView(Context context) {
        super(context);

        this.linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(getContext(), R.color.lightgray));
        linePaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a hairline that is one pixel wide at any scale.
        linePaint.setStrokeWidth(0);
    }

    protected final void setSubViewsOrientation(boolean isVertical) {
        this.vertical = isVertical;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int spaceSize = getResources().getDimensionPixelSize(R.dimen.item_space);
        for (int i = 0; i < this.subViews.size(); i++) {
            SectionPageTemplate.Area area = this.pageTemplate.getAreas(this.vertical).get(i);
            View view = subViews.get(i).getView();

            // The check reads the first item for every area, so on phones with more than one item
            // it skips all dividers when skipMediaItems is set or that first item is an image or
            // video.
            if (this.items != null && this.items.size() > 1) {
                FeedItem item = items.get(0);
                if (FlipboardManager.getInstance().isPhone() && (this.skipMediaItems || item.isImage() || item.isVideo())) continue;
            }

            float areaTop = area.getY(this.vertical);
            float areaLeft = area.getX(this.vertical);
            // Area coordinates are fractions of the page, so they are rounded before comparing
            // with 1. For example, 0.333 + 0.667 must count as reaching the edge.
            float areaRight = roundToThousandths(area.getX(this.vertical) + area.getWidth(this.vertical));
            int viewLeft = view.getLeft();
            int viewRight = view.getRight();
            int viewTop = view.getTop();
            float areaBottom = roundToThousandths(area.getY(this.vertical) + area.getHeight(this.vertical));
            int viewBottom = view.getBottom();

            if (areaRight < 1.0f) {
                canvas.drawLine(viewRight, viewTop, viewRight, viewBottom, this.linePaint);
            }

            if (areaBottom < 1.0f) {
                // A line under an area at the left edge (areaLeft 0) is inset by spaceSize on the
                // left, and a line under an area reaching the right edge is inset on the right.
                canvas.drawLine((areaLeft > 0.0f ? 0 : spaceSize) + viewLeft, viewBottom, viewRight - (areaRight < 1.0f ? 0 : spaceSize), viewBottom, this.linePaint);
            }
        }
    }

    /**
     * Scales by 1000, rounds to the nearest integer and scales back. For example, 0.99951 becomes
     * 999.51, rounds to 1000 and returns 1.0.
     */
    private static float roundToThousandths(float f) {
        int pow = (int) Math.pow(10.0d, 3);
        return ((float) Math.round(pow * f)) / pow;
    }

    public final void setPageData(SectionPageTemplate pageTemplate, List<FeedItem> items, List<SectionItem> subViews, boolean skipMediaItems) {
        this.pageTemplate = pageTemplate;
        this.items = items;
        this.subViews = subViews;
        this.skipMediaItems = skipMediaItems;
        invalidate();
    }
}
