/*
 * Draws a bitmap loaded asynchronously from a URL, scaled to fit inside the drawable's bounds with
 * its aspect ratio kept and centred. Until the load delivers, the drawable draws nothing and
 * reports no intrinsic size. When the bitmap arrives, the subscriber stores it, builds a shader
 * for the current bounds and invalidates. The shader is rebuilt whenever the bounds change, since
 * its matrix depends on them.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.ImageLoader;
import flipboard.util.ShareUtil;

/**
 * A drawable that downloads it's image content.
 */
public final class UrlDrawable extends Drawable {
    Bitmap bitmap;
    private Paint paint = new Paint();

    public UrlDrawable(String url) {
        ImageLoader.newRequest(FlipboardManager.getInstance().appContext)
                .asBitmap()
                .load(url)
                .getBitmap(200, 200)
                .subscribe(new BaseSubscriber() {
                    @Override
                    public final void onNext(Object o) {
                        Bitmap newBitmap = (Bitmap) o;
                        flipboard.util.DebugTrace.mark("UrlDrawable:handleDownloadedBitmap");
                        bitmap = newBitmap;
                        updateShader(newBitmap);
                        invalidateSelf();
                    }
                });
    }

    @Override
    public final void draw(Canvas canvas) {
        if (hasBitmap()) {
            // drawPaint fills the whole clip with the shader. With CLAMP tiling, any space outside
            // the fitted image repeats the image's edge pixels.
            canvas.drawPaint(paint);
        }
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        // -1 is PixelFormat.OPAQUE, reported only for a loaded bitmap without alpha; otherwise the
        // result is -3, TRANSLUCENT.
        return hasBitmap() && !bitmap.hasAlpha() ? -1 : -3;
    }

    @Override
    public final int getIntrinsicHeight() {
        return hasBitmap() ? bitmap.getHeight() : -1;
    }

    @Override
    public final int getIntrinsicWidth() {
        return hasBitmap() ? bitmap.getWidth() : -1;
    }

    private boolean hasBitmap() {
        return bitmap != null;
    }

    @Override
    public final void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (hasBitmap()) {
            updateShader(bitmap);
        }
    }

    final void updateShader(Bitmap bitmap) {
        RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dst = new RectF(0, 0, getBounds().width(), getBounds().height());
        Matrix m = new Matrix();
        // CENTER fit example: a 200x100 bitmap in 400x400 bounds scales by min(2, 4) = 2 to
        // 400x200, placed from y 100 to 300.
        m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);
        paint.setAntiAlias(true);
        paint.setShader(shader);
    }
}
