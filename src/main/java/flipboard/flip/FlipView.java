/*
 * Page turns are driven by four fields: currentItem, flipTarget, progress and overFlip. A drag
 * becomes a distance in dragTo, which picks a neighbouring target or an over-flip; release then
 * animates progress to 1 and commits the target, animates it back to 0, or springs the over-flip
 * back. layoutPages turns those fields into visibility and translations on every change, and
 * populate keeps adapter objects in items for the pages near currentItem plus flipTarget. At most
 * one ValueAnimator runs, and every page change ends in commit, which fires the page listeners and
 * returns to IDLE.
 */
package flipboard.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import flipboard.app.flipping.FlipController;
import flipboard.app.flipping.FlipTransitions;

/**
 * The page-turn widget: shows one page of a {@link FlipAdapter} at a time and turns to the next or
 * previous page when dragged along its orientation (up/left for the next page), by the D-pad
 * through {@link FlipController}, or by {@link #flipTo}. While a page turns, the page leaving
 * slides off over the page coming in. Dragging past the first or the last page "over-flips": the
 * over-flip view of that end slides in and its listener hears how far, and when released.
 * Pages within the offscreen page limit of the current one are kept instantiated.
 */
public class FlipView extends FrameLayout implements PageFlipper, FlipController {

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    public enum FlipState {
        /** At rest on a page. */
        IDLE,
        /** A page follows the finger. */
        DRAGGING,
        /** A page turns on by itself, to a new page or back. */
        SETTLING
    }

    public interface OnFlipStateChangeListener {
        void onFlipStateChanged(FlipState state);
    }

    public interface OnPageChangeListener {
        /** The flipper now shows this page; settling is true when it got there by a flip animation. */
        void onPageChanged(int position, boolean settling);
    }

    public interface OnCurrentViewChangeListener {
        void onCurrentViewChanged(View current, View previous);
    }

    public interface OnPageScrollListener {
        /**
         * While a page turns between position and position + 1: offset is how far (0 to 1) the
         * flip is towards position + 1, column 0 while under half-way and 1 after.
         */
        void onPageScrolled(float offset, int column, int position);
    }

    public interface OverFlipListener {
        /** How far (0 to 1) the over-flip view has been pulled in. */
        void onOverFlip(float percentage);

        void onOverFlipReleased(float percentage);
    }

    /**
     * A full turn lasts this long; animateProgress scales it by the distance left, so settling
     * from progress 0.6 to 1 takes 100 ms.
     */
    static final int FLIP_DURATION = 250;
    /** Share of the page an over-flip may move. */
    static final float OVER_FLIP_EXTENT = 0.5f;

    FlipAdapter adapter;
    Orientation orientation = Orientation.VERTICAL;
    int currentItem;
    /**
     * Pages within this distance of currentItem stay instantiated; the default 1 keeps up to three
     * pages.
     */
    int offscreenPageLimit = 1;
    /**
     * Adapter objects keyed by page position; a missing key means the page is not instantiated,
     * and viewFor returns null for it.
     */
    final SparseArray<Object> items = new SparseArray<>();
    /** Pages that get darkened while uncovered by a turning page. */
    final Set<View> shadowPages = new HashSet<>();

    /**
     * Each listener list is walked over a copy, so a callback may add or remove listeners while
     * being notified.
     */
    final List<OnFlipStateChangeListener> flipStateListeners = new ArrayList<>();
    final List<OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    final List<OnCurrentViewChangeListener> currentViewListeners = new ArrayList<>();
    final List<OnPageScrollListener> pageScrollListeners = new ArrayList<>();

    View overFlipStartView;
    OverFlipListener overFlipStartListener;
    View overFlipEndView;
    OverFlipListener overFlipEndListener;
    boolean blockParentTouchesAfterFirstPage;

    FlipState flipState = FlipState.IDLE;
    long lastFlipTime;
    /** Page being turned to, or -1. */
    int flipTarget = -1;
    /** How far (0 to 1) the turn to flipTarget is. */
    float progress;
    /** Over-flip, -1 to 1: below 0 before the first page, above 0 past the last. */
    float overFlip;
    /**
     * The one running animation. cancelAnimation clears it before cancelling, and each end
     * listener acts only while it is still this field's value, so a replaced animation never runs
     * its end action.
     */
    ValueAnimator animator;

    final int touchSlop;
    /**
     * Four times the platform's minimum fling speed, in pixels per second, so only a clearly fast
     * fling completes a short turn.
     */
    final int minFlingVelocity;
    VelocityTracker velocityTracker;
    /**
     * Touch-down position along the flip axis; drags are measured from it, so the touch slop is
     * part of the first drag distance.
     */
    float downPos;
    /**
     * Touch-down position across the flip axis, used only to tell a flip drag from a sideways
     * gesture.
     */
    float downCross;
    boolean dragging;
    final Paint shadowPaint = new Paint();
    /**
     * One instance, so unregisterObserver removes the same Runnable that setAdapter registered.
     */
    final Runnable dataObserver = new Runnable() {
        @Override
        public void run() {
            dataSetChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        shadowPaint.setColor(Color.BLACK);
    }

    public void setAdapter(FlipAdapter adapter) {
        // Taken before teardown so listeners hear the change from the old adapter's page to the
        // new one's, or to null.
        View previous = getCurrentView();
        if (this.adapter != null) {
            this.adapter.unregisterObserver(dataObserver);
            cancelAnimation();
            // Every instantiated page of the old adapter is destroyed; the new adapter starts at
            // page 0 with no turn.
            for (int i = 0; i < items.size(); i++) {
                this.adapter.destroyItem(this, items.valueAt(i));
            }
            items.clear();
        }
        this.adapter = adapter;
        flipTarget = -1;
        currentItem = 0;
        if (adapter != null) {
            adapter.registerObserver(dataObserver);
            // Instantiates page 0 and its neighbours within offscreenPageLimit.
            populate();
        }
        notifyCurrentView(previous);
    }

    public FlipAdapter getAdapter() {
        return adapter;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        // translate zeroes the other axis, so no offset from the old orientation remains.
        layoutPages();
    }

    public void setOffscreenPageLimit(int limit) {
        // A negative limit acts as 0: only the current page and a turn's target stay instantiated.
        offscreenPageLimit = Math.max(0, limit);
        populate();
    }

    /** When set, a parent never takes the touches once the flipper is past its first page. */
    public void setBlockParentTouchesAfterFirstPage(boolean block) {
        blockParentTouchesAfterFirstPage = block;
    }

    @Override
    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setCurrentItem(int index) {
        flipTo(index, false);
    }

    @Override
    public void flipTo(int index, boolean animate) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        // Out-of-range indices clamp: with 5 pages, 9 becomes 4 and -3 becomes 0.
        final int target = Math.max(0, Math.min(count - 1, index));
        // Stops a running turn first, so its end action cannot commit a different page after this
        // call.
        cancelAnimation();
        // Already there: drop any half-done turn or over-flip and redraw the page in place.
        if (target == currentItem) {
            flipTarget = -1;
            progress = 0;
            overFlip = 0;
            layoutPages();
            if (flipState == FlipState.SETTLING) {
                setFlipState(FlipState.IDLE);
            }
            return;
        }
        // An unmeasured view has no size to animate across, so the page changes at once, as if
        // animate were false.
        if (!animate || getWidth() == 0 || getHeight() == 0) {
            commit(target, false);
            return;
        }
        lastFlipTime = System.currentTimeMillis();
        FlipTransitions.post(FlipTransitions.EventType.FLIP_STARTED, currentItem);
        // The target may be several pages away; populate instantiates it even outside the
        // offscreen limit before the turn animates from progress 0.
        flipTarget = target;
        progress = 0;
        populate();
        completeFlip();
    }

    @Override
    public View getCurrentView() {
        return viewFor(currentItem);
    }

    /**
     * Adds a page view an adapter made; a page with a shadow is darkened while a turning page
     * uncovers it.
     */
    public void addPage(View page, boolean shadow) {
        addView(page);
        if (shadow) {
            shadowPages.add(page);
        }
        layoutPages();
    }

    public void setOverFlipStartView(View view, OverFlipListener listener) {
        if (overFlipStartView != null) {
            removeView(overFlipStartView);
        }
        overFlipStartView = view;
        overFlipStartListener = listener;
        if (view != null) {
            view.setVisibility(INVISIBLE);
            addView(view);
        }
    }

    public void setOverFlipEndView(View view, OverFlipListener listener) {
        if (overFlipEndView != null) {
            removeView(overFlipEndView);
        }
        overFlipEndView = view;
        overFlipEndListener = listener;
        if (view != null) {
            view.setVisibility(INVISIBLE);
            addView(view);
        }
    }

    public void addOnFlipStateChangeListener(OnFlipStateChangeListener listener) {
        flipStateListeners.add(listener);
    }

    public void removeOnFlipStateChangeListener(OnFlipStateChangeListener listener) {
        flipStateListeners.remove(listener);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListeners.add(listener);
    }

    public void addOnCurrentViewChangeListener(OnCurrentViewChangeListener listener) {
        currentViewListeners.add(listener);
    }

    public void addOnPageScrollListener(OnPageScrollListener listener) {
        pageScrollListeners.add(listener);
    }

    public FlipState getFlipState() {
        return flipState;
    }

    // FlipController

    @Override
    public void onActivityResumed() {
        layoutPages();
    }

    @Override
    public void onActivityPaused() {
        // A turn in progress ends on its page at once.
        if (animator != null && animator.isRunning()) {
            // end() still fires onAnimationEnd, so the commit or the return to IDLE runs before
            // the activity pauses.
            animator.end();
        }
    }

    @Override
    public void onActivityDestroyed() {
        // Destroys every instantiated page and unregisters from the adapter.
        setAdapter(null);
    }

    @Override
    public boolean isVertical() {
        return orientation == Orientation.VERTICAL;
    }

    @Override
    public void flipNext() {
        // No turn from the last page; keys never over-flip.
        if (adapter != null && currentItem + 1 < adapter.getCount()) {
            flipTo(currentItem + 1, true);
        }
    }

    @Override
    public void flipPrevious() {
        if (currentItem > 0) {
            flipTo(currentItem - 1, true);
        }
    }

    @Override
    public long getLastFlipTime() {
        return lastFlipTime;
    }

    // Pages

    View viewFor(int position) {
        // Null when the position is not instantiated or its view is not among the children yet.
        Object item = items.get(position);
        if (item == null || adapter == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Over-flip views are excluded before the adapter is asked, so only page views can
            // match.
            if (child != overFlipStartView && child != overFlipEndView && adapter.isViewFromObject(child, item)) {
                return child;
            }
        }
        return null;
    }

    /** Whether the child is a page of the adapter (not an over-flip view or another overlay). */
    boolean isPageView(View child) {
        // Costs one isViewFromObject call per instantiated page for each child checked.
        if (adapter == null || child == overFlipStartView || child == overFlipEndView) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (adapter.isViewFromObject(child, items.valueAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Instantiates the pages near the current one (and the one turned to) and destroys the rest. */
    void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // Example: currentItem 5, limit 1 and 10 pages keep 4 to 6; during a flipTo to 8, page 8
        // is kept too. With 0 pages last is -1, so every item is destroyed.
        int first = Math.max(0, currentItem - offscreenPageLimit);
        int last = Math.min(count - 1, currentItem + offscreenPageLimit);
        // Walks backwards because removeAt shifts the entries after the removed one.
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            if ((position < first || position > last) && position != flipTarget) {
                Object item = items.valueAt(i);
                items.removeAt(i);
                adapter.destroyItem(this, item);
            }
        }
        for (int position = first; position <= last; position++) {
            ensureItem(position);
        }
        if (flipTarget >= 0 && flipTarget < count) {
            ensureItem(flipTarget);
        }
        layoutPages();
    }

    void ensureItem(int position) {
        if (items.get(position) == null) {
            // Only missing pages are instantiated, so repeated populate calls create nothing
            // twice.
            items.put(position, adapter.instantiateItem(this, position));
        }
    }

    void dataSetChanged() {
        // Captured before items are rekeyed, while it still finds the old current page.
        View previous = getCurrentView();
        // New keys go into a separate array, so an item moving onto a position another item is
        // leaving cannot be overwritten mid-loop.
        SparseArray<Object> moved = new SparseArray<>();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.valueAt(i);
            int position = adapter.getItemPosition(item);
            // POSITION_NONE destroys the page, POSITION_UNCHANGED keeps its key, and any other
            // value becomes its new position.
            if (position == FlipAdapter.POSITION_NONE) {
                adapter.destroyItem(this, item);
            } else {
                moved.put(position == FlipAdapter.POSITION_UNCHANGED ? items.keyAt(i) : position, item);
            }
        }
        items.clear();
        for (int i = 0; i < moved.size(); i++) {
            items.put(moved.keyAt(i), moved.valueAt(i));
        }
        int count = adapter.getCount();
        // Keeps the current page in range: at page 4 when the count drops to 2 it becomes 1; with
        // 0 pages it is 0.
        currentItem = Math.max(0, Math.min(currentItem, count - 1));
        // A turn towards a page that no longer exists is abandoned without committing.
        if (flipTarget >= count) {
            cancelAnimation();
            flipTarget = -1;
            progress = 0;
        }
        // Fills gaps around the current page and destroys pages now out of range.
        populate();
        notifyCurrentView(previous);
    }

    float size() {
        // 0 before the first layout, which makes dragTo ignore drags.
        return isVertical() ? getHeight() : getWidth();
    }

    /**
     * Moving along one axis and zeroing the other keeps an orientation change from leaving stale
     * offsets.
     */
    void translate(View view, float offset) {
        if (isVertical()) {
            view.setTranslationX(0);
            view.setTranslationY(offset);
        } else {
            view.setTranslationX(offset);
            view.setTranslationY(0);
        }
    }

    /** Places the pages for the current turn or over-flip; only the pages taking part show. */
    void layoutPages() {
        float size = size();
        View current = getCurrentView();
        View target = flipTarget >= 0 ? viewFor(flipTarget) : null;
        // True when turning to a later page; false also when there is no target, since flipTarget
        // is then -1.
        boolean forward = flipTarget > currentItem;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isPageView(child)) {
                continue;
            }
            // Every page but the current one and the target hides, and all restart from offset 0
            // on each pass.
            child.setVisibility(child == current || child == target ? VISIBLE : INVISIBLE);
            translate(child, 0);
        }
        // The turning page is drawn last, over the page it uncovers.
        View turning = null;
        if (target != null) {
            // Forward: the current page slides off towards negative offsets, uncovering the
            // target; with height 1000 at progress 0.3 it sits at -300.
            if (forward) {
                turning = current;
                if (current != null) {
                    translate(current, -progress * size);
                }
            } else {
                // Backward: the target slides in from -size over the current page; at progress 0.3
                // with height 1000 it sits at -700.
                turning = target;
                translate(target, -(1 - progress) * size);
            }
        }
        // Over-flip moves at most half a page: overFlip -0.4 with height 1000 gives shift 200, so
        // the start view sits at -800 and the current page moves down 200.
        float shift = Math.abs(overFlip) * size * OVER_FLIP_EXTENT;
        if (overFlipStartView != null) {
            overFlipStartView.setVisibility(overFlip < 0 ? VISIBLE : INVISIBLE);
            translate(overFlipStartView, -size + shift);
        }
        if (overFlipEndView != null) {
            overFlipEndView.setVisibility(overFlip > 0 ? VISIBLE : INVISIBLE);
            translate(overFlipEndView, size - shift);
        }
        if (current != null && overFlip != 0) {
            translate(current, overFlip < 0 ? shift : -shift);
        }
        // Reorders only when needed, since bringToFront also requests a new layout.
        if (turning != null && indexOfChild(turning) != getChildCount() - 1) {
            turning.bringToFront();
        }
        // Redraws so drawChild repaints the shadow for the new progress.
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The rectangle uses layout bounds, which ignore translation; the uncovered page is the
        // one layoutPages does not slide during a turn.
        if (flipTarget >= 0 && shadowPages.contains(child)) {
            View uncovered = flipTarget > currentItem ? viewFor(flipTarget) : getCurrentView();
            if (child == uncovered) {
                // Forward, the target is darkest at the start and clears as it is uncovered:
                // progress 0.25 gives alpha 75 of 255. Backward, the current page darkens as the
                // target covers it.
                float amount = flipTarget > currentItem ? 1 - progress : progress;
                shadowPaint.setAlpha((int) (amount * 100));
                canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), shadowPaint);
            }
        }
        return result;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        shadowPages.remove(child);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Translations are measured in the page size, so they are recomputed for the new size.
        layoutPages();
    }

    // Flip state and listeners

    void setFlipState(FlipState state) {
        // Repeated states are ignored, so listeners and FLIPS_IDLE fire once per change.
        if (flipState == state) {
            return;
        }
        flipState = state;
        for (OnFlipStateChangeListener listener : new ArrayList<>(flipStateListeners)) {
            listener.onFlipStateChanged(state);
        }
        if (state == FlipState.IDLE) {
            // Posted after the listeners run, with the page the flipper rests on.
            FlipTransitions.post(FlipTransitions.EventType.FLIPS_IDLE, currentItem);
        }
    }

    void notifyScroll() {
        if (flipTarget < 0) {
            return;
        }
        boolean forward = flipTarget > currentItem;
        // Position is the lower of the two pages and offset runs towards the higher: a turn from 4
        // back to 3 at progress 0.3 reports position 3, offset 0.7, column 1; from 3 to 4 it
        // reports 3, 0.3, column 0.
        int position = Math.min(currentItem, flipTarget);
        float offset = forward ? progress : 1 - progress;
        int column = offset < 0.5f ? 0 : 1;
        for (OnPageScrollListener listener : new ArrayList<>(pageScrollListeners)) {
            listener.onPageScrolled(offset, column, position);
        }
    }

    void notifyCurrentView(View previous) {
        View current = getCurrentView();
        // Compares view identity, so a data change that keeps the same current page view notifies
        // nobody.
        if (current != previous) {
            for (OnCurrentViewChangeListener listener : new ArrayList<>(currentViewListeners)) {
                listener.onCurrentViewChanged(current, previous);
            }
        }
    }

    /** Makes the page current. */
    void commit(int index, boolean settling) {
        View previous = getCurrentView();
        int oldItem = currentItem;
        currentItem = index;
        flipTarget = -1;
        progress = 0;
        // Instantiates around the new page and destroys pages now out of range, which can include
        // the page just left.
        populate();
        // Page listeners hear only real changes, but the state always returns to IDLE.
        if (oldItem != index) {
            for (OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
                listener.onPageChanged(index, settling);
            }
            notifyCurrentView(previous);
        }
        setFlipState(FlipState.IDLE);
    }

    // Animation

    void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            // Cleared before cancelling so any callback running during cancel sees no active
            // animation.
            animator = null;
            // cancel() also fires onAnimationEnd; removing the listeners first stops a cancelled
            // turn from committing or settling.
            running.removeAllListeners();
            running.cancel();
        }
    }

    /** Runs the turn to flipTarget to its end and makes that page current. */
    void completeFlip() {
        // Captured so the end action commits the page chosen now, whatever flipTarget holds later.
        final int target = flipTarget;
        setFlipState(FlipState.SETTLING);
        // Posted before the animation runs, so observers learn the destination while the turn is
        // still moving.
        FlipTransitions.post(FlipTransitions.EventType.FLIP_WILL_COMPLETE, target);
        animateProgress(1f, new Runnable() {
            @Override
            public void run() {
                commit(target, true);
            }
        });
    }

    void animateProgress(float end, final Runnable onEnd) {
        cancelAnimation();
        final ValueAnimator animation = ValueAnimator.ofFloat(progress, end);
        // Duration follows the distance left: from 0.2 back to 0 takes 50 ms; the 1 ms minimum
        // covers a turn already at its end.
        animation.setDuration(Math.max(1, (long) (FLIP_DURATION * Math.abs(end - progress))));
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                progress = (Float) a.getAnimatedValue();
                layoutPages();
                notifyScroll();
            }
        });
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // A cancelled or superseded animation no longer matches the field and does nothing
                // here.
                if (animator == animation) {
                    animator = null;
                    onEnd.run();
                }
            }
        });
        animator = animation;
        animation.start();
    }

    void animateOverFlipBack() {
        cancelAnimation();
        setFlipState(FlipState.SETTLING);
        final ValueAnimator animation = ValueAnimator.ofFloat(overFlip, 0f);
        // The spring-back always takes FLIP_DURATION, however far the over-flip went, and
        // listeners hear no further onOverFlip during it.
        animation.setDuration(FLIP_DURATION);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                overFlip = (Float) a.getAnimatedValue();
                layoutPages();
            }
        });
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (animator == animation) {
                    animator = null;
                    // Set to exactly 0 so the over-flip views hide even if the last frame stopped
                    // short.
                    overFlip = 0;
                    layoutPages();
                    setFlipState(FlipState.IDLE);
                }
            }
        });
        animator = animation;
        animation.start();
    }

    // Touch

    float along(MotionEvent event) {
        return isVertical() ? event.getY() : event.getX();
    }

    float across(MotionEvent event) {
        return isVertical() ? event.getX() : event.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Only records the touch and lets the children see the down event, so taps still reach
            // the pages.
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                if (!dragging && shouldStartDrag(event)) {
                    startDrag();
                }
                // Once a drag starts, returning true takes the rest of the gesture from the
                // children, which get ACTION_CANCEL.
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event keeps later moves coming here when no child handled it.
                touchDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                if (!dragging && shouldStartDrag(event)) {
                    startDrag();
                }
                if (dragging) {
                    // Distance from touch-down: vertical, down at 800 and finger at 500 gives
                    // -300, a turn towards the next page.
                    dragTo(along(event) - downPos);
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(event);
                if (dragging) {
                    // Velocity in pixels per second along the flip axis; negative means up or
                    // left.
                    velocityTracker.computeCurrentVelocity(1000);
                    release(isVertical() ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity());
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled gesture has no fling, so progress alone decides whether the turn
                    // completes.
                    release(0);
                }
                endTouch();
                return true;
            default:
                return true;
        }
    }

    void touchDown(MotionEvent event) {
        // A touch during a running turn jumps it to its end first, so the new gesture starts from
        // a settled page.
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
        downPos = along(event);
        downCross = across(event);
        dragging = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // The tracker is reused for the whole gesture and cleared at each touch-down.
        velocityTracker.clear();
        velocityTracker.addMovement(event);
        ViewParent parent = getParent();
        // Past the first page, ancestors are told at touch-down not to intercept, before any drag
        // starts.
        if (blockParentTouchesAfterFirstPage && currentItem > 0 && parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    void trackVelocity(MotionEvent event) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
    }

    void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    boolean shouldStartDrag(MotionEvent event) {
        float distance = Math.abs(along(event) - downPos);
        // Example with slop 16: moving 20 along and 5 across starts a drag; 20 along and 25 across
        // does not.
        return distance > touchSlop && distance > Math.abs(across(event) - downCross);
    }

    protected void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            // From here the parent cannot take the gesture back, e.g. to scroll it.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        lastFlipTime = System.currentTimeMillis();
        setFlipState(FlipState.DRAGGING);
        // Reports the page being left, before any target is known.
        FlipTransitions.post(FlipTransitions.EventType.FLIP_STARTED, currentItem);
    }

    /** Follows a drag of this many pixels from the touch-down point (negative: towards the next page). */
    protected void dragTo(float distance) {
        float size = size();
        if (size <= 0 || adapter == null) {
            return;
        }
        // The sign picks the neighbour; a finger crossing back over the touch-down point switches
        // the target, and populate instantiates the new one.
        boolean forward = distance < 0;
        int target = forward ? currentItem + 1 : currentItem - 1;
        float amount = Math.min(1f, Math.abs(distance) / size);
        if (target >= 0 && target < adapter.getCount()) {
            if (flipTarget != target) {
                flipTarget = target;
                populate();
            }
            progress = amount;
            overFlip = 0;
            layoutPages();
            notifyScroll();
        } else {
            flipTarget = -1;
            progress = 0;
            // Half a page of drag is a full over-flip: on the last page with height 1000,
            // dragTo(-250) gives amount 0.25 and overFlip 0.5, so the end view shows 250 px and
            // its listener hears 0.5.
            overFlip = forward ? Math.min(1f, amount / OVER_FLIP_EXTENT) : -Math.min(1f, amount / OVER_FLIP_EXTENT);
            layoutPages();
            OverFlipListener listener = forward ? overFlipEndListener : overFlipStartListener;
            if (listener != null) {
                listener.onOverFlip(Math.abs(overFlip));
            }
        }
    }

    /** Ends a drag: a turn past half-way or flung its way completes, otherwise it goes back. */
    protected void release(float velocity) {
        if (overFlip != 0) {
            // An over-flip never changes page: its listener hears the share released, then the
            // view springs back to 0.
            OverFlipListener listener = overFlip > 0 ? overFlipEndListener : overFlipStartListener;
            if (listener != null) {
                listener.onOverFlipReleased(Math.abs(overFlip));
            }
            animateOverFlipBack();
        } else if (flipTarget >= 0) {
            boolean forward = flipTarget > currentItem;
            // A fling counts only in the turn's own direction; towards the next page it must be
            // negative. Progress 0.3 released at -3000 px/s completes if that beats
            // minFlingVelocity; at +3000 it falls back.
            boolean flung = Math.abs(velocity) > minFlingVelocity && (forward ? velocity < 0 : velocity > 0);
            if (progress > 0.5f || flung) {
                completeFlip();
            } else {
                setFlipState(FlipState.SETTLING);
                animateProgress(0f, new Runnable() {
                    @Override
                    public void run() {
                        // Cleared only after the page has slid back, so layoutPages keeps the
                        // target visible while it returns; populate then drops it if it is out of
                        // range.
                        flipTarget = -1;
                        populate();
                        setFlipState(FlipState.IDLE);
                    }
                });
            }
        } else {
            // A drag that moved no page, with no target and no over-flip, just returns to IDLE.
            setFlipState(FlipState.IDLE);
        }
    }
}
