package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A list item on a tablet page: the list's title and, under it, one line per entry with the
 * entry's title. Tapping an entry opens it like any item of the page.
 */
public class ListItemView extends LinearLayout implements SectionItem {

    private final TextView titleView;
    private final LinearLayout entriesView;
    private FeedItem item;
    private OnClickListener entryClickListener;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        entriesView = new LinearLayout(context);
        entriesView.setOrientation(VERTICAL);
        addView(entriesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        titleView.setText(item.getTitle());
        titleView.setVisibility(TextUtils.isEmpty(item.getTitle()) ? GONE : VISIBLE);
        entriesView.removeAllViews();
        if (item.getItems() != null) {
            int padding = getResources().getDimensionPixelSize(R.dimen.item_space_small);
            for (FeedItem entry : item.getItems()) {
                TextView entryView = new TextView(getContext());
                entryView.setPadding(0, padding, 0, padding);
                entryView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
                entryView.setText(entry.getTitle());
                entryView.setTag(entry);
                entryView.setOnClickListener(entryClickListener);
                entriesView.addView(entryView);
            }
        }
    }

    /** Tapping an entry opens it: the listener gets the entry's view, tagged with the entry. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        entryClickListener = listener;
        for (int i = 0; i < entriesView.getChildCount(); i++) {
            entriesView.getChildAt(i).setOnClickListener(listener);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }
}
