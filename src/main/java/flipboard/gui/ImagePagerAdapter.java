/*
 * Shows one image per list entry in a ViewPager. Subclasses map each entry to an Image through
 * getImage, and each page becomes a new FLMediaView with a black background, filled through
 * ImageLoader. The views array tracks the live page views by position: a view is added when its
 * page is created and removed when the page is destroyed.
 */
package flipboard.gui;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.Image;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class ImagePagerAdapter<T> extends PagerAdapter {
    private final List<T> pages = new ArrayList<>();
    private SparseArray<View> views = new SparseArray<>();

    /**
     * Copies the entries into pages, so later edits to the passed list do not change the page
     * count.
     */
    public ImagePagerAdapter(List<T> list) {
        pages.clear();
        pages.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final T page = pages.get(position);
        FLMediaView imageView = new FLMediaView(container.getContext());
        imageView.setBackgroundResource(R.color.black);
        ImageLoader.newRequest(container.getContext())
                .load(getImage(page))
                .into(imageView);
        views.put(position, imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        views.remove(position);
    }

    public abstract Image getImage(T page);

}
