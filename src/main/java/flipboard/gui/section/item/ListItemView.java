/*
 * Binds by passing the list's title and its child items to EntryListView.show, which builds one
 * padded title line per entry. Overriding setOnClickListener sends the same listener to the whole
 * view, to entries built later through entryClickListener, and to the entries already built.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A list item on a tablet page: the list's title and, under it, one line per entry with the
 * entry's title. Tapping an entry opens it like any item of the page.
 */
public class ListItemView extends EntryListView {

    private FeedItem item;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        show(item.getTitle(), item.getItems());
    }

    @Override
    View addEntry(FeedItem entry, int position) {
        TextView entryView = newTitle(entry);
        // Spacing above and below separates the lines; no side padding is added.
        entryView.setPadding(0, spacing, 0, spacing);
        entriesView.addView(entryView);
        return entryView;
    }

    /** Tapping an entry opens it: the listener gets the entry's view, tagged with the entry. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        entryClickListener = listener;
        // Entries built before the listener was set get it here; entries built afterwards get it
        // from show.
        for (int i = 0; i < entriesView.getChildCount(); i++) {
            entriesView.getChildAt(i).setOnClickListener(listener);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }
}
