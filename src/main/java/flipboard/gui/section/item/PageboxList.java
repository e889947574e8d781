package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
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
 * A pagebox shown as a list: its title, then one row per suggestion with the suggestion's
 * picture, title and description. Tapping a row opens the suggested section.
 */
public class PageboxList extends LinearLayout implements PageboxItem {

    private final TextView titleView;
    private final LinearLayout rowsView;
    private SidebarGroup pagebox;
    private Section section;

    public PageboxList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rowsView = new LinearLayout(context);
        rowsView.setOrientation(VERTICAL);
        addView(rowsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        this.pagebox = pagebox;
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.section = section;
        rowsView.removeAllViews();
        if (pagebox == null) {
            return;
        }
        titleView.setText(pagebox.title);
        titleView.setVisibility(TextUtils.isEmpty(pagebox.title) ? GONE : VISIBLE);
        if (pagebox.items == null) {
            return;
        }
        int imageSize = getResources().getDimensionPixelSize(R.dimen.item_space_overflow) * 2;
        int spacing = getResources().getDimensionPixelSize(R.dimen.item_space_small);
        for (int i = 0; i < pagebox.items.size(); i++) {
            final FeedItem suggestion = pagebox.items.get(i);
            final int position = i;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, spacing, 0, spacing);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.newRequest(getContext()).setImage(suggestion.getAvailableImage()).into(imageView);
            LayoutParams imageParams = new LayoutParams(imageSize, imageSize);
            imageParams.rightMargin = spacing;
            row.addView(imageView, imageParams);
            LinearLayout texts = new LinearLayout(getContext());
            texts.setOrientation(VERTICAL);
            TextView title = new TextView(getContext());
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
            title.setText(suggestion.getTitle());
            texts.addView(title);
            if (!TextUtils.isEmpty(suggestion.getDescription())) {
                TextView description = new TextView(getContext());
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.text_lightgray));
                description.setMaxLines(2);
                description.setText(suggestion.getDescription());
                texts.addView(description);
            }
            row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSuggestion(suggestion, position);
                }
            });
            rowsView.addView(row);
        }
    }

    /** Logs the tap on the pagebox and opens the suggested section. */
    private void openSuggestion(FeedItem suggestion, int position) {
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section != null ? section.tocSection.getRemoteid() : null)
                .set(UsageEvent.CommonEventData.display_style, "pageboxList")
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
