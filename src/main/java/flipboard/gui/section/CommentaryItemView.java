/*
 * Base view for a feed item that shows like, comment and share buttons with counts. While
 * attached, it observes commentary changes on the original of the item's primary item, and
 * detaching stops that. Each change is posted to the UI thread and handled by bindCommentary,
 * which sets the counts and then calls updateAttribution. updateAttribution rebinds the buttons
 * and title colour only when the cached like state, the has-likes flag or dark mode differ from
 * the last bind. layoutRow is a subclass helper that places views side by side, each centred on
 * the row's height.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity2;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.List;

public abstract class CommentaryItemView extends ViewGroup implements Attributable, FeedItem.CommentaryChangedObserver {
    /**
     * Read from dimension resources in both constructors; iconMarginRight is also the horizontal
     * gap layoutRow leaves after each visible view.
     */
    protected final int itemSpace;
    protected final int iconMarginRight;
    protected FLTextView titleText;
    protected FlipboardActivity2 activity;
    protected FeedItem item;
    protected FLMediaView mediaView;
    protected ImageView iconView;
    protected AttributionButtonWithText likeButton;
    protected AttributionButtonWithText commentButton;
    protected AttributionButtonWithText shareButton;
    protected List<View> attributionViews;
    /**
     * Item whose commentary drives the buttons; updateAttribution does nothing while it is null.
     */
    protected FeedItem displayedItem;
    protected Section section;

    /**
     * False until the first updateAttribution with a displayed item, which forces every button to
     * bind once.
     */
    protected boolean bound;
    /**
     * Values from the last bind, compared in updateAttribution to skip rebinding buttons that
     * would look the same.
     */
    private boolean liked;
    private boolean hasLikes;
    private boolean lastDarkMode;
    protected boolean darkMode;

    protected int layoutRow(int xOffset, int yOffset, List<View> views) {
        // Row height comes from every view, including GONE ones, so a hidden tall view still sets
        // the height.
        int rowHeight = 0;
        for (View v : views) {
            rowHeight = Math.max(rowHeight, v.getMeasuredHeight());
        }
        for (View v : views) {
            if (v.getVisibility() != GONE) {
                // Centres each view vertically: with heights 40 and 24 at yOffset 10, the row is
                // 40 and the shorter view's top is 10 + 20 - 12 = 18.
                final int top = yOffset + rowHeight / 2 - v.getMeasuredHeight() / 2;
                v.layout(xOffset, top, xOffset + v.getMeasuredWidth(), top + v.getMeasuredHeight());
                xOffset += v.getMeasuredWidth() + iconMarginRight;
            }
        }
        // Returns the row's height, not the width used, so callers advance their own y offset.
        return rowHeight;
    }

    /**
     * Uses the layout params' width and height as exact sizes, so the view must already have
     * params holding concrete pixel sizes.
     */
    protected static void measureExactly(View v) {
        final ViewGroup.LayoutParams lp = v.getLayoutParams();
        v.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
    }


    protected void updateAttribution() {
        if (displayedItem != null) {
            CommentaryResult.Item commentary = displayedItem.getCommentary();
            boolean hasLikes = commentary.likeCount > 0;
            String signInServiceId = displayedItem.socialServiceName();
            if (signInServiceId == null) {
                // Items with no social service name fall back to the "flipboard" service config
                // for button styling.
                signInServiceId = "flipboard";
            }
            FlipboardManager instance = FlipboardManager.getInstance();
            ConfigService service = instance.getConfigService(signInServiceId);
            // The like button depends on the liked state, whether any likes exist and dark mode,
            // so it rebinds when any of these change.
            if (!bound || liked != displayedItem.isLiked() || hasLikes != this.hasLikes || lastDarkMode != darkMode) {
                liked = displayedItem.isLiked();
                if (likeButton != null) {
                    likeButton.bind(service, AttributionButtonWithText.ButtonType.LIKE, liked, darkMode);
                }
                this.hasLikes = hasLikes;
            }
            // Comment and share buttons never show a pressed state, so only the first bind or a
            // dark mode change needs to rebind them.
            if (!bound || lastDarkMode != darkMode) {
                if (commentButton != null) {
                    commentButton.bind(service, AttributionButtonWithText.ButtonType.COMMENT, false, darkMode);
                }
                if (shareButton != null) {
                    shareButton.bind(service, AttributionButtonWithText.ButtonType.SHARE, false, darkMode);
                }
                titleText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), darkMode ? flipboard.app.R.color.white : flipboard.app.R.color.true_black));
            }
            // Recording state after both checks makes the next call a no-op unless something
            // actually changed.
            bound = true;
            lastDarkMode = darkMode;
        }
    }

    @Override
    public void onCommentaryChanged(final FeedItem item) {
        // Observer callbacks may arrive off the UI thread, so the rebind is posted there before
        // touching views.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommentaryItemView.this.bindCommentary(item.getCommentary());
            }
        });
    }

    /**
     * A null commentary leaves the counts as they were but still runs updateAttribution.
     */
    protected void bindCommentary(final CommentaryResult.Item commentary) {
        if (commentary != null) {
            if (commentButton != null) {
                commentButton.setNumber(commentary.commentCount);
            }
            if (likeButton != null) {
                likeButton.setNumber(commentary.likeCount);
            }
            if (shareButton != null) {
                shareButton.setNumber(commentary.shareCount);
            }
        }
        updateAttribution();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (item != null) {
            // Registration and removal both resolve the original of the primary item from item, so
            // item should stay the same while attached for removal to match.
            item.getPrimaryItem().findOriginal().addObserver(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (item != null) {
            item.getPrimaryItem().findOriginal().removeObserver(this);
        }
    }

    public CommentaryItemView(Context context) {
        super(context);
        itemSpace = getResources().getDimensionPixelSize(flipboard.app.R.dimen.item_space);
        iconMarginRight = getResources().getDimensionPixelSize(flipboard.app.R.dimen.service_icon_margin_right);
    }

    public CommentaryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemSpace = getResources().getDimensionPixelSize(flipboard.app.R.dimen.item_space);
        iconMarginRight = getResources().getDimensionPixelSize(flipboard.app.R.dimen.service_icon_margin_right);
    }
}
