/*
 * Only changes the inherited header, in the constructor: a fixed sponsored label with its bottom
 * padding removed so it sits right above the content.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.app.R;

/**
 * A native ad: the ad's content (the item the ad refers to) shown like any other item, under a
 * "Sponsored" label.
 */
public class NativeAdItemView extends ReferringItemView {

    public NativeAdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(), headerView.getPaddingRight(), 0);
        headerView.setText(R.string.sponsored_title);
    }
}
