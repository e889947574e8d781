package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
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
 * A pagebox shown as a grid: its title, then its suggestions two to a row, each a picture with
 * its title under it. Tapping a tile opens the suggested section.
 */
public class PageboxGrid extends LinearLayout implements PageboxItem {

    private static final int COLUMNS = 2;

    private final TextView titleView;
    private final LinearLayout gridView;
    private SidebarGroup pagebox;
    private Section section;

    public PageboxGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gridView = new LinearLayout(context);
        gridView.setOrientation(VERTICAL);
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        this.pagebox = pagebox;
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.section = section;
        gridView.removeAllViews();
        if (pagebox == null) {
            return;
        }
        titleView.setText(pagebox.title);
        titleView.setVisibility(TextUtils.isEmpty(pagebox.title) ? GONE : VISIBLE);
        if (pagebox.items == null) {
            return;
        }
        int spacing = getResources().getDimensionPixelSize(R.dimen.item_space_small);
        LinearLayout row = null;
        for (int i = 0; i < pagebox.items.size(); i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                gridView.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            final FeedItem suggestion = pagebox.items.get(i);
            final int position = i;
            LinearLayout tile = new LinearLayout(getContext());
            tile.setOrientation(VERTICAL);
            tile.setPadding(spacing, spacing, spacing, spacing);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.newRequest(getContext()).setImage(suggestion.getAvailableImage()).into(imageView);
            tile.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            TextView title = new TextView(getContext());
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
            title.setMaxLines(2);
            title.setText(suggestion.getTitle());
            tile.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            tile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSuggestion(suggestion, position);
                }
            });
            row.addView(tile, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // A last row with a single tile keeps the tile at half width.
        if (row != null && pagebox.items.size() % COLUMNS != 0) {
            row.addView(new View(getContext()), new LayoutParams(0, LayoutParams.MATCH_PARENT, COLUMNS - pagebox.items.size() % COLUMNS));
        }
    }

    /** Logs the tap on the pagebox and opens the suggested section. */
    private void openSuggestion(FeedItem suggestion, int position) {
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section != null ? section.tocSection.getRemoteid() : null)
                .set(UsageEvent.CommonEventData.display_style, "pageboxGrid")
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
}
