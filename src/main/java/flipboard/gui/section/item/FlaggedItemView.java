/*
 * Not a view itself but a SectionItem that wraps a layout inflated once in the constructor with no
 * parent, which getView hands to the page. bind only stores the item, so the layout's content
 * stays the same whatever item it stands in for.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * Stands in for an item the user hid, muted or reported: the given layout (its text says why)
 * is shown in the item's place.
 */
public class FlaggedItemView implements SectionItem {

    private final View view;
    private FeedItem item;

    public FlaggedItemView(Context context, int layoutId) {
        view = View.inflate(context, layoutId, null);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }
}
