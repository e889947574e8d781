/*
 * Shows a page scrubber row with an audio button at the left edge, then a centered cluster of left
 * label, seek bar and right label, then a loading spinner, with a compose button at the right
 * edge. Every child is bottom-aligned and vertically centered in a band as tall as the tallest
 * child. Pages map onto a fixed 0–10000 seek bar range. setPosition turns a page into progress,
 * and user drags turn progress back into a page reported through PositionListener. numberOfPages
 * drives both that mapping and the seek bar's maximum width. Mutators assert that they run on the
 * UI thread.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.app.R;
import flipboard.util.ShareUtil;

public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {

    /**
     * Receives page indexes from 0 to numberOfPages - 1, derived from seek bar progress, and only
     * for user drags that change the page.
     */
    public interface PositionListener {

        /**
         * @param position The position in number of pages.
         */
        void onPositionChanged(int position);
    }

    private SeekBar seekBar;
    private FLBusyView spinner;

    private FLStaticTextView leftLabel;
    private FLStaticTextView rightLabel;
    private PositionListener listener;
    private View composeButton;
    private View audioButton;

    /**
     * The tallest height of all the child views, including the height of the scrubber bar.
     */
    private int measuredChildHeight;

    /**
     * The current page index. setPosition and drawForPage use it, and onProgressChanged uses it to
     * drop repeated pages.
     */
    private int position = 0;
    /**
     * Defaults to 5 until setNumberOfPages is called. Both the progress mapping and the seek bar
     * width cap depend on it.
     */
    private int numberOfPages = 5;

    public SectionScrubber(Context context) {
        super(context);
        initViews();
    }

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SectionScrubber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.section_scrubber, this);
        leftLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_left_label);
        rightLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_right_label);
        seekBar = (SeekBar) findViewById(R.id.section_scrubber);
        seekBar.setOnSeekBarChangeListener(this);
        // Every page count shares this fixed progress range, and setPosition and onProgressChanged
        // scale pages against it.
        seekBar.setMax(10000);
        spinner = (FLBusyView) findViewById(R.id.section_scrubber_spinner);
        composeButton = findViewById(R.id.section_scrubber_compose);
        audioButton = findViewById(R.id.section_scrubber_audio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measuredChildHeight = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The labels and compose button are measured at natural size only when they are not GONE.
        // A GONE child keeps its previous measurements, which the later steps still read.
        if (leftLabel.getVisibility() != GONE) {
            leftLabel.measure(unspecified, unspecified);
        }
        if (rightLabel.getVisibility() != GONE) {
            rightLabel.measure(unspecified, unspecified);
        }
        if (composeButton.getVisibility() != GONE) {
            composeButton.measure(unspecified, unspecified);
        }
        // Measure the spinner square, sized to the compose button's height.
        int spinnerSize = MeasureSpec.makeMeasureSpec(composeButton.getMeasuredHeight(), MeasureSpec.EXACTLY);
        spinner.measure(spinnerSize, spinnerSize);
        int middleChildWidth = composeButton.getMeasuredWidth();
        middleChildWidth += spinner.getMeasuredWidth();

        // The audio button is measured whatever its visibility.
        audioButton.measure(unspecified, unspecified);

            // The left label is left out of this height, although getMaxChildHeight still counts
            // it.
            measuredChildHeight = Math.max(spinner.getMeasuredHeight(), composeButton.getMeasuredHeight());
            measuredChildHeight = Math.max(measuredChildHeight, audioButton.getMeasuredHeight());
            measuredChildHeight = Math.max(measuredChildHeight, rightLabel.getMeasuredHeight());

        // Space reserved on each side of the cluster: the compose-plus-spinner width plus two item
        // spaces. Reserving it on both sides keeps the seek bar centered.
        int seekbarMaxWidth = 2 * getResources().getDimensionPixelSize(R.dimen.item_space) + middleChildWidth;
        // E.g. width 1080, labels 80 each, compose 100, spinner 100, item_space 10 and
        // item_space_mini 5 give a reserve of 220 and a seek bar width of 1080-80-80-440-5 = 475.
        int seekbarWidth = width - leftLabel.getMeasuredWidth() - rightLabel.getMeasuredWidth() -
                seekbarMaxWidth * 2 - getResources().getDimensionPixelSize(R.dimen.item_space_mini);

        // The layout height is used as an exact pixel size, so the seek bar's layout must give it
        // a fixed height.
        int seekBarHeight = seekBar.getLayoutParams().height;
        measuredChildHeight = Math.max(measuredChildHeight, seekBarHeight);

        // Limit the scrubber width to one dot per page.
        Drawable dot = ResourcesCompat.getDrawable(getResources(), R.drawable.scrub_graydot_single, null);
        // E.g. a 20px dot with 5 pages caps the bar at 100px, so the 475 above shrinks to 100.
        int maxSeekbarWidth = dot.getMinimumWidth() * numberOfPages;
        int finalSeekBarWidth = Math.min(maxSeekbarWidth, seekbarWidth);
        seekBar.measure(MeasureSpec.makeMeasureSpec(finalSeekBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(seekBarHeight, MeasureSpec.EXACTLY));

        // The view's height comes from all children, while measuredChildHeight leaves out the left
        // label.
        setMeasuredDimension(width, getMaxChildHeight());
    }

    /**
     * Scans every child, whatever its visibility.
     */
    private int getMaxChildHeight() {
        int max = 0;
        for (int i = getChildCount() - 1; i >= 0; --i) {
            max = Math.max(getChildAt(i).getMeasuredHeight(), max);
        }
        return max;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        // Children are centered within a band as tall as the tallest child, at the bottom of the view
        int maxHeight = getMaxChildHeight();
        int middleChildWidth = composeButton.getMeasuredWidth() + spinner.getMeasuredWidth();

        // The width reserved on the left mirrors the space the spinner and compose button take on
        // the right, which centers the cluster.
        int leftLabelSpace = middleChildWidth;
        // Lay out the audioButton at the left edge
        int[] positions = computeChildBounds(audioButton, maxHeight, height);
        audioButton.layout(0, positions[0], audioButton.getMeasuredWidth(), positions[1]);

        int usedWidth = (leftLabelSpace * 2) + leftLabel.getMeasuredWidth() + seekBar.getMeasuredWidth() + this.rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space) * 2;
        // The cluster starts after the reserved left space plus half the leftover width. E.g.
        // width 1080, middle 200, labels 80 each, seek bar 100 and item_space 10 give usedWidth
        // 680 and left 200+200 = 400.
        int left = leftLabelSpace + ((r - l) - usedWidth) / 2;
        if (leftLabel.getVisibility() != GONE) {
            positions = computeChildBounds(leftLabel, maxHeight, height);
            leftLabel.layout(left, positions[0], left + leftLabel.getMeasuredWidth(), positions[1]);
            left += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);
        } else {
            // The gap is advanced even when the left label is GONE, using its last measured width.
            left += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);
        }

        positions = computeChildBounds(seekBar, maxHeight, height);
        seekBar.layout(left, positions[0], left + seekBar.getMeasuredWidth(), positions[1]);
        left += seekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);

        if (this.rightLabel.getVisibility() != GONE) {
            positions = computeChildBounds(this.rightLabel, maxHeight, height);
            this.rightLabel.layout(left, positions[0], left + this.rightLabel.getMeasuredWidth(), positions[1]);
        }
        // The spinner follows the right label after a mini gap, whether or not the label is shown.
        left += this.rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        positions = computeChildBounds(spinner, maxHeight, height);
        spinner.layout(left, positions[0], left + spinner.getMeasuredWidth(), positions[1]);

        if (composeButton.getVisibility() != GONE) {
            int right = r - l;
            positions = computeChildBounds(composeButton, maxHeight, height);
            composeButton.layout(right - composeButton.getMeasuredWidth(), positions[0], right, positions[1]);
        }
    }

    /**
     * Returns a top and bottom that center the child in a band maxChildHeight tall at the view's
     * bottom. E.g. view 60, band 40 and child 20 give a bottom of 50 and a top of 30, centered in
     * 20..60. Integer division drops an odd pixel.
     */
    private static int[] computeChildBounds(View child, int maxChildHeight, int viewHeight) {
        int maxDelta = maxChildHeight - child.getMeasuredHeight();
        int verticalCenter = viewHeight - maxDelta / 2;
        return new int[] { verticalCenter - child.getMeasuredHeight(), verticalCenter };
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    /**
     * A new count changes both the seek bar's maximum width and the progress scale, so this
     * requests layout and re-applies the current page. An unchanged count does nothing.
     */
    public void setNumberOfPages(int numberOfPages) {
        ShareUtil.assertOnUiThread("SectionScrubber:setNumberOfPages");
        if (numberOfPages != this.numberOfPages) {
            this.numberOfPages = numberOfPages;
            seekBar.requestLayout();
            setPosition(this.position);
        }
    }

    public void setPosition(int position) {
        ShareUtil.assertOnUiThread("SectionScrubber:setPosition");
        // E.g. with 5 pages, page 2 gives 2/4 = 0.5, times 10000 = progress 5000. setProgress
        // reports fromUser as false, which onProgressChanged ignores, so programmatic moves never
        // reach the listener.
        float positionPercentage = position * 1f / (numberOfPages - 1);
        // SeekBar takes a position from a int range consisting of 0-10000
        int positionInt = Math.round(positionPercentage * seekBar.getMax());
        seekBar.setProgress(positionInt);
        this.position = position;
    }

    /**
     * Hiding uses INVISIBLE, so the spinner keeps its slot and the row doesn't shift.
     */
    public void setLoading(boolean loading) {
        ShareUtil.assertOnUiThread("SectionScrubber:setLoading");
        if (loading) {
            spinner.setVisibility(VISIBLE);
        } else {
            spinner.setVisibility(INVISIBLE);
        }
    }

    public void setLeftLabelClick(View.OnClickListener click) {
        leftLabel.setOnClickListener(click);
    }

    public void setRightLabelClick(View.OnClickListener click) {
        rightLabel.setOnClickListener(click);
    }

    /**
     * Draws the view using the specified page. Because the seekbar's progress drawable depends on its progress,
     * the current position is temporarily replaced and restored after drawing.
     */
    public final void drawForPage(Canvas canvas, int page) {
        ShareUtil.assertOnUiThread("SectionScrubber:drawForPage");
        // Only the audio button requires VISIBLE; the labels and compose button are drawn unless
        // GONE. The spinner is never drawn. Each child is translated to its laid-out position
        // first.
        if (audioButton.getVisibility() == VISIBLE) {
            canvas.save();
            canvas.translate(audioButton.getLeft(),  audioButton.getTop());
            audioButton.draw(canvas);
            canvas.restore();
        }

        if (leftLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(leftLabel.getLeft(),  leftLabel.getTop());
            leftLabel.draw(canvas);
            canvas.restore();
        }
        if (rightLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(rightLabel.getLeft(),  rightLabel.getTop());
            rightLabel.draw(canvas);
            canvas.restore();
        }
        if (composeButton.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(composeButton.getLeft(),  composeButton.getTop());
            composeButton.draw(canvas);
            canvas.restore();
        }
        // The seek bar is drawn with the requested page's progress, and then the original page is
        // restored. Because this goes through setPosition, position is changed and reset too.
        int originalPosition = position;
        setPosition(page);
        canvas.save();
        canvas.translate(seekBar.getLeft(),  seekBar.getTop());
        seekBar.draw(canvas);
        setPosition(originalPosition);
        canvas.restore();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are mapped back, using page = round((numberOfPages - 1) * progress /
        // 10000). E.g. progress 6300 with 5 pages gives round(2.52) = 3.
        if (fromUser) {
            int pagePosition = (int) Math.round(1.0 * (numberOfPages - 1) / 10000.0 * progress);
            // position is updated only when a listener is set and the page differs, so drags
            // within one page send no repeat events.
            if (listener != null && pagePosition != position) {
                position = pagePosition;
                listener.onPositionChanged(position);
            }
        }
    }

    /**
     * The value from the last onMeasure, which leaves out the left label.
     */
    public int getMeasuredChildHeight() {
        return measuredChildHeight;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setScrubberListener(PositionListener pagePositionListener) {
        this.listener = pagePositionListener;
    }
}
