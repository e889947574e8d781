/*
 * Adds one query to FragmentPagerAdapter, the tab icon per page, which SlidingTabLayout reads when
 * it builds icon tabs.
 */
package flipboard.gui.tabs;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * A fragment pager adapter whose tabs show an icon per page instead of a title.
 */
public abstract class IconPagerAdapter extends FragmentPagerAdapter {

    public IconPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** Drawable resource of the page's tab icon; 0 for none. */
    public abstract int getPageIconResId(int position);
}
