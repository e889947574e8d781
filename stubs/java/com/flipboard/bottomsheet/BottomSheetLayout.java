// Stand-in for the bottom sheet library's com.flipboard.bottomsheet.BottomSheetLayout (not served by any registry).
// A FrameLayout that shows a sheet view over its content: the sheet is added at the bottom, first peeked
// (raised by the peek translation) and expanded on request; dismissing removes it. The state and dismiss
// listeners are fired on every change, and the view transformer is told how far the sheet is raised.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, nothing is animated and the sheet cannot be dragged: each call moves the
 * sheet and fires the listeners before it returns, PREPARING is only passed through inside
 * showWithSheetView, and dismissSheet runs its Runnable at once. Translations count upward from
 * the bottom edge, so with a 600 px layout and a 400 px sheet the default peek is min(300, 400) =
 * 300, and the sheet's translationY becomes 400 - 300 = 100. Before layout, while the sheet's
 * height is 0, translationY is set to 0. State listeners fire only on a real change.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN, PREPARING, PEEKED, EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private final List<OnSheetStateChangeListener> stateListeners = new ArrayList<>();
    private final List<OnSheetDismissedListener> dismissListeners = new ArrayList<>();
    private State state = State.HIDDEN;
    private View sheetView;
    private View dimView;
    private ViewTransformer viewTransformer;
    private ViewTransformer defaultViewTransformer;
    private float peekSheetTranslation = -1;
    private boolean shouldDimContentView = true;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private View contentView;

    /** Sets the view the sheets are shown over; it fills the layout below any sheet. */
    public void setContentView(View contentView) {
        if (this.contentView != null) {
            removeView(this.contentView);
        }
        this.contentView = contentView;
        addView(contentView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return contentView;
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    public void showWithSheetView(View view, ViewTransformer transformer) {
        if (state != State.HIDDEN) {
            dismissSheet(null);
        }
        sheetView = view;
        viewTransformer = transformer;
        setState(State.PREPARING);
        if (shouldDimContentView) {
            dimView = new View(getContext());
            dimView.setBackgroundColor(Color.argb(128, 0, 0, 0));
            dimView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });
            addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        LayoutParams params = view.getLayoutParams() instanceof LayoutParams
                ? new LayoutParams((LayoutParams) view.getLayoutParams())
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        addView(view, params);
        peekSheet();
    }

    public void peekSheet() {
        if (sheetView == null) {
            return;
        }
        float peek = getPeekSheetTranslation();
        setTranslation(peek);
        setState(State.PEEKED);
    }

    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        setTranslation(getMaxSheetTranslation());
        setState(State.EXPANDED);
    }

    public void dismissSheet() {
        dismissSheet(null);
    }

    public void dismissSheet(Runnable runAfterDismiss) {
        if (sheetView == null) {
            return;
        }
        setTranslation(0);
        removeView(sheetView);
        if (dimView != null) {
            removeView(dimView);
            dimView = null;
        }
        sheetView = null;
        viewTransformer = null;
        setState(State.HIDDEN);
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissListeners)) {
            listener.onDismissed(this);
        }
        if (runAfterDismiss != null) {
            runAfterDismiss.run();
        }
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public State getState() {
        return state;
    }

    public View getSheetView() {
        return sheetView;
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public float getPeekSheetTranslation() {
        // Unset or 0: peek at half the layout's height, as high as the sheet can go.
        float max = getMaxSheetTranslation();
        float peek = peekSheetTranslation > 0 ? peekSheetTranslation : getHeight() / 2f;
        return max > 0 ? Math.min(peek, max) : peek;
    }

    public float getMaxSheetTranslation() {
        return sheetView == null ? 0 : Math.min(sheetView.getHeight(), getHeight());
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    public void setDefaultViewTransformer(ViewTransformer defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissListeners.remove(listener);
    }

    private void setTranslation(float translation) {
        if (sheetView != null) {
            // translation is how far the sheet is raised above the bottom edge
            float height = sheetView.getHeight();
            sheetView.setTranslationY(height > 0 ? Math.max(0, height - translation) : 0);
        }
        ViewTransformer transformer = viewTransformer != null ? viewTransformer : defaultViewTransformer;
        if (transformer != null && getChildCount() > 0) {
            transformer.transformView(translation, getMaxSheetTranslation(), this, getChildAt(0));
        }
    }

    private void setState(State newState) {
        if (state != newState) {
            state = newState;
            for (OnSheetStateChangeListener listener : new ArrayList<>(stateListeners)) {
                listener.onSheetStateChanged(newState);
            }
        }
    }
}
