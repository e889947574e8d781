package flipboard.toolbox;

import android.content.Context;
import android.graphics.ColorFilter;

/** Color filters made from color resources. */
public final class ColorFilterUtil {

    private ColorFilterUtil() {
    }

    /** A SRC_ATOP filter in the color of the resource. */
    public static ColorFilter fromColorResource(Context context, int colorRes) {
        return ColorUtils.createColorFilter(context, colorRes);
    }
}
