/*
 * Crops a Picasso-loaded bitmap to a centred square and draws it as an antialiased circle,
 * optionally ringed by a stroke of the given width and colour. The border settings are fixed at
 * construction and also form the cache key, so transformations with different borders are cached
 * apart.
 */
package flipboard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public final class CircleTransformation implements Transformation {
    private int borderWidth;
    private int borderColor;

    public CircleTransformation(int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    public final Bitmap transform(Bitmap source) {
        int sourceWidth = source.getWidth(), sourceHeight = source.getHeight();
        int selectedDimension = Math.min(sourceWidth, sourceHeight);

        Bitmap output = Bitmap.createBitmap(selectedDimension, selectedDimension, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (sourceWidth != sourceHeight) {
            //For Aspect Ratio Crop Image from center
            Matrix m = new Matrix();
            // Shifts the shader so the centre square is drawn: a 200x100 source gives a 100 square
            // and a translation of (-50, 0), dropping 50 pixels from each side.
            m.setTranslate(-(sourceWidth - selectedDimension) / 2, -(sourceHeight - selectedDimension) / 2);
            shader.setLocalMatrix(m);
        }
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float centerX = selectedDimension / 2F;
        float centerY = selectedDimension / 2F;
        // The border width comes off the diameter because the stroke is centred on this radius:
        // with a 100 square and width 4 the radius is 48, and the stroke covers 46 to 50, so it
        // stays inside the bitmap.
        float radius = (selectedDimension - borderWidth) / 2F;

        Canvas canvas = new Canvas(output);
        canvas.drawCircle(centerX, centerY, radius, paint);

        if (borderWidth > 0) {
            Paint paint2 = new Paint();
            paint2.setColor(borderColor);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setAntiAlias(true);
            paint2.setStrokeWidth(borderWidth);
            canvas.drawCircle(centerX, centerY, radius, paint2);
        }

        // Picasso expects the input to be recycled when a different bitmap is returned, so the
        // source must not be used after this call.
        source.recycle();
        return output;
    }

    @Override
    public final String key() {
        return String.valueOf(borderWidth) + String.valueOf(borderColor);
    }
}
