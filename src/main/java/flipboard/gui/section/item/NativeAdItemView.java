package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A native ad: the ad's content shown like any other item, under a "Sponsored" label.
 */
public class NativeAdItemView extends LinearLayout implements SectionItem {

    private final TextView sponsoredLabel;
    private SectionItem childViewHolder;
    private FeedItem item;

    public NativeAdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        sponsoredLabel = new TextView(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space_small);
        sponsoredLabel.setPadding(padding, padding, padding, 0);
        sponsoredLabel.setText(R.string.sponsored_title);
        sponsoredLabel.setTextColor(ContextCompat.getColor(context, R.color.text_lightgray));
        addView(sponsoredLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Puts the view of the ad's content under the label. */
    public void setChildView(SectionItem childViewHolder) {
        if (this.childViewHolder != null) {
            removeView(this.childViewHolder.getView());
        }
        this.childViewHolder = childViewHolder;
        addView(childViewHolder.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Binds the ad's content (the item the ad refers to) into the child view. */
    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        FeedItem content = item.getRefersTo();
        if (childViewHolder != null && content != null) {
            childViewHolder.bind(section, content);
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
