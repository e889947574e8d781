/*
 * Subclasses supply the count and create, destroy and match page objects; FlipView calls them as
 * pages come near the current one or leave it. After a change, notifyDataSetChanged runs each
 * observer, and FlipView's observer asks getItemPosition where each live page went before filling
 * the gaps.
 */
package flipboard.flip;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the pages of a {@link FlipView}, like a PagerAdapter: each page is an object made by
 * {@link #instantiateItem} (which adds its view to the container) and matched to its view by
 * {@link #isViewFromObject}.
 */
public abstract class FlipAdapter {

    /** From {@link #getItemPosition}: the page stays where it is. */
    public static final int POSITION_UNCHANGED = -1;
    /** From {@link #getItemPosition}: the page is gone and gets destroyed. */
    public static final int POSITION_NONE = -2;

    /**
     * Observers are plain Runnables; FlipView registers one when it takes the adapter and removes
     * it when it lets go.
     */
    private final List<Runnable> observers = new ArrayList<>();

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /** New position of an existing page after a data change, or one of the POSITION_ constants. */
    public int getItemPosition(Object object) {
        // The default keeps every live page at its old position, so subclasses whose pages move or
        // disappear must override this.
        return POSITION_UNCHANGED;
    }

    /** Tells the flipper showing this adapter to take up the changed pages. */
    public void notifyDataSetChanged() {
        // Runs over a copy so an observer may register or unregister during the notification.
        for (Runnable observer : new ArrayList<>(observers)) {
            observer.run();
        }
    }

    /** Tells the observer of every data change, as a PagerAdapter does. */
    public void registerDataSetObserver(final DataSetObserver observer) {
        registerObserver(new Runnable() {
            @Override
            public void run() {
                observer.onChanged();
            }
        });
    }

    void registerObserver(Runnable observer) {
        observers.add(observer);
    }

    void unregisterObserver(Runnable observer) {
        observers.remove(observer);
    }
}
