/*
 * Builds a vertical list of post items, sized to fit the screen height, beneath an inverted
 * toolbar, with a divider overlay drawn behind the items. create builds the item views first,
 * based on screen height, then binds the items; onMeasure recomputes how many fit once the real
 * height is known. updateItems moves the first item with an image into the top slot, shown in
 * large-image mode. setActive submits a display usage event whenever the list is activated.
 */
package flipboard.gui.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.perf.AdUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.cache.MeteredPage;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;
import flipboard.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Simplified styled list of items.
 */
public final class SimplePostItemList extends FrameLayout implements MeteredPage {
    private Section section;
    private LinearLayout itemContainer;
    int visibleCount;
    private int maxItems;
    private final List<FeedItem> feedItems;
    /**
     * Created only in layoutItemViews, so later changes to maxItems never add views; they only
     * change how many are visible.
     */
    final List<SimplePostItemView> itemViews;
    private int actionBarHeight;
    private int itemHeight;
    private String fromSection;
    private FeedItem adItem;
    private FLToolbar toolbar;

    /**
     * Private: instances come from create, which wires up the container, toolbar and item views.
     */
    private SimplePostItemList(Context context) {
        super(context);
        actionBarHeight = this.getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        itemHeight = this.getResources().getDimensionPixelSize(R.dimen.section_simple_post_item_height);
        feedItems = new ArrayList<>(5);
        itemViews = new ArrayList<>(5);
    }

    public static SimplePostItemList create(Context context, CharSequence title, List<FeedItem> feedItems, Section section,
            FeedItem adItem, String fromSection) {
        SimplePostItemList simplePostItemList = new SimplePostItemList(context);

        // Added first, so the FrameLayout draws it behind the item container.
        simplePostItemList.addView(simplePostItemList.new DividerView(context));

        simplePostItemList.itemContainer = new LinearLayout(context);
        simplePostItemList.itemContainer.setOrientation(LinearLayout.VERTICAL);
        simplePostItemList.addView(simplePostItemList.itemContainer);

        LayoutInflater.from(context).inflate(R.layout.simple_post_item_toolbar_inverted, simplePostItemList);
        simplePostItemList.toolbar = (FLToolbar) simplePostItemList.findViewById(R.id.simple_post_item_toolbar);

        // Must run before setItems so that there are item views to bind.
        simplePostItemList.layoutItemViews(context);

        simplePostItemList.section = section;
        simplePostItemList.fromSection = fromSection;

        simplePostItemList.setTitle(title);
        // setItems asserts it is on the UI thread, so create must be called there.
        simplePostItemList.setItems(feedItems);
        simplePostItemList.adItem = adItem;
        simplePostItemList.setBackgroundResource(R.color.background_light);

        List<FeedItem> postItems = new ArrayList<>(feedItems.size());
        for (FeedItem feedItem : feedItems) {
            postItems.add(feedItem.getPrimaryItem());
        }

        // Preloads the primary item of each entry, not the entries themselves.
        FlipboardManager.getInstance().preloadItems(postItems);

        return simplePostItemList;
    }

    private void layoutItemViews(Context context) {
        // Example: screen 1920, status bar 72, action bar 168, item 300 gives (1920 - 72 - 168) /
        // 300 = 5 views.
        maxItems = (DisplayUtil.getScreenHeight() - DisplayUtil.getStatusBarHeight(context) - actionBarHeight) / itemHeight;

        for (int i = 0; i < maxItems; i++) {
            SimplePostItemView simplePostItemView = new SimplePostItemView(context);

            // First item is stretchable, all others are a fixed height.
            if (i == 0) {
                // Height 0 with weight 1 lets the first view take all height left over by the
                // fixed rows.
                simplePostItemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, 0, 1));
            } else {
                simplePostItemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, itemHeight, 0));
            }

            itemContainer.addView(simplePostItemView);
            itemViews.add(simplePostItemView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (height > 0) {
            int maxItemsOld = maxItems;
            // Uses the measured height instead of the screen. With height 1600 the result is (1600
            // - 168) / 300 = 4, and rebinding hides the fifth view.
            this.maxItems = (height - actionBarHeight) / itemHeight;
            if (this.maxItems != maxItemsOld) {
                updateItems();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void setTitle(CharSequence caption) {
        toolbar.setTitle(caption);
    }

    private void setItems(List<FeedItem> feedItems) {
        ShareUtil.assertOnUiThread("SimplePostItemList:setItems");
        this.feedItems.clear();
        this.feedItems.addAll(feedItems);
        updateItems();
    }

    /**
     * visibleCount may exceed the number of views, but only existing views are bound. The search
     * skips the last view's index, and with no image item fallback stays 0. Example: for A and B
     * without images and C with one, fallback is 2, so slot 0 shows C large, slot 1 shows B and
     * slot 2 shows A.
     */
    private void updateItems() {
        visibleCount = Math.min(maxItems, feedItems.size());
        int fallback = 0;
        int itemViewsSize = itemViews.size();
        // Find the first item with an image, so when we render the first item
        // we can use this first image-item instead of the first item.
        for (int i = 0; i < itemViewsSize - 1 && i < feedItems.size(); i++) {
            if (feedItems.get(i).getAvailableImage() != null) {
                fallback = i;
                break;
            }
        }
        for (int i = 0; i < itemViewsSize; i++) {
            SimplePostItemView simplePostItemView = itemViews.get(i);
            if (i < visibleCount) {
                FeedItem feedItem;
                int imageMode;
                if (i == 0) {
                    feedItem = feedItems.get(fallback);
                    // Mode 1 marks the large top slot. The divider skips it.
                    imageMode = 1;
                } else if (i == fallback) {
                    feedItem = feedItems.get(0);
                    imageMode = 0;
                } else {
                    feedItem = feedItems.get(i);
                    imageMode = 0;
                }

                simplePostItemView.setImageMode(imageMode);
                simplePostItemView.bind(section, feedItem);
                simplePostItemView.setFrom("partner_end_card");
                simplePostItemView.setVisibility(VISIBLE);
            } else {
                simplePostItemView.setVisibility(GONE);
            }
        }
    }

    @Override
    public boolean setActive(boolean b) {
        if (b) {
            // Submits a display event on each activation and nothing on deactivation. The result
            // is always the argument passed in.
            AdUtil.createUsageEvent(EventCategory.general, EventAction.display, section, adItem, null)
                    .set(CommonEventData.type, "partner_end_card")
                    .set(CommonEventData.nav_from, fromSection)
                    .submit();
        }
        return b;
    }

    // Draws a divider below each visible item except the last one and the one in large image mode.
    private final class DividerView extends View {
        private final Paint paint = new Paint();

        public DividerView(Context context) {
            super(context);
            paint.setColor(ContextCompat.getColor(context, R.color.separator));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(DisplayUtil.dpToPx(1, context));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float lineWidth = SimplePostItemList.this.getWidth();

            // Draws at most one line fewer than the visible views. Example: 4 visible gives
            // candidates under views 0 to 2, and view 0 in mode 1 is skipped, so 2 lines are
            // drawn.
            int maxDividers = Math.min(visibleCount, itemViews.size()) - 1;
            for (int i = 0; i < maxDividers; i++) {
                SimplePostItemView postItem = itemViews.get(i);
                if (postItem.getImageMode() != 1) {
                    int y = postItem.getBottom();
                    canvas.drawLine(0, y, lineWidth, y, paint);
                }
            }
        }
    }
}
