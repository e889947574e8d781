package flipboard.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of a carousel; its page scrolls drive the carousel's header and page indicator.
 */
public class SyncedViewPager extends ViewPager {

    public SyncedViewPager(Context context) {
        super(context);
    }

    public SyncedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
