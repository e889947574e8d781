/*
 * Tints the switch's thumb and track with colour state lists that its owner supplies, and holds
 * back toggling while a click listener is attached. Colours apply only to drawables present when
 * setColors runs.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * An on/off switch whose thumb and track colours are set by its owner ({@link #setColors}).
 * A tap flips it only when no click listener is set; with a listener, the listener sets the state.
 */
public class FLChameleonToggleButton extends SwitchCompat {

    /**
     * A ColorStateList takes the first state set that matches, so the checked entry must come
     * first; the empty set matches any state and so serves as the off colour.
     */
    private static final int[][] STATES = {{android.R.attr.state_checked}, {}};

    public FLChameleonToggleButton(Context context) {
        super(context);
    }

    public FLChameleonToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLChameleonToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Thumb and track colours for the off and on states. */
    public void setColors(int thumbOffColor, int thumbOnColor, int trackOffColor, int trackOnColor) {
        if (getThumbDrawable() != null) {
            // Mutating keeps the tint off drawables shared with other views from the same
            // resource; the wrapped copy is set back so the switch draws the tinted one.
            setThumbDrawable(DrawableCompat.wrap(getThumbDrawable().mutate()));
            // Colours are given in the order of STATES, so the on colour comes first.
            DrawableCompat.setTintList(getThumbDrawable(), new ColorStateList(STATES, new int[]{thumbOnColor, thumbOffColor}));
        }
        if (getTrackDrawable() != null) {
            setTrackDrawable(DrawableCompat.wrap(getTrackDrawable().mutate()));
            DrawableCompat.setTintList(getTrackDrawable(), new ColorStateList(STATES, new int[]{trackOnColor, trackOffColor}));
        }
    }

    @Override
    public void toggle() {
        // This also blocks direct toggle() calls; with a listener attached, only setChecked
        // changes the state.
        if (!hasOnClickListeners()) {
            super.toggle();
        }
    }
}
