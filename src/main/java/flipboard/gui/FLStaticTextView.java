package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Text view that can wrap its text around an area at its top end corner (an image beside the text):
 * with {@link #setWrapArea} in {@link #WRAP_MODE_NARROW}, the lines that start within the top
 * {@code height} pixels are at most {@code width} wide and the rest of the text uses the full width.
 */
public class FLStaticTextView extends FLTextView {

    /** No wrap area: plain text view. */
    public static final int WRAP_MODE_NONE = 0;
    /** The top lines are narrowed to the wrap width. */
    public static final int WRAP_MODE_NARROW = 1;

    /** Languages written right to left, by their base code. */
    private static final List<String> RTL_LANGUAGES = Arrays.asList("ar", "fa", "he", "iw", "ur");

    private int wrapMode = WRAP_MODE_NONE;
    private int wrapWidth;
    private int wrapHeight;

    /** Laid out text of the narrow top part and of the full-width rest, while wrapping. */
    private StaticLayout narrowLayout;
    private int narrowLineCount;
    private StaticLayout restLayout;

    public FLStaticTextView(Context context) {
        super(context);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLStaticTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the area to wrap around: {@code mode} {@link #WRAP_MODE_NARROW} narrows the lines within the
     * top {@code height} pixels to {@code width}; mode 0 turns wrapping off.
     */
    public void setWrapArea(int mode, int width, int height) {
        if (mode != wrapMode || width != wrapWidth || height != wrapHeight) {
            wrapMode = mode;
            wrapWidth = width;
            wrapHeight = height;
            requestLayout();
            invalidate();
        }
    }

    public void setTextColorResource(int colorResId) {
        setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    /** Aligns the text to the right (for right-to-left text) or back to the left, keeping the vertical gravity. */
    public void setRtlAlignment(boolean rtl) {
        setGravity((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) | (rtl ? Gravity.RIGHT : Gravity.LEFT));
    }

    /** Shows the text aligned for its language: right for right-to-left languages, else left. */
    public void setText(CharSequence text, String language) {
        String base = language == null ? null : language.split("-", 2)[0].toLowerCase(Locale.ROOT);
        setRtlAlignment(base != null && RTL_LANGUAGES.contains(base));
        setText(text);
    }

    private boolean isWrapping() {
        return wrapMode == WRAP_MODE_NARROW && wrapWidth > 0 && wrapHeight > 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        narrowLayout = null;
        restLayout = null;
        if (!isWrapping()) {
            return;
        }
        int fullWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (fullWidth <= 0) {
            return;
        }
        CharSequence text = getText();
        TextPaint paint = getPaint();
        int narrowWidth = Math.min(wrapWidth, fullWidth);
        StaticLayout narrow = new StaticLayout(text, paint, narrowWidth, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), false);
        // Lines that start inside the wrap height stay narrow.
        int lines = 0;
        while (lines < narrow.getLineCount() && narrow.getLineTop(lines) < wrapHeight) {
            lines++;
        }
        narrowLayout = narrow;
        narrowLineCount = lines;
        int narrowHeight = lines == 0 ? 0 : narrow.getLineTop(lines);
        int restStart = lines == 0 ? 0 : narrow.getLineEnd(lines - 1);
        int height = narrowHeight;
        if (restStart < text.length()) {
            restLayout = new StaticLayout(text, restStart, text.length(), paint, fullWidth,
                    Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), false);
            height += restLayout.getHeight();
        }
        height += getCompoundPaddingTop() + getCompoundPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (narrowLayout == null) {
            super.onDraw(canvas);
            return;
        }
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();
        canvas.save();
        canvas.clipRect(getCompoundPaddingLeft(), getCompoundPaddingTop(),
                getWidth() - getCompoundPaddingRight(), getHeight() - getCompoundPaddingBottom());
        canvas.translate(getCompoundPaddingLeft(), getCompoundPaddingTop());
        int narrowHeight = narrowLineCount == 0 ? 0 : narrowLayout.getLineTop(narrowLineCount);
        canvas.save();
        canvas.clipRect(0, 0, narrowLayout.getWidth(), narrowHeight);
        narrowLayout.draw(canvas);
        canvas.restore();
        if (restLayout != null) {
            canvas.translate(0, narrowHeight);
            restLayout.draw(canvas);
        }
        canvas.restore();
    }
}
