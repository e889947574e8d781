/*
 * Holds one reusable bitmap; draw repaints it in place while the view's size stays the same and
 * replaces it otherwise, and Screenshots pools whole holders so the bitmap outlives one use.
 */
package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * A screenshot of a view on a background colour, taken from the {@link Screenshots} pool; give it
 * back with {@link Screenshots#release} when done with {@link #bitmap}.
 */
public final class HeaderConfig {

    public Bitmap bitmap;
    int backgroundColor;

    HeaderConfig(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** Draws the view over the background colour into {@link #bitmap}, sized to the view. */
    public HeaderConfig draw(View view) {
        // A view not yet measured still gets a 1 x 1 bitmap, since createBitmap rejects a zero
        // size.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Fills the whole bitmap first, so nothing of an earlier screenshot shows through
        // transparent parts of the view.
        canvas.drawColor(backgroundColor);
        view.draw(canvas);
        return this;
    }
}
