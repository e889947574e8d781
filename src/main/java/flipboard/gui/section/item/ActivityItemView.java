package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * An activity in a feed (someone liked, flipped or commented on an item): a header line saying
 * what happened, above the view of the item the activity refers to.
 */
public class ActivityItemView extends LinearLayout implements SectionItem {

    private final TextView headerView;
    private SectionItem childViewHolder;
    private FeedItem item;

    public ActivityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerView = new TextView(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space_small);
        headerView.setPadding(padding, padding, padding, padding);
        headerView.setTextColor(ContextCompat.getColor(context, R.color.text_lightgray));
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Puts the view of the item the activity refers to under the header. */
    public void setChildView(SectionItem childViewHolder) {
        if (this.childViewHolder != null) {
            removeView(this.childViewHolder.getView());
        }
        this.childViewHolder = childViewHolder;
        addView(childViewHolder.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Shows the activity's text in the header and the item it refers to below it. */
    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        String text = item.getPlainText();
        if (TextUtils.isEmpty(text)) {
            text = item.getAuthorDisplayName();
        }
        headerView.setText(text);
        headerView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        FeedItem refersTo = item.getRefersTo();
        if (childViewHolder != null && refersTo != null) {
            childViewHolder.bind(section, refersTo);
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

    @Override
    public void setActionClickListener(int action, OnClickListener listener) {
        if (childViewHolder != null) {
            childViewHolder.setActionClickListener(action, listener);
        }
    }
}
