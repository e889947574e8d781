/*
 * Works out the tint again on every draw rather than when state changes: the colour setters,
 * pressed changes and checked changes only invalidate, and onDraw picks the colour from the public
 * fields and applies it as a colour filter on the current drawable. The checked flag is held here
 * and added to the drawable state as state_checked, so state-aware drawables see it too. The last
 * drawable and colour applied are cached, so an unchanged draw leaves the filter alone.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image view that tints its image with one colour by state: the checked colour while checked
 * (when {@link #checkedColorSet}), the alternate colour while pressed (when {@link #alternateColorSet}),
 * otherwise the default colour. The tint follows the fields at each draw, so setting a field directly
 * takes effect on the next redraw ({@link #updateColors()} redraws at once).
 */
public class FLChameleonImageView extends ImageView implements Checkable {

    /**
     * Merged into the drawable state while checked.
     */
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    public int defaultColor;
    public boolean defaultColorSet;
    public int checkedColor;
    public boolean checkedColorSet;
    public int alternateColor;
    public boolean alternateColorSet;

    private boolean checked;

    /** The drawable and colour last applied, so the filter is only replaced when one of them changes. */
    private Drawable tintedDrawable;
    private Integer tintedColor;

    public FLChameleonImageView(Context context) {
        super(context);
    }

    public FLChameleonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLChameleonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Default colour, and the alternate (pressed) colour. */
    public void setTintColors(int defaultColor, int alternateColor) {
        this.defaultColor = defaultColor;
        defaultColorSet = true;
        this.alternateColor = alternateColor;
        alternateColorSet = true;
        updateColors();
    }

    public void setDefaultColorResource(int colorResId) {
        defaultColor = ContextCompat.getColor(getContext(), colorResId);
        defaultColorSet = true;
        updateColors();
    }

    /** Redraws with the colours now in the fields. */
    public void updateColors() {
        invalidate();
    }

    /** The colour for the current state, or null for no tint. */
    Integer currentColor() {
        if (checked && checkedColorSet) {
            return checkedColor;
        }
        if (isPressed() && alternateColorSet) {
            return alternateColor;
        }
        // A nonzero defaultColor counts even without the flag, so assigning the field directly
        // still tints; a colour of 0 without the flag means no tint.
        if (defaultColorSet || defaultColor != 0) {
            return defaultColor;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Integer color = currentColor();
        // The filter is replaced when a new drawable is set, e.g. after setImageResource, or when
        // the colour differs from the last one; the colour comparison also covers a change to or
        // from no tint.
        if (drawable != null && (drawable != tintedDrawable || (color == null ? tintedColor != null : !color.equals(tintedColor)))) {
            if (color == null) {
                drawable.clearColorFilter();
            } else {
                // SRC_IN keeps the drawable's alpha and replaces its colour, so opaque pixels take
                // the tint and transparent ones stay clear.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            tintedDrawable = drawable;
            tintedColor = color;
        }
        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressing fires this, so the redraw can switch to or from the alternate colour.
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            // Rebuilds the drawable state through onCreateDrawableState so state_checked appears
            // or goes; the invalidate then redraws with the checked colour. The guard skips both
            // when nothing changed.
            refreshDrawableState();
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so mergeDrawableStates has room for the single checked entry.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
