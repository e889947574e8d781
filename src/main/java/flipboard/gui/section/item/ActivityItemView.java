/*
 * Sets the inherited header's text from the activity item, then passes the same section and item
 * to ReferringItemView's bind for the rest of the binding.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * An activity in a feed (someone liked, flipped or commented on an item): a header line saying
 * what happened, above the view of the item the activity refers to.
 */
public class ActivityItemView extends ReferringItemView {

    public ActivityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the activity's text in the header and the item it refers to below it. */
    @Override
    public void bind(Section section, FeedItem item) {
        String text = item.getPlainText();
        // With no plain text the author's display name is used instead; when that is empty too the
        // header is hidden, so no blank line sits above the content.
        if (TextUtils.isEmpty(text)) {
            text = item.getAuthorDisplayName();
        }
        headerView.setText(text);
        headerView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        super.bind(section, item);
    }
}
