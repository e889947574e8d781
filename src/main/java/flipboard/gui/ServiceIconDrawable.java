/*
 * Starts loading the icon bitmap in the constructor through ImageLoader at a square pixel size,
 * receives it on the main thread and redraws itself; until then draw paints nothing. Alpha and
 * colour filter are applied to the paint that draws the bitmap.
 */
package flipboard.gui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.ImageLoader;
import rx.android.schedulers.AndroidSchedulers;

/**
 * A service's icon loaded from its URL, drawn in a fixed square (32dp) once it arrives; empty until then.
 */
public class ServiceIconDrawable extends Drawable {

    private static final int SIZE_DP = 32;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private Bitmap bitmap;

    public ServiceIconDrawable(String iconUrl) {
        // System density converts 32 dp to pixels, e.g. 96 px at density 3; the bitmap is
        // requested at that size, which is also the intrinsic size.
        size = Math.round(SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
        // With a null URL nothing is loaded and the drawable stays empty.
        if (iconUrl != null) {
            ImageLoader.newRequest(FlipboardManager.getInstance().appContext)
                    .setUrl(iconUrl)
                    .getBitmap(size, size)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseSubscriber<Bitmap>() {
                        @Override
                        public void onNext(Bitmap loaded) {
                            // Set on the main thread because of observeOn, the thread where draw
                            // also reads it; invalidateSelf asks the host to redraw.
                            bitmap = loaded;
                            invalidateSelf();
                        }
                    });
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            // A null source rectangle draws the whole bitmap scaled into the bounds, whatever size
            // it arrived at.
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
