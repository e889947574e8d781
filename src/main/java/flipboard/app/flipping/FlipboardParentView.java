/*
 * Keeps its own list of Page objects and feeds them to FlipView through an adapter whose positions
 * are list indices, so addPage makes a page available at once. When the flipper commits a page,
 * the page-change listener copies the index into currentViewIndex and reports it to
 * Usage.listener. A TextView built from the PullRefreshConfig is the over-flip view before the
 * first page, and its text follows how far it is pulled. Drags pass through the dragTo and release
 * overrides here, and autoScroll drives that same drag path from an animation.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.flip.FlipAdapter;
import flipboard.flip.FlipView;

/**
 * A flipper over a list of page views added with {@link #addPage}. It keeps the index of the page
 * shown in {@link #currentViewIndex}, reports each page it rests on ({@link #reportUsage}), and
 * with {@link #canPullLeft} lets the user pull before the first page, which shows the pull texts
 * of its {@link PullRefreshConfig}.
 */
public class FlipboardParentView extends FlipView {

    /** Appearance of the pull area before the first page and after the last. */
    public static class PullRefreshConfig {
        /**
         * Paints both the flipper and the pull view shown before the first page.
         */
        public int backgroundColor;
        public String flipUpToLoadMoreText;
        public String releaseToLoadMoreText;
        public Drawable backgroundPattern;
        public Drawable pullRefreshIcon;
        public String flipDownToRefreshText;
        public String releaseToRefreshText;
        public int itemSpace;
        /**
         * Null leaves the pull view with the TextView's default typeface.
         */
        public Typeface typeface;
        public boolean showRefreshHint;
        public boolean portraitLocked;
    }

    /** A task that can be called off; once cancelled it does not run. */
    public abstract static class CancellableTask implements Runnable {
        /**
         * Volatile so a cancel made on one thread is seen by a run on another.
         */
        volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** A page of the flipper. */
    public static final class Page {
        public final View view;
        /** The page is a cover page (shown first, before the content). */
        public boolean isCover;

        Page(View view) {
            this.view = view;
        }
    }

    /** Over-flip share past which releasing a pull counts. */
    static final float PULL_THRESHOLD = 0.5f;

    public final PullRefreshConfig pullRefreshConfig;
    /**
     * List order is page order: the adapter maps a position straight to pages.get(position).
     */
    protected final List<Page> pages = new ArrayList<>();
    /** Index of the page shown. */
    protected int currentViewIndex;
    /**
     * Last size reported by onSizeChanged, with viewHeight; both are 0 until the view is first
     * laid out.
     */
    protected int viewWidth;
    protected int viewHeight;
    /** Where the first drag started, relative to the centre of the flipper. */
    protected float dragOffset;
    /** Correction from the touch point to {@link #dragOffset}, taken off the first drag. */
    protected float dragOffsetDelta;
    /** Whether the user may pull before the first page. */
    protected boolean canPullLeft = true;

    public FlipboardParentView(Context context, PullRefreshConfig config) {
        super(context);
        this.pullRefreshConfig = config;
        setBackgroundColor(config.backgroundColor);
        setAdapter(new FlipAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Page page = pages.get(position);
                // A page view still attached to this container is not added again; addView on a
                // view that already has a parent throws.
                if (page.view.getParent() == null) {
                    container.addView(page.view);
                }
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, Object object) {
                // Only the view leaves the container; the Page stays in the list, so a later
                // instantiateItem at the same position adds the view back.
                container.removeView(((Page) object).view);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return ((Page) object).view == view;
            }

            @Override
            public int getItemPosition(Object object) {
                // Page does not override equals, so indexOf matches the same Page object; a Page
                // no longer in the list gets POSITION_NONE and the flipper destroys it.
                int index = pages.indexOf(object);
                return index < 0 ? POSITION_NONE : index;
            }
        });
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageChanged(int position, boolean settling) {
                // Runs after FlipView.commit has set the current item, so position already equals
                // getCurrentItem and only currentViewIndex is updated, with no further flip.
                setCurrentViewIndex(position);
                reportUsage();
            }
        });
        // Added as the over-flip start view, so it slides in only when the user pulls before the
        // first page.
        final TextView pullView = new TextView(context);
        pullView.setGravity(Gravity.CENTER);
        pullView.setBackgroundColor(config.backgroundColor);
        if (config.typeface != null) {
            pullView.setTypeface(config.typeface);
        }
        pullView.setText(config.flipDownToRefreshText);
        setOverFlipStartView(pullView, new OverFlipListener() {
            @Override
            public void onOverFlip(float percentage) {
                // Example: pulling 30% of the page size before the first page gives an over-flip
                // of 0.6, past PULL_THRESHOLD, so the release text shows; at 20% it is 0.4 and the
                // pull text stays.
                pullView.setText(percentage > PULL_THRESHOLD ? pullRefreshConfig.releaseToRefreshText : pullRefreshConfig.flipDownToRefreshText);
            }

            @Override
            public void onOverFlipReleased(float percentage) {
                // After any release the text goes back to the pull text for the next pull.
                pullView.setText(pullRefreshConfig.flipDownToRefreshText);
            }
        });
    }

    /** Appends a page. */
    public Page addPage(View view) {
        Page page = new Page(view);
        pages.add(page);
        // FlipView re-reads positions through getItemPosition and instantiates the new page if it
        // lies within the offscreen limit of the shown page; e.g. the second page added while on
        // page 0 is made at once.
        getAdapter().notifyDataSetChanged();
        return page;
    }

    public int getCurrentViewIndex() {
        return currentViewIndex;
    }

    /** Shows the page at once; also called for every page the flipper comes to rest on. */
    public void setCurrentViewIndex(int viewIndex) {
        // setCurrentItem clamps to the page range and commits without animation; when the page
        // does change, the page-change listener calls back here, where the index then matches, so
        // there is no loop.
        if (viewIndex != getCurrentItem()) {
            setCurrentItem(viewIndex);
        }
        // Read back rather than copied from viewIndex, so the stored index is the clamped one:
        // with 3 pages, setCurrentViewIndex(7) stores 2; with no pages it stores 0.
        currentViewIndex = getCurrentItem();
    }

    /** Tells the {@link Usage#listener} which page is shown. */
    protected void reportUsage() {
        // With no listener set, page shows go unreported.
        if (Usage.listener != null) {
            Usage.listener.onPageShown(this, currentViewIndex);
        }
    }

    /** Called on every touch the flipper gets. */
    public void onInteraction() {
    }

    /**
     * Turns the next page by itself: it moves percent of the way over the duration, and a turn
     * past half-way then completes. Cancelling the task stops it and lets the page fall back.
     */
    public CancellableTask autoScroll(final int percent, int durationMs) {
        // No next page: e.g. 3 pages at index 2 gives 3 <= 3. The caller still gets a task,
        // already cancelled, so cancelling it again does nothing.
        if (getAdapter().getCount() <= getCurrentItem() + 1) {
            CancellableTask none = new CancellableTask() {
                @Override
                public void run() {
                }
            };
            none.cancel();
            return none;
        }
        final CancellableTask task = new CancellableTask() {
            @Override
            public void run() {
                // Runs when the animation ends: release(0) decides by progress alone, so percent
                // above 50 completes the turn and 50 or less lets it fall back.
                if (!isCancelled()) {
                    release(0);
                }
            }

            @Override
            public void cancel() {
                // Only the first cancel acts, and only while the flipper is still DRAGGING, so a
                // turn already released is left alone.
                boolean running = !isCancelled();
                super.cancel();
                if (running && getFlipState() == FlipState.DRAGGING) {
                    release(0);
                }
            }
        };
        // Puts the flipper into DRAGGING as a finger would, so dragTo moves pages and release ends
        // the turn.
        startDrag();
        // Captured once at start; a size change during the animation does not alter the distance.
        final float size = isVertical() ? getHeight() : getWidth();
        final android.animation.ValueAnimator animation = android.animation.ValueAnimator.ofFloat(0f, percent / 100f);
        animation.setDuration(durationMs);
        animation.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(android.animation.ValueAnimator a) {
                if (task.isCancelled()) {
                    // Stopping the animator still fires onAnimationEnd, whose run then sees the
                    // task cancelled and does nothing more.
                    a.cancel();
                    return;
                }
                // Negative distance turns towards the next page: percent 60 on a 1000 px flipper
                // drags to -600 at the end, progress 0.6 when dragOffsetDelta is 0.
                dragTo(-(Float) a.getAnimatedValue() * size);
            }
        });
        animation.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                task.run();
            }
        });
        animation.start();
        return task;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only touch-down reaches onInteraction; every event still goes on to FlipView's own
        // intercept logic.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onInteraction();
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void dragTo(float distance) {
        // Dragging towards the previous page gives a positive distance; without canPullLeft it is
        // held at 0 on the first page, so no over-flip before it starts.
        float corrected = distance - dragOffsetDelta;
        if (!canPullLeft && getCurrentItem() == 0 && corrected > 0) {
            corrected = 0;
        }
        super.dragTo(corrected);
    }

    @Override
    protected void release(float velocity) {
        // Cleared before the turn settles so the next drag starts without a correction.
        dragOffsetDelta = 0;
        super.release(velocity);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    /** True when the view is shown and some of it is on screen. */
    public static boolean isViewVisible(View view) {
        // getGlobalVisibleRect is false when the view is wholly clipped or off screen, even if
        // isShown is true.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }
}
