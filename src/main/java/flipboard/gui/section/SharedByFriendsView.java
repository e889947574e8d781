/*
 * Shows a row of circular author avatars for status items, with a line of text below that counts
 * how many avatars were shown. setItems rebuilds the avatar views from a feed item list, capped at
 * how many fit across the screen, and tapping an avatar opens that author's section. onMeasure
 * hides avatars that don't fit the width it is given and sizes the view to the avatar row stacked
 * on the attribution text. onLayout places the avatars left to right along the top and the text
 * along the bottom.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.LayoutHelperView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public final class SharedByFriendsView extends LayoutHelperView {
    private FLStaticTextView attributionView;
    private List<ImageView> avatarViews;
    private int avatarSize;
    private int itemSpacing;
    private int maxItems;

    public SharedByFriendsView(Context context) {
        super(context);

        Context context2 = getContext();
        attributionView = new FLStaticTextView(context2);
        attributionView.setTextColor(ContextCompat.getColor(context2, R.color.grey_text_attribution));
        // Unit 1 is density-independent pixels, so the text is 13dp.
        attributionView.setTextSize(1, 13);
        // -2 is WRAP_CONTENT for both width and height.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(-2, -2);
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.item_space_very_small);
        addView(attributionView, params);

        avatarSize = getResources().getDimensionPixelSize(R.dimen.author_icon_size);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        // as many avatars as fit across the screen
        maxItems = DisplayUtil.getScreenWidth() / (avatarSize + itemSpacing);
        // Holds only the avatars currently added as children; setItems replaces its contents.
        avatarViews = new ArrayList<>(maxItems);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        int width = 0;

        int givenWidth = MeasureSpec.getSize(widthMeasureSpec);
        // With no width (size 0), avatars are neither measured nor shown or hidden here, so only
        // the text sets the size.
        if (givenWidth > 0) {
            // Counts whole avatar-plus-spacing slots. For example, a width of 300 with 40 px
            // avatars and 16 px spacing gives 300 / 56 = 5 visible avatars.
            int numberItems = givenWidth / (avatarSize + itemSpacing);
            int childNum = avatarViews.size();

            for (int i = 0; i < childNum; i++) {
                ImageView avatarView = avatarViews.get(i);
                if (i < numberItems) {
                    avatarView.setVisibility(View.VISIBLE);
                    measureChild(avatarView, widthMeasureSpec, heightMeasureSpec);
                    width += getWidthWithMargins(avatarView);
                    height = Math.max(height, getHeightWithMargins(avatarView));
                } else {
                    avatarView.setVisibility(View.GONE);
                }
            }
        }

        measureChild(attributionView, widthMeasureSpec, heightMeasureSpec);
        // The height stacks the tallest avatar on the text, and the width is the larger of the
        // avatar row and the text.
        height += getHeightWithMargins(attributionView);
        width = Math.max(width, getWidthWithMargins(attributionView));
        setMeasuredDimension(width, height);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        int childX = getPaddingLeft();
        int childTop = getPaddingTop();
        int childBottom = b - t - getPaddingBottom();

        for (ImageView avatarView : avatarViews) {
            // Each call's return value advances childX, so the avatars sit side by side from the
            // left padding.
            childX += layoutChildFromLeft(avatarView, childX, childTop, childBottom, Gravity.TOP);
        }

        layoutChildFromLeft(attributionView, getPaddingLeft(), childTop, childBottom, Gravity.BOTTOM);
    }

    public final void setItems(List<FeedItem> items) {
        // Old avatars are removed first, so repeated calls don't pile up children.
        for (View v : avatarViews) {
            removeView(v);
        }

        avatarViews.clear();

        int size = items.size();
        int numViews = 0;
        // Stops once maxItems avatars exist, even if more qualifying items remain.
        for (int index = 0; index < size && numViews < maxItems; index++) {
            final FeedItem item = items.get(index);
            // An item gives an avatar only if it is a status with an author image whose URL is
            // valid and it has an author section link. Other items are skipped and not counted.
            if (item.isStatus() && item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                final FeedSectionLink sectionLink = item.getAuthorSectionLink();
                if (sectionLink != null) {
                    ImageView avatarView = new ImageView(getContext());
                    ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(avatarSize, avatarSize);
                    // Spacing goes only between avatars, so the first one sits flush left.
                    if (numViews > 0) {
                        layoutParams.leftMargin = itemSpacing;
                    }

                    ImageLoader.newRequest(getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(item.getAuthorImage()).into(avatarView);
                    addView(avatarView, layoutParams);
                    avatarViews.add(avatarView);
                    numViews++;

                    avatarView.setOnClickListener(new OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            FlipboardIntents.openSectionLink(getContext(), sectionLink, "layout");
                        }
                    });
                }
            }
        }

        // The count is the number of avatars created, not the list size. For example, 10 items of
        // which 3 qualify give 3.
        attributionView.setText(StringFormatter.format(getResources().getString(R.string.shared_by_n_of_your_friends), numViews));
    }

    /**
     * Inverted mode swaps the attribution text to white; avatars are unchanged.
     */
    public final void setInverted(boolean isInverted) {
        attributionView.setTextColor(isInverted ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey_text_attribution));
    }
}
