/*
 * Base for the pagebox views: each subclass fixes a display style, the page hands in the pagebox
 * through setPagebox, then calls bind, which fills the inherited entry list from the pagebox's
 * title and items. newImage and newCard build pieces a subclass can use for each suggestion. Every
 * entry tap goes to openSuggestion, which reads the suggestion from the tapped view's tag. The
 * pagebox must be set before bind for anything to show, and before any tap, since the tap reads
 * its usage type and items.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;

/**
 * A pagebox shown in one of its display styles: its title, then a view per suggestion. Tapping a
 * suggestion opens the suggested section.
 */
public abstract class PageboxView extends EntryListView implements PageboxItem {

    /**
     * Fixed per subclass and reported as the display style with every tap.
     */
    private final String displayStyle;
    private SidebarGroup pagebox;
    private Section section;

    PageboxView(Context context, AttributeSet attrs, String displayStyle) {
        super(context, attrs);
        this.displayStyle = displayStyle;
        // Every entry tap of the inherited list lands here, so each entry view must carry its
        // FeedItem as its tag or the cast in openSuggestion fails.
        entryClickListener = this::openSuggestion;
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        this.pagebox = pagebox;
    }

    /** Shows the pagebox's suggestions; the item may be null (a carousel has no item of its own). */
    @Override
    public void bind(Section section, FeedItem item) {
        this.section = section;
        // With no pagebox the old entries are cleared, so the view never keeps suggestions from an
        // earlier bind.
        if (pagebox == null) {
            entriesView.removeAllViews();
        } else {
            show(pagebox.title, pagebox.items);
        }
    }

    /** The suggestion's picture, cropped to fill. */
    ImageView newImage(FeedItem suggestion) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.newRequest(getContext()).setImage(suggestion.getAvailableImage()).into(imageView);
        return imageView;
    }

    /** A card: the suggestion's picture with its title (two lines at most) under it. */
    LinearLayout newCard(FeedItem suggestion) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        // Height 0 with weight 1 gives the picture all the card height the title leaves over.
        card.addView(newImage(suggestion), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        TextView title = newTitle(suggestion);
        title.setMaxLines(2);
        card.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return card;
    }

    /** Logs the tap on the pagebox and opens the suggested section. */
    private void openSuggestion(View view) {
        FeedItem suggestion = (FeedItem) view.getTag();
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section != null ? section.tocSection.getRemoteid() : null)
                .set(UsageEvent.CommonEventData.display_style, displayStyle)
                .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                .set(UsageEvent.CommonEventData.page_num, pagebox.items.indexOf(suggestion))
                .submit();
        // Only the first section link is opened; a suggestion without links still logs the tap but
        // opens nothing.
        if (suggestion.getSectionLinks() != null && !suggestion.getSectionLinks().isEmpty()) {
            FlipboardIntents.openSectionLink(getContext(), suggestion.getSectionLinks().get(0), "pagebox");
        }
    }
}
