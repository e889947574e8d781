package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;

/**
 * A pagebox shown as a carousel filling the page: its title, then its suggestions side by side
 * in a strip the user swipes through, each a picture with its title under it. Tapping a card
 * opens the suggested section.
 */
public class PageboxPaginatedCarousel extends LinearLayout implements PageboxItem {

    /** The share of the page width a card takes, so the next card peeks in. */
    private static final float CARD_WIDTH = 0.8f;

    private final TextView titleView;
    private final LinearLayout cardsView;
    private SidebarGroup pagebox;
    private Section section;

    public PageboxPaginatedCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        cardsView = new LinearLayout(context);
        cardsView.setOrientation(HORIZONTAL);
        scrollView.addView(cardsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        this.pagebox = pagebox;
    }

    /** Shows the pagebox's suggestions; the item may be null (a carousel has no item of its own). */
    @Override
    public void bind(Section section, FeedItem item) {
        this.section = section;
        cardsView.removeAllViews();
        if (pagebox == null) {
            return;
        }
        titleView.setText(pagebox.title);
        titleView.setVisibility(TextUtils.isEmpty(pagebox.title) ? GONE : VISIBLE);
        if (pagebox.items == null) {
            return;
        }
        int spacing = getResources().getDimensionPixelSize(R.dimen.item_space_small);
        int cardWidth = (int) (getResources().getDisplayMetrics().widthPixels * CARD_WIDTH);
        for (int i = 0; i < pagebox.items.size(); i++) {
            final FeedItem suggestion = pagebox.items.get(i);
            final int position = i;
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setPadding(spacing, 0, spacing, spacing);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.newRequest(getContext()).setImage(suggestion.getAvailableImage()).into(imageView);
            card.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            TextView title = new TextView(getContext());
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
            title.setMaxLines(2);
            title.setText(suggestion.getTitle());
            card.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSuggestion(suggestion, position);
                }
            });
            cardsView.addView(card, new LayoutParams(cardWidth, LayoutParams.MATCH_PARENT));
        }
    }

    /** Logs the tap on the pagebox and opens the suggested section. */
    private void openSuggestion(FeedItem suggestion, int position) {
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section != null ? section.tocSection.getRemoteid() : null)
                .set(UsageEvent.CommonEventData.display_style, "pageboxCarousel")
                .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                .set(UsageEvent.CommonEventData.page_num, position)
                .submit();
        if (suggestion.getSectionLinks() != null && !suggestion.getSectionLinks().isEmpty()) {
            FlipboardIntents.openSectionLink(getContext(), suggestion.getSectionLinks().get(0), "pagebox");
        }
    }

    @Override
    public View getView() {
        return this;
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
