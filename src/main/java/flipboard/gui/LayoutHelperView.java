/*
 * Supplies a view group base and static helpers for hand-written measure and layout passes. The
 * generate and check overrides give every child margin layout params, which the helpers read
 * through margins() and treat as zero when absent. A subclass first calls measureView or
 * measureViewBelow for each child in onMeasure. In onLayout it then calls a layoutChild variant
 * and adds the return value to a running edge, since each variant returns the space taken with
 * margins. Null or gone views are skipped by every helper and count as 0, so hidden children
 * collapse without special cases in the caller.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for views that measure and place their children by hand. Children carry margin layout
 * params; the static helpers measure and place one child at a time and return the space it took
 * (its size plus its margins, 0 for a view that is gone), so callers can stack children by adding
 * the results up.
 */
public abstract class LayoutHelperView extends ViewGroup {

    public LayoutHelperView(Context context) {
        super(context);
    }

    public LayoutHelperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutHelperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LayoutHelperView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Children get margin layout params, so measureChildWithMargins and the helpers below can read margins.

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Margins are copied when the incoming params already carry them; any other params keep
        // only their width and height.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // When this returns false the framework converts the child's params through
        // generateLayoutParams(LayoutParams) on add, so children of this group always end up with
        // margin params.
        return p instanceof MarginLayoutParams;
    }

    // ---- sizes ----

    private static boolean isGone(View view) {
        // Null counts as gone, so every helper accepts a missing optional child and treats it as
        // taking no space.
        return view == null || view.getVisibility() == GONE;
    }

    private static MarginLayoutParams margins(View view) {
        LayoutParams lp = view.getLayoutParams();
        // Returns null instead of casting, because the static helpers can be handed views whose
        // parent uses plain layout params; callers then use zero margins.
        return lp instanceof MarginLayoutParams ? (MarginLayoutParams) lp : null;
    }

    /** Left plus right margin of the view. */
    public static int getHorizontalMargins(View view) {
        MarginLayoutParams lp = margins(view);
        return lp == null ? 0 : lp.leftMargin + lp.rightMargin;
    }

    private static int getVerticalMargins(View view) {
        MarginLayoutParams lp = margins(view);
        return lp == null ? 0 : lp.topMargin + lp.bottomMargin;
    }

    /** Measured width plus horizontal margins; 0 for a view that is gone. */
    public static int getWidthWithMargins(View view) {
        return isGone(view) ? 0 : view.getMeasuredWidth() + getHorizontalMargins(view);
    }

    /** Measured height plus vertical margins; 0 for a view that is gone. */
    public static int getHeightWithMargins(View view) {
        return isGone(view) ? 0 : view.getMeasuredHeight() + getVerticalMargins(view);
    }

    // ---- measuring ----

    /** Measures the view within the given specs minus its own margins; a gone view is skipped. */
    public static void measureView(View view, int widthMeasureSpec, int heightMeasureSpec) {
        measureViewBelow(view, widthMeasureSpec, heightMeasureSpec, 0);
    }

    /** Like {@link #measureView} with {@code heightUsed} pixels of the height already taken above the view. */
    public static void measureViewBelow(View view, int widthMeasureSpec, int heightMeasureSpec, int heightUsed) {
        // A gone view is not measured; any old measured size it keeps is ignored, because every
        // size helper reports 0 for it.
        if (isGone(view)) {
            return;
        }
        LayoutParams lp = view.getLayoutParams();
        // Without layout params the view is measured as wrap content in both directions.
        int width = lp == null ? LayoutParams.WRAP_CONTENT : lp.width;
        int height = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
        int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, getHorizontalMargins(view), width);
        // getChildMeasureSpec subtracts margins and heightUsed from the parent size: for an exact
        // 500 px height, 100 px used and 20 px of vertical margins, a match-parent child is
        // measured at exactly 380 px and a wrap-content one at most 380 px.
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getVerticalMargins(view) + heightUsed, height);
        view.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Only delegates to measureView, so both names measure the same way.
     */
    public static void measureChildView(View view, int widthMeasureSpec, int heightMeasureSpec) {
        measureView(view, widthMeasureSpec, heightMeasureSpec);
    }

    // ---- placing ----

    private static int absoluteGravity(View view, int gravity) {
        // Resolves START and END against the view's layout direction into LEFT or RIGHT, so the
        // switch in horizontalStart only needs the absolute constants.
        return Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection());
    }

    /** Horizontal position of the view's left edge within [left, right] for the gravity, margins included. */
    private static int horizontalStart(View view, int left, int right, int gravity) {
        MarginLayoutParams lp = margins(view);
        int leftMargin = lp == null ? 0 : lp.leftMargin;
        int rightMargin = lp == null ? 0 : lp.rightMargin;
        // Any other horizontal gravity, including none, falls to the left-aligned default. Centre
        // example: left 0, right 100, width 40, margins 10 and 0 give 0 + (100 - 40 - 10) / 2 + 10
        // = 35; with RIGHT the same view starts at 60.
        switch (absoluteGravity(view, gravity) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
                return right - rightMargin - view.getMeasuredWidth();
            case Gravity.CENTER_HORIZONTAL:
                return left + (right - left - view.getMeasuredWidth() - leftMargin - rightMargin) / 2 + leftMargin;
            default:
                return left + leftMargin;
        }
    }

    /** Vertical position of the view's top edge within [top, bottom] for the gravity, margins included. */
    private static int verticalStart(View view, int top, int bottom, int gravity) {
        MarginLayoutParams lp = margins(view);
        int topMargin = lp == null ? 0 : lp.topMargin;
        int bottomMargin = lp == null ? 0 : lp.bottomMargin;
        // Vertical gravity does not depend on layout direction, so it is masked without resolving;
        // TOP and an unset value take the default branch.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                return bottom - bottomMargin - view.getMeasuredHeight();
            case Gravity.CENTER_VERTICAL:
                return top + (bottom - top - view.getMeasuredHeight() - topMargin - bottomMargin) / 2 + topMargin;
            default:
                return top + topMargin;
        }
    }

    /**
     * Places the view with its top margin at {@code top}, horizontally within [left, right] by the gravity.
     * Returns the height it took with margins (0 if gone).
     */
    public static int layoutChild(View view, int top, int left, int right, int gravity) {
        if (isGone(view)) {
            return 0;
        }
        MarginLayoutParams lp = margins(view);
        // Only the top margin offsets the view, while the bottom margin counts in the returned
        // height. Example: top 0, margins 8 and 8, height 50 places the view at 8..58 and returns
        // 66, so the next child stacked at top + 66 sits below both margins.
        int childTop = top + (lp == null ? 0 : lp.topMargin);
        int childLeft = horizontalStart(view, left, right, gravity);
        view.layout(childLeft, childTop, childLeft + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
        return getHeightWithMargins(view);
    }

    /**
     * Places the view with its bottom margin at {@code bottom}, horizontally within [left, right] by the
     * gravity. Returns the height it took with margins (0 if gone).
     */
    public static int layoutChildFromBottom(View view, int bottom, int left, int right, int gravity) {
        if (isGone(view)) {
            return 0;
        }
        MarginLayoutParams lp = margins(view);
        // Mirror of layoutChild: the caller subtracts the returned height from bottom to stack the
        // next view above this one.
        int childBottom = bottom - (lp == null ? 0 : lp.bottomMargin);
        int childLeft = horizontalStart(view, left, right, gravity);
        view.layout(childLeft, childBottom - view.getMeasuredHeight(), childLeft + view.getMeasuredWidth(), childBottom);
        return getHeightWithMargins(view);
    }

    /**
     * Places the view with its left margin at {@code left}, vertically within [top, bottom] by the gravity.
     * Returns the width it took with margins (0 if gone).
     */
    public static int layoutChildFromLeft(View view, int left, int top, int bottom, int gravity) {
        if (isGone(view)) {
            return 0;
        }
        MarginLayoutParams lp = margins(view);
        int childLeft = left + (lp == null ? 0 : lp.leftMargin);
        // Example: top 0, bottom 100, measured height 40, no margins and CENTER_VERTICAL give a
        // top of 30.
        int childTop = verticalStart(view, top, bottom, gravity);
        view.layout(childLeft, childTop, childLeft + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
        return getWidthWithMargins(view);
    }

    /**
     * Places the view with its right margin at {@code right}, vertically within [top, bottom] by the
     * gravity. Returns the width it took with margins (0 if gone).
     */
    public static int layoutChildFromRight(View view, int right, int top, int bottom, int gravity) {
        if (isGone(view)) {
            return 0;
        }
        MarginLayoutParams lp = margins(view);
        int childRight = right - (lp == null ? 0 : lp.rightMargin);
        int childTop = verticalStart(view, top, bottom, gravity);
        // The right edge is fixed and the left edge follows from the measured width, so a child
        // wider than the space extends past the left bound.
        view.layout(childRight - view.getMeasuredWidth(), childTop, childRight, childTop + view.getMeasuredHeight());
        return getWidthWithMargins(view);
    }

    /** Centres the measured view in the rectangle (it fills it when measured to its size). */
    public static void setBounds(View view, int left, int top, int right, int bottom) {
        if (isGone(view)) {
            return;
        }
        // Integer halves of the spare space centre the view; a view larger than the rectangle gets
        // a negative offset and overflows equally on both sides, e.g. width 120 in a 100 px
        // rectangle starts 10 px left of it.
        int childLeft = left + (right - left - view.getMeasuredWidth()) / 2;
        int childTop = top + (bottom - top - view.getMeasuredHeight()) / 2;
        view.layout(childLeft, childTop, childLeft + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
    }

    /**
     * Places the view at the start edge {@code x} (the right edge when {@code fromRight}), centred in
     * [0, height]. Returns how far x moves: its width with margins, negative when laying out from the right.
     */
    public static int layoutFromStart(View view, int x, int height, boolean fromRight) {
        // Negating the width turns the result into a signed step: x += layoutFromStart(...) moves
        // right in a left-to-right pass and left when fromRight, e.g. -48 for a 40 px view with 4
        // px margins on each side.
        return fromRight ? -layoutChildFromRight(view, x, 0, height, Gravity.CENTER_VERTICAL)
                : layoutChildFromLeft(view, x, 0, height, Gravity.CENTER_VERTICAL);
    }

    /**
     * Places the view at the end edge {@code x} (the left edge when {@code fromRight}), centred in
     * [0, height]. Returns how far x moves: its width with margins, negative when laying out from the right
     * edge of a left-to-right row.
     */
    public static int layoutFromEnd(View view, int x, int height, boolean fromRight) {
        // The sign is the reverse of layoutFromStart, so a caller filling a row from both ends
        // keeps one x per end and adds each result to it.
        return fromRight ? layoutChildFromLeft(view, x, 0, height, Gravity.CENTER_VERTICAL)
                : -layoutChildFromRight(view, x, 0, height, Gravity.CENTER_VERTICAL);
    }
}
