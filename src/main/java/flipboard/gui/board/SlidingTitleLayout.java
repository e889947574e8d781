/*
 * Horizontal strip of page titles kept in step with a ViewPager: setPager registers a page-change
 * listener, and setElements fills an inner LinearLayout with one title view per provider entry.
 * Each scroll or selection goes through updateScrollState, which scrolls the strip by
 * interpolating between the left edges of the current and next titles and blends their text and
 * indicator colors by the scroll fraction. applyPageTransform separately moves, scales and hides
 * the whole strip for an outer page position. The last scroll state and the last transform are
 * both stored and replayed in onLayout, because child positions and the view width are only valid
 * after layout.
 */
package flipboard.gui.board;

import android.animation.FloatEvaluator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.ObjectPool;

import java.util.ArrayList;
import java.util.List;

public class SlidingTitleLayout extends HorizontalScrollView {

    private int itemLayout;
    private int itemSpacing;
    /**
     * Left margin of the first title, and also subtracted from each scroll target, so the title
     * being scrolled to ends up this far from the strip's left edge.
     */
    private int edgeInset;
    private int selectedTextColor;
    private int unselectedTextColor;
    private int indicatorColor;
    private int unselectedIndicatorColor;

    /**
     * Last pager scroll state, kept even when out of range so onLayout can replay it once children
     * have real positions.
     */
    private int currentPosition;
    private float positionOffset;
    /**
     * Arguments of the last applyPageTransform call; they start at zero, so a layout before any
     * call applies position 0 (unscaled, untranslated, visible).
     */
    private float pageOffset;
    private float pageScale;
    private float pageWidth;

    /**
     * Used as a plain linear interpolator (start + fraction * (end - start)) for scroll offsets
     * and scale, not for colors.
     */
    private final FloatEvaluator colorEvaluator = new FloatEvaluator();
    private final ObjectPool<Class> viewPool = new ObjectPool<Class>(1, 10);
    private final LinearLayout titleContainer;
    /**
     * Holds the same views in the same order as titleContainer's children, so index i matches page
     * i in both.
     */
    private final List<View> titleViews = new ArrayList<View>();

    private TitleProvider adapter;
    private ViewPager pager;
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Last state from onPageScrollStateChanged; 0 is ViewPager's idle state.
        private int scrollState;

        @Override
        public final void onPageScrolled(int position, float positionOffset, int offsetPixels) {
            int titleCount = titleContainer.getChildCount();
            // Ignores positions with no matching title, for example before setElements has run.
            if (titleCount != 0 && position >= 0 && position < titleCount) {
                updateScrollState(position, positionOffset);
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public final void onPageSelected(int position) {
            // While a drag or settle is in progress, onPageScrolled already moves the strip; only
            // a selection made while idle is applied here, with offset 0.
            if (scrollState == 0) {
                updateScrollState(position, 0);
            }
        }
    };
    private final View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            for (int i = 0, titleCount = titleContainer.getChildCount(); i < titleCount; i++) {
                // Finds the clicked title by identity among the children; its index is the page to
                // show, and setCurrentItem is skipped when that page is already current.
                if (view == titleContainer.getChildAt(i)) {
                    if (pager.getCurrentItem() != i) {
                        pager.setCurrentItem(i);
                    }
                    break;
                }
            }
        }
    };

    public SlidingTitleLayout(Context context) {
        this(context, null);
    }

    public SlidingTitleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.itemLayout = R.layout.sliding_title;
        this.itemSpacing = getResources().getDimensionPixelSize(R.dimen.item_space_more);
        this.edgeInset = getResources().getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside);
        this.selectedTextColor = ContextCompat.getColor(getContext(), R.color.black);
        this.unselectedTextColor = ContextCompat.getColor(getContext(), R.color.gray_light);
        this.indicatorColor = ContextCompat.getColor(getContext(), R.color.brand_red);
        // Color int 0 is fully transparent, so indicator lines of unselected titles are not drawn.
        this.unselectedIndicatorColor = 0;

        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        titleContainer = new LinearLayout(context);
        // Forced left-to-right so child order and getLeft values follow page order in every
        // locale, which the scroll math relies on.
        titleContainer.setLayoutDirection(0 /*LAYOUT_DIRECTION_LTR*/);
        addView(titleContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setPager(ViewPager pager) {
        // The listener moves from the old pager to the new one so only one pager drives the strip;
        // pager must not be null here.
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(this.pageChangeListener);
        }
        pager.addOnPageChangeListener(this.pageChangeListener);

        this.pager = pager;
    }

    public void setElements(final TitleProvider titleProvider) {
        for (int i = 0, titleCount = titleContainer.getChildCount(); i < titleCount; i++) {
            viewPool.release(View.class, titleContainer.getChildAt(i));
        }
        titleContainer.removeAllViews();
        titleViews.clear();
        // Reads the pager, so setPager has to be called before setElements.
        int currentPosition = pager.getCurrentItem();

        final int titleCount = titleProvider.getTitleCount();
        for (int i = 0; i < titleCount; i++) {
            View titleView = viewPool.acquire(View.class, View.class);
            // A view taken from the pool keeps the click listener it got when first inflated; only
            // newly inflated views need it set.
            if (titleView == null) {
                titleView = LayoutInflater.from(getContext()).inflate(itemLayout, titleContainer, false);
                titleView.setOnClickListener(titleClickListener);
            }
            final TextView textView = (TextView) titleView.findViewById(R.id.sliding_title_text_view);
            final View indicatorLine = titleView.findViewById(R.id.sliding_title_indicator_line);

            CharSequence title = titleProvider.getTitle(i);

            // adjust layout parameters
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
            // Example: screen width 1080 and edgeInset 48 give maxWidth 1032; a full-width title
            // measuring 400 px gets width 1032, one measuring 1200 px falls back to WRAP_CONTENT.
            int maxWidth = DisplayUtil.getScreenWidth() - edgeInset;
            if (titleProvider.isFullWidth(i)) {
                float expectedSpan;
                if (title == null) {
                    expectedSpan = 0;
                } else {
                    TransformationMethod transformationMethod = textView.getTransformationMethod();
                    // Measures the text after its transformation method, so the measured width
                    // matches what the TextView will draw.
                    CharSequence titleSequence = transformationMethod != null ? transformationMethod.getTransformation(title, textView) : title;
                    expectedSpan = textView.getPaint().measureText(titleSequence.toString());
                }
                if (expectedSpan > maxWidth) {
                    layoutParams.width = LayoutParams.WRAP_CONTENT;
                } else {
                    layoutParams.width = maxWidth;
                }
            } else {
                layoutParams.width = LayoutParams.WRAP_CONTENT;
            }
            // Only the first title carries the edge inset on the left; spacing is added to the
            // right of every title except the last and empty ones.
            layoutParams.leftMargin = i == 0 ? edgeInset : 0;
            if (!TextUtils.isEmpty(title) && i != titleCount - 1) {
                layoutParams.rightMargin = itemSpacing;
            } else {
                layoutParams.rightMargin = 0;
            }

            // setup text view
            textView.setText(title);
            textView.setTextColor(i == currentPosition ? selectedTextColor : unselectedTextColor);

            // setup indicator line
            indicatorLine.setBackgroundColor(i == currentPosition ? indicatorColor : unselectedIndicatorColor);

            titleContainer.addView(titleView);
            titleViews.add(titleView);
        }
        // The provider is stored only after the views exist; before that the container is empty
        // and updateScrollState returns before it reads the provider.
        adapter = titleProvider;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pager != null) {
            updateScrollState(pager.getCurrentItem(), 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Replays the stored state because the children's left edges may have changed during
        // layout.
        updateScrollState(currentPosition, positionOffset);
        applyPageTransform(pageOffset, pageScale, pageWidth);
    }

    private void updateScrollState(int position, float positionOffset) {
        currentPosition = position;
        this.positionOffset = positionOffset;

        int titleCount = titleContainer.getChildCount();
        // The state is already saved above, so an out-of-range position is applied later when
        // titles exist.
        if (titleCount == 0 || position < 0 || position >= titleCount) {
            return;
        }

        // Scroll target for a title: its left edge minus edgeInset minus the provider's offset for
        // that index.
        int currentTitleLeft = titleContainer.getChildAt(position).getLeft() - edgeInset - adapter.getTitleOffset(position);
        int nextPosition = position + 1;
        if (nextPosition < titleCount) {
            int nextTitleLeft = titleContainer.getChildAt(nextPosition).getLeft() - edgeInset - adapter.getTitleOffset(nextPosition);
            // Example: targets 0 and 300 for the current and next title with positionOffset 0.5
            // give scrollTo(150, 0); the last title has no next one and scrolls straight to its
            // own target.
            int left = colorEvaluator.evaluate(positionOffset, currentTitleLeft, nextTitleLeft).intValue();
            scrollTo(left, 0);
        } else {
            scrollTo(currentTitleLeft, 0);
        }

        // update text and indicator
        for (int i = 0, size = titleViews.size(); i < size; i++) {
            View titleView = titleViews.get(i);
            TextView textView = (TextView) titleView.findViewById(R.id.sliding_title_text_view);
            View indicatorLine = titleView.findViewById(R.id.sliding_title_indicator_line);

            // Titles the provider marks as highlighted never follow the selection; they and all
            // titles other than position and position + 1 get the plain unselected colors below.
            if (adapter == null || !adapter.isHighlighted(i)) {
                if (i == position) {
                    textView.setTextColor(DisplayUtil.blendColors(selectedTextColor, unselectedTextColor, positionOffset));
                    indicatorLine.setBackgroundColor(DisplayUtil.blendColors(indicatorColor, unselectedIndicatorColor, positionOffset));
                    continue;
                } else if (i == position + 1) {
                    // Same blend as for the current title with the endpoints swapped, so as one
                    // title fades the next gains color by the same fraction.
                    textView.setTextColor(DisplayUtil.blendColors(unselectedTextColor, selectedTextColor, positionOffset));
                    indicatorLine.setBackgroundColor(DisplayUtil.blendColors(unselectedIndicatorColor, indicatorColor, positionOffset));
                    continue;
                }
            }
            textView.setTextColor(unselectedTextColor);
            indicatorLine.setBackgroundColor(unselectedIndicatorColor);
        }
    }

    public final void applyPageTransform(float position, float show, float containerWidth) {
        this.pageOffset = position;
        pageScale = show;
        pageWidth = containerWidth;

        int visibility;
        // Position in [-1, 0]: unscaled, and shifted right by -position times this view's width;
        // for example -0.5 with width 1000 gives translationX 500.
        if (-1 <= position && position <= 0) {
            setScaleX(1);
            setScaleY(1);
            setTranslationX(-position * getWidth());
            visibility = 0;
        } else {
            if (0 < position && position <= 1) {
                // Scale runs linearly from 1 at position 0 to show at position 1, pivoting on the
                // left edge; for example show 0.8 at position 0.5 gives 0.9.
                float scale = colorEvaluator.evaluate(position, 1, show);
                setPivotX(0);
                setScaleX(scale);
                setScaleY(scale);
                setTranslationX(position * containerWidth);
                // Hidden once the page is all but fully off, at 0.999 or more.
                if (position >= 0.999f) {
                    visibility = View.INVISIBLE;
                } else {
                    visibility = View.VISIBLE;
                }
            } else {
                // Any position outside [-1, 1] leaves the current transform and visibility
                // unchanged.
                return;
            }
        }

        setVisibility(visibility);
    }
}
