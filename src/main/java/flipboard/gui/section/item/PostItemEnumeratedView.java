/*
 * Wraps a PostItemView and puts a number column on its left; every SectionItem call passes
 * straight to the wrapped post, so the page treats the pair as the post itself. The number is set
 * on its own through setNumber and bind never touches it, so a caller must set both.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A post in a numbered section (a ranked list): the post's position in the section in large
 * type, beside the post shown as usual.
 */
public class PostItemEnumeratedView extends LinearLayout implements SectionItem {

    private final TextView numberView;
    private final PostItemView postView;

    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberView = new TextView(context);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        numberView.setTextColor(ContextCompat.getColor(context, R.color.brand_red));
        numberView.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        // No right or bottom padding, so the number sits close to the post beside it.
        numberView.setPadding(padding, padding, 0, 0);
        addView(numberView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        postView = new PostItemView(context);
        // Width 0 with weight 1 gives the post all the width the number column leaves.
        addView(postView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /** Shows the post's position in the section, counted from 1. */
    public void setNumber(int number) {
        numberView.setText(String.valueOf(number));
    }

    /**
     * Only the post is rebound; the number keeps its last value.
     */
    @Override
    public void bind(Section section, FeedItem item) {
        postView.bind(section, item);
    }

    @Override
    public FeedItem getItem() {
        return postView.getItem();
    }

    @Override
    public void setActionClickListener(int action, OnClickListener listener) {
        postView.setActionClickListener(action, listener);
    }

    @Override
    public boolean setTopOffset(int offset) {
        // The post's answer decides whether the page must leave the header space itself.
        return postView.setTopOffset(offset);
    }
}
