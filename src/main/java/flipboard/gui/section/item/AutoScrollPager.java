/*
 * A ViewPager that cycles through section cards on a timer and wraps around without end.
 * setCardSections pads the card list with a copy of the last card in front and a copy of the first
 * card at the end. When scrolling settles, the page-change listener jumps without animation from
 * either copy to the real card it mirrors, and autoScrollTask advances currentPage every five
 * seconds. Touches and window attach or detach stop and restart the timer, and a SpeedScroller set
 * in by reflection makes each slide last three times as long.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import flipboard.gui.CardPagerAdapter;
import flipboard.model.ConfigSection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class AutoScrollPager extends ViewPager {

    /**
     * Index of the page the timer advances from. It starts at 1 because index 0 holds the
     * wrap-around copy of the last card.
     */
    int currentPage = 1;
    /**
     * Adapter count including the two padding copies, so it is the section count plus two. It
     * stays zero until setCardSections runs.
     */
    int cardCount;
    /**
     * Advances one page with animation and then reposts itself, so once started it keeps running
     * on the UI thread until stopAutoScroll removes it.
     */
    Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            currentPage++;
            setCurrentItem(currentPage, true);
            postDelayed(autoScrollTask, 5000);
        }
    };

    public AutoScrollPager(Context context) {
        super(context);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Wrap-around waits until the scroll settles, so the jump never happens mid-slide.
                // Example with sections A, B, C: the cards are C A B C A, cardCount is 5 and last
                // is 3; landing on 0 jumps to 3, and landing on 4 jumps to 1.
                if (state == SCROLL_STATE_IDLE) {
                    int position = getCurrentItem();
                    int last = cardCount - 2;
                    if (position == 0) {
                        setCurrentItem(last, false);
                        currentPage = last;
                    } else if (position > last) {
                        setCurrentItem(1, false);
                        currentPage = 1;
                    } else {
                        // Also resyncs currentPage after a manual swipe, so the next timer tick
                        // continues from the page the user left.
                        currentPage = getCurrentItem();
                    }
                }
            }
        });

        // Reads the static Interpolator held in ViewPager's field b and replaces the instance
        // field e with a SpeedScroller built on it. If either field is absent or inaccessible, the
        // stack trace is printed and the stock scrolling stays.
        try {
            Field field = ViewPager.class.getDeclaredField("e");
            field.setAccessible(true);

            Field interpolator = ViewPager.class.getDeclaredField("b");
            interpolator.setAccessible(true);

            SpeedScroller scroller = new SpeedScroller(getContext(), (Interpolator) interpolator.get(null));
            scroller.speedScale = 3; // scroll duration * 3
            field.set(this, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a non-empty list, because get(0) on an empty list throws IndexOutOfBoundsException.
     * A single section A yields A A A with cardCount 3.
     */
    public final void setCardSections(List<ConfigSection> sections) {
        List<ConfigSection> cards = new ArrayList<>(sections.size() + 2);
        cards.addAll(sections);
        cards.add(sections.get(0));
        cards.add(0, sections.get(sections.size() - 1));
        setAdapter(new CardPagerAdapter(getContext(), cards));
        cardCount = getAdapter().getCount();
    }

    /**
     * Removing any pending task first keeps repeated calls from stacking several timers. Nothing
     * is scheduled while no cards are set.
     */
    public final void startAutoScroll(long delayInMillis) {
        stopAutoScroll();
        if (cardCount > 0) {
            setCurrentItem(currentPage);
            postDelayed(autoScrollTask, delayInMillis);
        }
    }

    public final void stopAutoScroll() {
        removeCallbacks(autoScrollTask);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first automatic move happens two seconds after the view is attached.
        startAutoScroll(2000);
    }

    @Override
    public final void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        stopAutoScroll();
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    /**
     * A finger on the pager pauses the timer, and lifting or cancelling restarts it with a
     * five-second wait. The event still goes to ViewPager, so swiping keeps working.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                stopAutoScroll();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startAutoScroll(5000);
                break;
        }
        return super.onTouchEvent(ev);
    }

    public static final class SpeedScroller extends Scroller {
        double speedScale = 1;

        public SpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * Stretches every requested scroll duration by speedScale, so with speedScale 3 a 250 ms
         * slide takes 750 ms.
         */
        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * speedScale));
        }
    }
}
