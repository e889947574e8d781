/*
 * Abstract base that builds a title and an entries container in code. Subclasses supply one view
 * per entry through addEntry, and show rebuilds the whole container on every call. show tags each
 * returned view with its entry and attaches entryClickListener as it stands at that moment, so
 * entries built before the listener is set do not get it from show. The fields are package-private
 * so subclasses in this package can add views to entriesView and reuse spacing.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import flipboard.app.R;
import flipboard.model.FeedItem;

/**
 * A title (hidden when empty) above a view per entry (a list's entries, a pagebox's suggestions).
 * Each entry view is tagged with its entry and a tap on it goes to {@link #entryClickListener}.
 */
public abstract class EntryListView extends LinearLayout implements SectionItem {

    final TextView titleView;
    final LinearLayout entriesView;
    final int spacing;
    OnClickListener entryClickListener;

    EntryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        setPadding(padding, padding, padding, padding);
        // Read once here; subclasses use it as the gap around each entry.
        spacing = getResources().getDimensionPixelSize(R.dimen.item_space_small);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        entriesView = new LinearLayout(context);
        entriesView.setOrientation(VERTICAL);
        addView(entriesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void show(String title, List<FeedItem> entries) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        // Old entry views are dropped first, so binding a recycled view again never stacks
        // entries.
        entriesView.removeAllViews();
        // A null list builds no entries; together with an empty, hidden title the view then shows
        // only its padding.
        for (int i = 0; entries != null && i < entries.size(); i++) {
            View entryView = addEntry(entries.get(i), i);
            // Tagging each view with its entry lets a single shared listener tell which entry was
            // tapped from the view alone.
            entryView.setTag(entries.get(i));
            entryView.setOnClickListener(entryClickListener);
        }
    }

    /** Adds the view of the entry at the position (under {@link #entriesView}) and returns it. */
    abstract View addEntry(FeedItem entry, int position);

    /** A text view showing the entry's title in black. */
    TextView newTitle(FeedItem entry) {
        TextView title = new TextView(getContext());
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
        title.setText(entry.getTitle());
        return title;
    }

}
