/*
 * A frame layout that overrides only the height it measures with. With a positive aspect ratio,
 * the height comes from the width and is forced exact, so the parent's height limit is ignored.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame layout whose height follows its width: height = width / aspect ratio (once a ratio is set).
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {

    /** Width divided by height; 0 means no fixed ratio. */
    protected float aspectRatio;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setAspectRatio(float aspectRatio) {
        // Setting an equal value skips the relayout.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A zero or negative ratio leaves measuring to FrameLayout unchanged.
        if (aspectRatio > 0) {
            // The width's size is used whatever its mode, and it can be 0 under UNSPECIFIED, which
            // gives height 0. Example: width 1200 with ratio 1.5 gives round(800) = 800.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(width / aspectRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
