/*
 * Shows a horizontally paged carousel built from a ViewPager, with an optional page indicator, an
 * optional header and an optional bouncing chevron layered above it. setViewAdapter must be called
 * before setItems, or setItems throws. The inner adapter asks the ItemViewFactory for page views,
 * reuses them through a pool keyed by view type, and records live pages by position. onMeasure
 * derives the item size from the available height, and the adapter and page transformer pass that
 * size and the scroll offset to CarouselItem pages. Each scroll callback recolours the header,
 * fades its background between dark and light pages, moves the indicator and forwards to an
 * external listener.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.FlipboardActivity2;
import flipboard.gui.board.BoardActions;
import flipboard.gui.section.item.SectionItem;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.app.R;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.ObjectPool;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.cache.MeteredPage;

import java.util.ArrayList;
import java.util.List;

/**
 * A carousel view with paginated items.
 */
public class CarouselView extends LayoutHelperView implements ViewPager.OnPageChangeListener, MeteredPage {

    /**
     * Created once and reused for the view's lifetime; setItems and setViewAdapter change its
     * contents and factory rather than replacing it.
     */
    private final CarouselPagerAdapter adapter = new CarouselPagerAdapter();
    /**
     * Cast from the constructor's context in init, so the view must be created with a
     * FlipboardActivity2 context.
     */
    private FlipboardActivity2 activity;

    public SyncedViewPager viewPager;

    /**
     * Written by onMeasure and read by the adapter and page transformer, so both are 0 until the
     * first measure pass.
     */
    int itemWidth;
    int itemHeight;
    /**
     * Both values come through StringUtil.clamp with bounds 0 and 1 in init, and default to 1 when
     * the attribute is absent.
     */
    private float aspectRatio;
    private float itemScale;

    /**
     * Receives every pager callback this view handles; in onPageSelected it is told before the
     * chevron is updated.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Stays null unless the indicatorStyle attribute is non-empty, and every use checks for that.
     */
    private PageIndicator indicator;

    // Header and its child views.
    private View headerView;
    /**
     * Stays null until addChevron is called; onMeasure, onLayout and onPageSelected all tolerate
     * null.
     */
    private ImageView chevronView;
    /**
     * The four header views are assigned only by bindHeader; tintForPage skips them while they are
     * still null.
     */
    private FLTextView pageCountView;
    private FLTextView titleView;
    private FLTextView subtitleView;
    private ImageView optOutView;

    public CarouselView(Context context) {
        super(context);
        init(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.pageChangeListener = onPageChangeListener;
    }

    private void init(Context context, AttributeSet attrs) {
        activity = (FlipboardActivity2) context;

        float aspectRatio = 1;
        float itemScale = 1;
        // Zero-dp default spacing, replaced by the itemSpacing attribute when one is given.
        int pageMargin = DisplayUtil.dpToPx(0, context);
        String indicatorStyle = null;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CarouselView);

            aspectRatio = StringUtil.clamp(a.getFloat(R.styleable.CarouselView_itemAspectRatio, 1), 0, 1);
            itemScale = StringUtil.clamp(a.getFloat(R.styleable.CarouselView_itemScale, 1), 0, 1);
            pageMargin = a.getDimensionPixelSize(R.styleable.CarouselView_itemSpacing, pageMargin);
            indicatorStyle = a.getString(R.styleable.CarouselView_indicatorStyle);

            // The TypedArray has to be recycled once its values have been read.
            a.recycle();
        }
        this.aspectRatio = aspectRatio;
        this.itemScale = itemScale;

        // Zeroed so that children are laid out from the view's own edges.
        setPadding(0, 0, 0, 0);

        // Add the ViewPager first, so it's on the bottom
        viewPager = new SyncedViewPager(context);
        viewPager.setPageMargin(pageMargin);
        viewPager.setOverScrollMode(OVER_SCROLL_NEVER);
        // This view receives the pager's scroll and selection callbacks and relays them to
        // pageChangeListener.
        viewPager.setOnPageChangeListener(this);
        // As the first child the pager draws beneath the indicator, header and chevron, which are
        // added later.
        addView(viewPager);

        // Show the page indicator if it's enabled
        if (!TextUtils.isEmpty(indicatorStyle)) {
            indicator = new PageIndicator(context, indicatorStyle, this);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Leaves room for a header; bindHeader resets this margin to 0 once a real header is
            // inflated.
            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.storyboard_header_space), 0, 0);
            addView(indicator, layoutParams);
        }
        // Every page scroll passes through CarouselPageTransformer, which shifts CarouselItem
        // pages.
        viewPager.setPageTransformer(true, new CarouselPageTransformer());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Measure the header and chevron before sizing the items
        measureView(headerView, widthMeasureSpec, heightMeasureSpec);
        measureView(chevronView, widthMeasureSpec, heightMeasureSpec);

        int availableHeight = heightSize;
        if (indicator != null) {
            measureChildWithMargins(indicator, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // The indicator's height is subtracted twice. Example: height 1000, indicator 20,
            // itemScale 0.8 and aspectRatio 0.75 give an available height of 960, itemHeight 768
            // and itemWidth 576.
            availableHeight -= indicator.getMeasuredHeight() * 2;
        }

        itemHeight = (int) (availableHeight * itemScale);
        itemWidth = (int) (itemHeight * aspectRatio);

        // The pager always gets the full width and height exactly, even though items are sized
        // from the reduced height.
        int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        viewPager.measure(widthSpec, heightSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        int top = 0;
        // The header starts at the top, and the value returned by layoutChild becomes the
        // indicator's top, placing the indicator directly below the header.
        top = layoutChild(headerView, top, 0, width, Gravity.CENTER);
        layoutChild(indicator, top, 0, width, Gravity.CENTER);
        // The pager spans the whole view from the top, so the header and indicator overlap it.
        layoutChild(viewPager, 0, 0, width, Gravity.CENTER);

        // The chevron sits item_space_more in from the right edge and is centred across the full
        // height.
        int right = width - getResources().getDimensionPixelSize(R.dimen.item_space_more);
        layoutChildFromRight(chevronView, right, 0, b - t, Gravity.CENTER);
    }

    /**
     * Sets the adapter on the pager; the offscreen limit of 2 keeps up to two pages on each side
     * alive, and those are the only pages getActiveView can return.
     */
    public void setViewAdapter(ItemViewFactory factory) {
        adapter.factory = factory;
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     * Replaces every item, resets the indicator to page 0 and runs onPageSelected(0), which tells
     * the listener about page 0 and restarts the chevron animation.
     */
    public void setItems(List items) {
        if (adapter.factory == null) {
            throw new IllegalStateException("ViewAdapter not found! Must call setViewAdapter() first.");
        }
        adapter.items.clear();
        adapter.items.addAll(items);
        adapter.notifyDataSetChanged();
        if (indicator != null) {
            indicator.setIndicatorCount(adapter.getCount());
            indicator.setPosition(0, 0);
        }
        onPageSelected(0);
    }

    /**
     * @return true if the page at index is a video page or has a dark background
     */
    public final boolean isVideoPage(final int index) {
        // Pages that are not instantiated or not a SectionItem count as light pages. getActiveView
        // returns null for pages outside the pager's offscreen range.
        View view = adapter.getActiveView(index);
        if (!(view instanceof SectionItem)) {
            return false;
        }
        SectionItem item = (SectionItem) view;
        // A page counts as dark if its view reports a dark background or its item is a video; a
        // null item is not treated as a video.
        return item.hasDarkBackground() || (item.getItem() != null && item.getItem().isVideo());
    }

    /**
     * Despite the parameter names, defaultColor is used on pages isVideoPage reports as dark and
     * videoColor on light ones. Mid-scroll, the colour is blended from the leaving page's colour
     * toward page + 1's colour, using positionOffset as the ratio.
     */
    private void tintForPage(View view, int page, float positionOffset, int defaultColor, int videoColor) {
        if (view != null) {
            int baseColor = (ContextCompat.getColor(getContext(), defaultColor));
            int videoTextColor = ContextCompat.getColor(getContext(), videoColor);
            int colorToUse;
            // An offset of exactly 0 means the pager is at rest on page, so no blending is needed.
            if (positionOffset == 0) {
                colorToUse = isVideoPage(page) ? baseColor : videoTextColor;
            } else {
                // Blend the title color between pages - the "out" page and either the current page (if it's a video) or the destination page
                int outPageColor = isVideoPage(page) ? baseColor : videoTextColor;
                int inPageColor = isVideoPage(page + 1) ? baseColor : videoTextColor;
                colorToUse = DisplayUtil.blendColors(outPageColor, inPageColor, positionOffset);
            }
            // Only text views and image views are tinted: text through its text colour, images
            // through a colour filter.
            if (view instanceof FLTextView) {
                ((FLTextView) view).setTextColor(colorToUse);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(colorToUse);
            }
        }
    }

    @Override
    public final void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
        // Adjust the color of the text to blend in with the background, which might change to a video
        if (headerView != null) {
            if (pageCountView != null) {
                // Refreshed on every scroll callback. Example: pageIndex 2 with 5 items passes 3
                // and 5 to the format string.
                pageCountView.setText(StringFormatter.format(getContext().getString(R.string.page_count_m_of_n_format), pageIndex + 1,
                        adapter.getCount()));
            }
            tintForPage(titleView, pageIndex, positionOffset, R.color.white, R.color.text_black);
            tintForPage(subtitleView, pageIndex, positionOffset, R.color.white_70, R.color.gray_medium);
            tintForPage(pageCountView, pageIndex, positionOffset, R.color.white, R.color.brand_red);
            tintForPage(optOutView, pageIndex, positionOffset, R.color.white, R.color.gray_light);

            // The header layout must supply a background; mutate() lets the alpha change without
            // altering other users of the same drawable's state.
            Drawable headerViewBackground = headerView.getBackground();

            // Fade the header background between video and non-video pages
            if (positionOffset == 0) {
                // At rest the background is fully opaque over a dark page and fully transparent
                // over a light one.
                headerViewBackground.mutate().setAlpha(isVideoPage(pageIndex) ? 0xFF : 0);
            } else if (isVideoPage(pageIndex) != isVideoPage(pageIndex + 1)) {
                // Example: going from a light page to a dark one at offset 0.3 gives alpha
                // (int)(255 × 0.3) = 76; going from dark to light at 0.3 gives (int)(255 × 0.7) =
                // 178.
                float nextAlpha = isVideoPage(pageIndex + 1) ? positionOffset : 1.0f - positionOffset;
                headerViewBackground.mutate().setAlpha((int) (0xFF * nextAlpha));
            }
        }

        if (indicator != null) {
            indicator.setPosition(pageIndex, positionOffset);
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(pageIndex, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageSelected(int position) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
        // The chevron is only visible on page 0; every other page clears its animation and hides
        // it.
        if (chevronView != null) {
            // Remove chevron after first view
            if (position == 0) {
                startChevronAnimation();
            } else {
                chevronView.setAnimation(null);
                chevronView.setVisibility(GONE);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Remembers the last value passed to setActive, so restoreBackGesture runs only when leaving
     * fullscreen, not on repeated inactive calls.
     */
    private boolean fullscreen = false;

    @Override
    public final boolean setActive(boolean fullscreen) {
        if (fullscreen) {
            activity.disableBackGesture();
        } else if (this.fullscreen) {
            activity.restoreBackGesture();
        }
        this.fullscreen = fullscreen;
        return fullscreen;
    }

    final class CarouselPagerAdapter extends PagerAdapter {
        ItemViewFactory factory;
        final List items = new ArrayList();
        /**
         * Holds detached page views, keyed by the factory's view type, so they can be handed back
         * to getView.
         */
        private final ObjectPool<Integer> viewPool = new ObjectPool<Integer>(10, 3);
        /**
         * Live page views keyed by adapter position; entries are added in instantiateItem and
         * removed in destroyItem.
         */
        final SparseArray<View> activeViews = new SparseArray<View>();

        @Override
        public final int getCount() {
            return items.size();
        }

        private Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = getItem(position);

            // Any pooled view of the matching type is offered to the factory as contentView to
            // reuse.
            View convertView = viewPool.get(factory.getItemViewType(item), View.class);
            convertView = factory.getView(item, convertView, container);

            // Let view know of its dimensions
            if (convertView instanceof CarouselView.CarouselItem) {
                CarouselItem carouselItem = (CarouselItem) convertView;
                // Uses the size from the most recent onMeasure.
                carouselItem.setSize(itemWidth, itemHeight);
            }
            container.addView(convertView);
            // A later instantiation at the same position replaces the earlier entry.
            activeViews.put(position, convertView);
            return convertView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            activeViews.remove(position);
            // The view type is recomputed from whatever item is at this position now, and the view
            // is returned to the pool under that type.
            viewPool.put(factory.getItemViewType(getItem(position)), object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the page view itself as its key, so identity is the match.
            return view == obj;
        }

        /**
         * @param index adapter index to look up
         * @return view
         */
        public final View getActiveView(int index) {
            return activeViews.get(index);
        }
    }

    /**
     * Offsets pages while scrolling and passes the offset on to carousel items.
     */
    final class CarouselPageTransformer implements ViewPager.PageTransformer {
        @Override
        public final void transformPage(View page, float position) {
            // Offset horizontal scrolling so slightly hidden content bleeds onto the correct side.
            if (page instanceof CarouselItem) {
                CarouselItem carouselItem = (CarouselItem) page;

                // The width difference times 2 is divided by 3 as int arithmetic. Example: page
                // width 1000 and itemWidth 700 give 200, so position 0.5 shifts the page by -100
                // px and position -1 shifts it by +200 px.
                float translationX = -position * (((page.getWidth() - itemWidth) * 2) / 3);
                page.setTranslationX(translationX);
                carouselItem.setOffset(position);
            }
        }
    }

    /**
     * getItemViewType picks the pool bucket; getView receives the item, a pooled view of that type
     * to reuse, and the pager as parent.
     */
    public interface ItemViewFactory<T> {
        int getItemViewType(T item);

        View getView(T item, View contentView, ViewGroup parent);
    }

    /**
     * Item interface that allows getting some extra hints on layout positioning.
     */
    public interface CarouselItem {
        void setOffset(float itemOffset);

        void setSize(int width, int height);
    }

    /**
     * Inflates the carousel header if needed and binds the title, subtitle, page count and opt-out button.
     * @param section section that links will be relative to
     * @param item item to display
     */
    public final void bindHeader(final Section section, final FeedItem item) {
        // When the item has no title nothing is bound, and an existing header keeps its earlier
        // content.
        final String title = item.getTitle();
        if (!TextUtils.isEmpty(title)) {
            FeedItemRenderHints groupRenderHints = item.getGroupRenderHints();
            String subtitle = groupRenderHints != null ? groupRenderHints.subtitle : null;

            if (headerView == null) {
                // Inflated only once and reused on later binds; the child added last draws above
                // the pager.
                headerView = LayoutInflater.from(getContext()).inflate(R.layout.storyboard_header, this, false);
                addView(headerView);
                // The indicator's top margin was reserved for a header, and onLayout now places
                // the indicator below the real header, so the margin is dropped.
                if (indicator != null) {
                    ((ViewGroup.MarginLayoutParams) indicator.getLayoutParams()).topMargin = 0;
                }
            }

            // Bind text views
            final FLTextView titleView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_title);
            final FLTextView subtitleView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_subtitle);
            final ImageView optOutView = (ImageView) headerView.findViewById(R.id.storyboard_carousel_header_opt_out);
            final FLTextView pageCountView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_page);

            // Set values
            titleView.setText(title);
            // Uses the current item count, so binding after setItems shows the correct total;
            // onPageScrolled updates it afterwards.
            pageCountView.setText(StringFormatter.format(getContext().getString(R.string.page_count_m_of_n_format), 1,
                    adapter.getCount()));

            // Align the page count with the bottom of the subtitle (or title) and to the start of the opt-out button (or spacer)
            final RelativeLayout.LayoutParams pageCountLayoutParams = (RelativeLayout.LayoutParams) pageCountView.getLayoutParams();
            int anchorId;
            // Without a subtitle the page count aligns with the title's bottom edge; otherwise it
            // aligns with the subtitle's.
            if (TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(GONE);
                anchorId = R.id.storyboard_carousel_title;
            } else {
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText(subtitle);
                anchorId = R.id.storyboard_carousel_subtitle;
            }

            final FeedSectionLink optOutSectionLink = item.getOptOutSectionLink();
            int toLeftOfId;
            if (optOutSectionLink != null) {
                optOutView.setVisibility(VISIBLE);
                optOutView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BoardActions.showHideFranchiseDialog((FlipboardActivity2) getContext(), section, item, optOutSectionLink,
                                titleView.getText().toString());
                    }
                });
                toLeftOfId = R.id.storyboard_carousel_header_opt_out;
            } else {
                optOutView.setVisibility(GONE);
                toLeftOfId = R.id.storyboard_carousel_right_spacer;
            }
            // Rules are added to the existing layout params on every bind, replacing the earlier
            // anchors.
            pageCountLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
            pageCountLayoutParams.addRule(RelativeLayout.START_OF, toLeftOfId);

            // Stored in fields so that onPageScrolled can recolour these views.
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.optOutView = optOutView;
            this.pageCountView = pageCountView;
        }
    }

    /**
     * Sums the measured header and indicator heights, so the result is only meaningful after a
     * measure pass; the float dimension is truncated by the compound int addition.
     */
    public int getHeaderHeight() {
        int height = headerView != null ? headerView.getMeasuredHeight() : 0;
        height += indicator != null ? indicator.getMeasuredHeight() : 0;
        height += getContext().getResources().getDimension(R.dimen.storyboard_header_space);
        return height;
    }

    public final void removeHeaderBackground() {
        if (headerView != null) {
            // onPageScrolled still adjusts this new drawable's alpha, but a transparent colour
            // stays invisible at any alpha.
            headerView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public final void addChevron() {
        // Each call adds a new ImageView, and the field points at the most recent one.
        chevronView = new ImageView(getContext());
        Resources resources = getResources();
        chevronView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_chevron, null));
        ViewGroup.MarginLayoutParams chevronLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chevronView.setLayoutParams(chevronLayoutParams);
        addView(chevronView);

        startChevronAnimation();
    }

    /**
     * Requires chevronView to be set; onPageSelected checks this before calling.
     */
    private void startChevronAnimation() {
        chevronView.setVisibility(VISIBLE);

        float leftLoopX = -0.03f; // Fraction of parent width.
        // Moves from 3% of the parent's width to the left back to its laid-out position, with no
        // vertical motion.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, leftLoopX, Animation.RELATIVE_TO_PARENT, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        translateAnimation.setDuration(600);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        // Runs for 600 ms each way, reversing forever at linear speed, until onPageSelected clears
        // it.
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setInterpolator(new LinearInterpolator());
        chevronView.setAnimation(translateAnimation);
    }

    public final View getItemView(int position) {
        // Returns null for positions outside the pages the pager currently keeps alive.
        return adapter.getActiveView(position);
    }

    public int getViewCount() {
        // Counts the pages currently instantiated, not the number of items.
        return adapter.activeViews.size();
    }

    public final void refreshAdapter() {
        // Setting the same adapter again makes the pager drop and rebuild its pages.
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
