/*
 * Lays out topic tags from left to right, wrapping to new rows, and hides every tag that would
 * fall past a set number of rows. setItem rebuilds the children from a list of search results: it
 * parks the old tag views in an ObjectPool and reuses them before creating new ones. Each tag
 * carries its SearchResultItem as its view tag. onMeasure decides which tags stay visible and
 * onLayout places only those, so layout relies on measure having run first.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.model.SearchResultItem;
import flipboard.app.R;
import flipboard.toolbox.ObjectPool;

import java.util.List;

/**
 * A container for Topic Tag View
 */
public final class TopicListView extends LayoutHelperView {
    private int itemSpace;
    /**
     * The number of rows allowed. It starts at 0, where no tag is visible, so setTopicLineNumber
     * must be called before measuring.
     */
    private int topicLineNumber;
    private OnClickListener clickListener;
    private final ObjectPool<Class> recycledViews;

    public TopicListView(Context context) {
        super(context);
        itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
        recycledViews = new ObjectPool<>(1, 51);
        int verticalPadding = context.getResources().getDimensionPixelSize(R.dimen.item_space);
        int horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.search_list_horiz_padding);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childLeft = 0;
        int heightSize = 0;
        // row counts from 1. A tag that wraps raises it before it is checked against
        // topicLineNumber.
        int row = 1;
        int layoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        int childCount = getChildCount();

        // measure the children that fit into the allowed number of lines, hide the rest
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (row > topicLineNumber) {
                child.setVisibility(GONE);
            } else {
                child.setVisibility(VISIBLE);
                measureChildView(child, widthMeasureSpec, heightMeasureSpec);
                int childWidth = getWidthWithMargins(child);
                childLeft += childWidth;
                if (i == 0) {
                    // The first visible tag sets the base height: one row plus itemSpace above and
                    // below it.
                    heightSize = 2 * itemSpace + getHeightWithMargins(child);
                }
                // Example with 300 px of content width, 120 px tags and 10 px itemSpace: the third
                // tag reaches 380 and wraps, starting the next row at 120. With two rows allowed,
                // the fifth tag also wraps, its added row height is taken back and it is hidden,
                // as is every later tag.
                if (childLeft > layoutWidth - getPaddingLeft() - getPaddingRight()) {
                    childLeft = getWidthWithMargins(child);
                    heightSize += getHeightWithMargins(child) + itemSpace;
                    if (++row > topicLineNumber) {
                        heightSize -= getHeightWithMargins(child) + itemSpace;
                        child.setVisibility(GONE);
                    }
                }
                // The gap is added after each tag, so the wrap test counts the gaps before a tag
                // but not after it.
                childLeft += itemSpace;
            }
        }

        setMeasuredDimension(layoutWidth, heightSize);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();

        int layoutWidth = r - l - getPaddingRight();
        int childTop = getPaddingTop();
        int childLeft = paddingLeft;
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int visibility = child.getVisibility();
            // Layout stops at the first hidden tag, because measure hides only a tail of the list
            // and every later tag is hidden too.
            if (visibility == GONE) {
                break;
            } else {
                int childWidth = getWidthWithMargins(child);
                // Uses the same wrap rule as onMeasure over the width between the paddings, so the
                // rows break at the same tags.
                if (childLeft + childWidth > layoutWidth) {
                    childLeft = paddingLeft;
                    childTop += getHeightWithMargins(child) + itemSpace;
                }
                childLeft += layoutChildFromLeft(child, childLeft, childTop, childTop + getHeightWithMargins(child),
                        Gravity.CENTER_VERTICAL) + itemSpace;
            }
        }
    }

    public final void setItem(List<SearchResultItem> items) {
        // First put all the views to pool.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            // Every child is treated as a TopicTagView. All of them go into the pool before
            // removal so that the loop below can reuse them.
            recycledViews.put(TopicTagView.class, child);
        }
        // Clear all current added views.
        removeAllViews();
        // Adding views.
        if (items != null) {
            for (int i = 0; i < items.size(); ++i) {
                final SearchResultItem topicInfo = items.get(i);
                TopicTagView topicTagView = recycledViews.get(TopicTagView.class, TopicTagView.class);
                // New tags get the fixed tag height and the current click listener. Pooled tags
                // keep the listener they were created with, so setTopicClickListener should be
                // called before the first setItem.
                if (topicTagView == null) {
                    topicTagView = new TopicTagView(getContext());
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            getResources().getDimensionPixelSize(R.dimen.topic_tag_height));
                    topicTagView.setLayoutParams(layoutParams);
                    topicTagView.setOnClickListener(clickListener);
                }
                topicTagView.setTopicText(topicInfo.topic);
                // The search result is stored as the view tag, so a click listener can read which
                // topic the view shows.
                topicTagView.setTag(topicInfo);
                addView(topicTagView);
            }
        }
    }

    public final void setTopicLineNumber(int topicLineNumber) {
        this.topicLineNumber = topicLineNumber;
    }

    public final void setTopicClickListener(OnClickListener listener) {
        clickListener = listener;
    }
}
