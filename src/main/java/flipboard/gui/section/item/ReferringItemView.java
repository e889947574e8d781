/*
 * A subclass fills headerView; setChildView places the view that shows the referred item, and bind
 * hands item.getRefersTo() to that child while getItem still reports the outer item. Action
 * listeners go to the child too, so the actions act through whatever the child does with them.
 * setChildView must be called before bind or the child is never bound.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * An item shown through the item it refers to: a header line above the view of the referred item,
 * which binds it and takes the item's actions.
 */
public abstract class ReferringItemView extends LinearLayout implements SectionItem {

    final TextView headerView;
    /**
     * Null until setChildView; bind and action wiring do nothing until then.
     */
    private SectionItem childViewHolder;
    private FeedItem item;

    ReferringItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerView = new TextView(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space_small);
        headerView.setPadding(padding, padding, padding, padding);
        headerView.setTextColor(ContextCompat.getColor(context, R.color.text_lightgray));
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Puts the view of the referred item under the header. */
    public void setChildView(SectionItem childViewHolder) {
        // The previous child is removed first, so replacing it never leaves two children under the
        // header.
        if (this.childViewHolder != null) {
            removeView(this.childViewHolder.getView());
        }
        this.childViewHolder = childViewHolder;
        // Height 0 with weight 1: the child fills the height left below the header.
        addView(childViewHolder.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Binds the item it refers to into the child view. */
    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        // The outer item is kept even when it refers to nothing, and the child then keeps whatever
        // it showed before.
        FeedItem refersTo = item.getRefersTo();
        if (childViewHolder != null && refersTo != null) {
            childViewHolder.bind(section, refersTo);
        }
    }

    @Override
    public FeedItem getItem() {
        // The outer item, not the referred one.
        return item;
    }

    @Override
    public void setActionClickListener(int action, OnClickListener listener) {
        if (childViewHolder != null) {
            childViewHolder.setActionClickListener(action, listener);
        }
    }
}
