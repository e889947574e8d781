/*
 * Reshapes the layout EntryListView built: the constructor moves the view's padding onto the
 * title, takes entriesView out, turns it horizontal and puts it inside a horizontal scroll view
 * that takes the rest of the height. Each card from newCard is sized from the screen width, not
 * the view's width. isSwipeEnabled returning false keeps horizontal swipes on the strip.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import flipboard.model.FeedItem;

/**
 * A pagebox shown as a carousel filling the page: its title, then its suggestions side by side
 * in a strip the user swipes through, each a picture with its title under it. Tapping a card
 * opens the suggested section.
 */
public class PageboxPaginatedCarousel extends PageboxView {

    /** The share of the page width a card takes, so the next card peeks in. */
    private static final float CARD_WIDTH = 0.8f;

    public PageboxPaginatedCarousel(Context context, AttributeSet attrs) {
        super(context, attrs, "pageboxCarousel");
        // The strip runs to the edges: only the title keeps the padding.
        titleView.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setPadding(0, 0, 0, 0);
        // entriesView must leave its parent before the scroll view can take it, as adding a view
        // that already has a parent throws.
        removeView(entriesView);
        entriesView.setOrientation(HORIZONTAL);
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(entriesView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    View addEntry(FeedItem suggestion, int position) {
        LinearLayout card = newCard(suggestion);
        card.setPadding(spacing, 0, spacing, spacing);
        // Example: on a 1080 px wide screen each card is 864 px wide, leaving up to 216 px for the
        // next card to peek in.
        entriesView.addView(card, new LayoutParams((int) (getResources().getDisplayMetrics().widthPixels * CARD_WIDTH), LayoutParams.MATCH_PARENT));
        return card;
    }

    /** The strip scrolls sideways, so a horizontal swipe on it stays on the page. */
    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isFullBleed() {
        return true;
    }
}
