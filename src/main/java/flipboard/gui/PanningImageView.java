/*
 * Shows one image scaled to the view's height and slides it horizontally from its left edge toward
 * its right edge, either as an animation (startPan) or in caller-driven steps (panBy). onMeasure
 * sizes the inner ImageView to the drawable's intrinsic size, scales it about its top-left corner
 * and derives panLimit, the translationX at which the image's right edge meets the view's right
 * edge. panFinished records that the limit was reached, so startPan does nothing until panBy moves
 * the image again. setImage loads a bitmap asynchronously and re-measures once loading completes.
 */
package flipboard.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.model.Image;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.ImageLoader;
import rx.android.schedulers.AndroidSchedulers;

public class PanningImageView extends LayoutHelperView {
    ImageView imageView;
    /**
     * Target translationX computed in onMeasure; negative whenever the scaled image is wider than
     * the view.
     */
    float panLimit;
    /**
     * Full pan time in milliseconds from android:duration, 0 when the attribute is absent.
     */
    int duration;
    boolean panFinished = false;
    /**
     * URL of the last fully loaded image; it starts empty so the first non-null image is
     * requested.
     */
    String currentUrl = "";

    public PanningImageView(Context context) {
        super(context);
        init(context, null);
    }

    public PanningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PanningImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PanningImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        imageView = new ImageView(context);
        // A top-left pivot keeps the scaled image anchored at the layout origin, so translationX
        // alone sets its horizontal position.
        imageView.setPivotX(0f);
        imageView.setPivotY(0f);
        addView(imageView);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PanningImageView);
            Drawable d = a.getDrawable(R.styleable.PanningImageView_android_src);
            int duration = a.getInt(R.styleable.PanningImageView_android_duration, 0);
            boolean hardwareLayer = a.getBoolean(R.styleable.PanningImageView_useHardwareLayer, false);
            a.recycle();
            this.duration = duration;

            if (d != null) {
                imageView.setImageDrawable(d);
            }

            if (hardwareLayer) {
                imageView.setLayerType(LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    public void setImage(final Image image) {
        // Skips null images and the URL already loaded (case-insensitive); currentUrl changes only
        // on completion, so repeated calls during a load each start a request.
        if (image == null || currentUrl.equalsIgnoreCase(image.getLargestAvailableUrl())) return;

        ImageLoader.newRequest(getContext())
                .load(image)
                .getOriginalBitmap()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<Bitmap>() {
                    @Override
                    public final void onNext(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public final void onCompleted() {
                        // Recording the URL and requesting layout only on completion makes
                        // onMeasure rescale for the new bitmap's intrinsic size.
                        currentUrl = image.getLargestAvailableUrl();
                        requestLayout();
                    }
                });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable image = imageView.getDrawable();
        int width = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int height = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // With no drawable the inner view simply fills this view.
        if (image == null) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        } else {
            width = image.getIntrinsicWidth();
            height = image.getIntrinsicHeight();
        }
        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Scale fits the image's height to the view. Example: view 1080x1920, image 1000x800 gives
        // scale 2.4, scaled width 2400 and panLimit -(2400-1080) = -1320.
        float scale = (float) getMeasuredHeight() / imageView.getMeasuredHeight();
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        this.panLimit = -(imageView.getMeasuredWidth() * scale - getMeasuredWidth());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Laid out at its unscaled size; the scale is applied when drawing, about the top-left
        // pivot.
        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
    }

    public final void startPan() {
        if (panFinished) return;
        if( imageView.getDrawable() == null ) return;

        // Posted, so translation and panLimit are read when the runnable runs, not at call time.
        post(new Runnable() {
            @Override
            public void run() {
                float t = imageView.getTranslationX();
                float r = PanningImageView.this.duration;
                // Remaining time is proportional to remaining distance: duration 10000, panLimit
                // -1320 and current -330 give (-990)*10000/(-1320) = 7500 ms.
                long newDuration = (long) ((panLimit - t) * r / panLimit);
                imageView.animate().translationX(panLimit)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(newDuration)
                        .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        // onAnimationEnd also follows a cancel, so the pan counts as finished only
                        // when the translation actually reached the limit.
                        if (imageView.getTranslationX() == panLimit) {
                            panFinished = true;
                        }

                    }});
            }
        });
    }

    public final void stopPan() {
        // Cancelling leaves the image at its current translation, so a later startPan resumes from
        // there with a shortened duration.
        imageView.animate().cancel();
    }

    public final void panBy(int amount) {
        float currentTranslation = imageView.getTranslationX();
        float specTranslation = currentTranslation - amount;
        // Positive amounts slide the image left toward panLimit and negative ones right toward 0,
        // clamped at each end; translation -1300, limit -1320 and amount 50 give -1350, clamped to
        // -1320.
        if (amount > 0) {
            if (currentTranslation > panLimit) {
                if (specTranslation < panLimit) {
                    imageView.setTranslationX(panLimit);
                    panFinished = true;
                } else {
                    imageView.setTranslationX(specTranslation);
                }
            } else {
                // Already at or beyond the limit: nothing moves and the pan is marked finished.
                panFinished = true;
                return;
            }
        } else {
            if (currentTranslation < 0) {
                if (specTranslation > 0) {
                    imageView.setTranslationX(0);
                } else {
                    imageView.setTranslationX(specTranslation);
                }
            } else {
                // Already at the start: there is nothing to move back.
                return;
            }
        }
        // Reached only after the image moved, so the finished flag is cleared and startPan may
        // animate again.
        panFinished = false;
    }
}
