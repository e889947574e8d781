/*
 * Turns color resources and strings into ARGB ints and applies them to drawables as filters, tints
 * or touch feedback. Every method is static and keeps no state.
 */
package flipboard.toolbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

/** Colors: reading them from resources and strings, and tinting drawables with them. */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The color of a color resource. */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** A filter painting a drawable's shape in the color (SRC_ATOP). */
    public static ColorFilter createColorFilter(int color) {
        // SRC_ATOP keeps the drawable's alpha and replaces its color, so only the drawn shape
        // takes the color.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public static ColorFilter createColorFilter(Context context, int colorRes) {
        return createColorFilter(getColor(context, colorRes));
    }

    /** A tinted copy of the drawable; the original is left as it was. */
    public static Drawable tint(Drawable drawable, int color) {
        // mutate() gives this drawable its own state, so the tint doesn't reach other drawables
        // loaded from the same resource. wrap lets DrawableCompat tint on older releases.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /** The drawable with a ripple (or, before Lollipop, a pressed state) in the given color. */
    public static Drawable withTouchFeedback(Drawable drawable, int feedbackColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new RippleDrawable(ColorStateList.valueOf(feedbackColor), drawable, null);
        }
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so it must come after the pressed one.
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(feedbackColor));
        states.addState(new int[0], drawable);
        return states;
    }

    /** A color written "#RRGGBB", "#AARRGGBB" or the same without "#". */
    public static int parseColor(String color) {
        // "FF0000" becomes "#FF0000". A color name such as "red" is also prefixed, so it throws
        // IllegalArgumentException.
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }

    /** As {@link #parseColor}, but a missing or unreadable color gives transparent. */
    public static int toColor(String color) {
        if (color == null) {
            return Color.TRANSPARENT;
        }
        try {
            return parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }
}
