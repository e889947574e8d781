/*
 * setViewPager builds one tab per adapter page inside the TabStrip, wires each tab's tap to the
 * pager, and adds a page listener that moves the selection bar and scrolls the row to keep the
 * current tab centred. The TabStrip holds the selected index and scroll offset; onDraw reads them
 * to draw the bar between the selected tab and the next. Colours come from
 * setSelectedIndicatorColors and default to black.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager: tapping a tab shows its page and a bar under the tabs follows
 * the pager while it scrolls. Tabs show icons ({@link #TYPE_ICONS}, the adapter an
 * {@link IconPagerAdapter}) or page titles ({@link #TYPE_TITLES}).
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public static final int TYPE_ICONS = 0;
    public static final int TYPE_TITLES = 1;

    final TabStrip strip;
    ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the tabs would be narrower, so the weighted
        // tabs share the whole row.
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Colours of the selection bar; tab i uses colors[i % colors.length]. */
    public void setSelectedIndicatorColors(int... colors) {
        // The array must hold at least one colour, since onDraw takes the index modulo its length.
        strip.colors = colors;
        strip.invalidate();
    }

    public void setViewPager(int type, ViewPager pager, PagerAdapter adapter) {
        viewPager = pager;
        strip.removeAllViews();
        // 12 dp in pixels, e.g. 24 px at density 2.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            if (type == TYPE_ICONS) {
                ImageView icon = new ImageView(getContext());
                // TYPE_ICONS needs an IconPagerAdapter; any other adapter fails this cast.
                int iconRes = ((IconPagerAdapter) adapter).getPageIconResId(i);
                // A resource id of 0 leaves the tab without a picture.
                if (iconRes != 0) {
                    icon.setImageResource(iconRes);
                }
                tab = icon;
            } else {
                TextView title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                title.setText(adapter.getPageTitle(i));
                tab = title;
            }
            tab.setPadding(padding, padding, padding, padding);
            // Copied to a final local so each listener keeps its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1: all tabs share the strip width equally.
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Marks the pager's current page before any scroll event arrives.
        strip.select(pager.getCurrentItem(), 0f);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page scrolled from and positionOffset runs from 0 to 1 toward
                // the next page, so the bar slides with the finger.
                strip.select(position, positionOffset);
                View tab = strip.getChildAt(position);
                if (tab != null) {
                    // Scrolls so the point as far along this tab as the pager has moved sits at
                    // the centre of the row. Example: tab left 300, width 200, offset 0.5, row
                    // width 600 gives 300 + 100 - 200 = 200.
                    smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Resets the offset to 0 so the bar rests fully under the chosen tab.
                strip.select(position, 0f);
            }
        });
    }

    /** The tabs and the selection bar drawn under the selected one. */
    static final class TabStrip extends LinearLayout {
        final Paint paint = new Paint();
        final int barHeight;
        /**
         * Black until setSelectedIndicatorColors is called.
         */
        int[] colors = {0xff000000};
        int selected;
        float offset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout normally skips onDraw; this turns it on so the bar is drawn.
            setWillNotDraw(false);
            barHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void select(int position, float offset) {
            this.selected = position;
            this.offset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                // The selected state lets tab drawables and text colours follow the selection.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selected);
            // No tab at that index, e.g. before any tabs exist: nothing is drawn.
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(selected + 1);
            if (offset > 0f && next != null) {
                // Moves both edges toward the next tab's. Example: tab 0..100, next 100..250,
                // offset 0.4 gives 40..160.
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            // The colour follows the selected tab, cycling through the array.
            paint.setColor(colors[selected % colors.length]);
            // The bar runs along the bottom edge of the strip, barHeight pixels tall.
            canvas.drawRect(left, getHeight() - barHeight, right, getHeight(), paint);
        }
    }
}
