/*
 * Picasso transformation that downsizes a bitmap to fixed or screen-derived bounds; key names the
 * requested size for Picasso's cache.
 */
package flipboard.util;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Shrinks a bitmap, keeping its aspect ratio, to fit within width x height; it never enlarges.
 * A width of 0 or less means the largest side of the screen, and a height of 0 or less means the
 * same bound as the width, so (0, -1), the default resize, fits the image within the screen's
 * largest side.
 */
public class ResizeTransformation implements Transformation {

    private final int width;
    private final int height;

    public ResizeTransformation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int maxWidth = width;
        if (maxWidth <= 0) {
            // Example: on a 1080 × 1920 screen the bound is 1920, whatever the orientation.
            maxWidth = Math.max(Resources.getSystem().getDisplayMetrics().widthPixels,
                    Resources.getSystem().getDisplayMetrics().heightPixels);
        }
        int maxHeight = height > 0 ? height : maxWidth;
        // Example: a 4000 × 3000 source within 1920 × 1920 gives scale min(0.48, 0.64) = 0.48,
        // hence 1920 × 1440.
        float scale = Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight());
        if (scale >= 1f) {
            return source;
        }
        // Math.max keeps a very thin image at least one pixel wide and tall.
        int newWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap result = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        // The source is recycled only when a new bitmap replaced it. Recycling the returned bitmap
        // would hand the caller an unusable image.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "resize-" + width + "x" + height;
    }
}
