/*
 * Drives a five-tab search pager. Each page is a ListView bound to a SearchListAdapter, which is
 * created on first use for its position and kept in adapters for as long as this pager lives, so a
 * tab's results survive its page being destroyed and recreated. Page views are recycled through an
 * ObjectPool keyed by View.class, each tagged with a ListPageHolder. tabForFeedType maps a feed
 * type or query string to a tab index.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.model.SearchResultItem;
import flipboard.toolbox.ObjectPool;

public final class SearchPagerAdapter extends PagerAdapter {
    private SparseArray<SearchListAdapter> adapters = new SparseArray<SearchListAdapter>(5);
    /**
     * Receives item clicks from each page's ListView. It is read only when a page view is first
     * inflated, so it must be set before pages are created.
     */
    FLSearchView searchView;
    private android.content.Context context;
    private ObjectPool<Class> pageViewPool;

    public SearchPagerAdapter(android.content.Context context) {
        super();

        this.context = context;
        this.pageViewPool = new ObjectPool<Class>(1, 5);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ListPageHolder holder;

        // A pooled view from a destroyed page is reused along with its holder tag; a new page is
        // inflated and wired only when the pool returns null.
        View view = pageViewPool.acquire(View.class, View.class);
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.search_result_list_view, container, false);
            holder = new ListPageHolder();
            holder.listView = (ListView) view.findViewById(R.id.search_result_list_view);
            holder.emptyText = (FLTextView) view.findViewById(R.id.empty_text);
            holder.listView.setOnItemClickListener(searchView);
            if (holder.emptyText != null) {
                holder.listView.setEmptyView(holder.emptyText);
            }
            view.setTag(holder);
        } else {
            holder = (ListPageHolder) view.getTag();
        }

        SearchListAdapter adapter = getAdapterForPage(position);
        // Binding here on every call matters because a pooled view may have shown a different tab
        // before.
        holder.listView.setAdapter(adapter);
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        // Fixed at five tabs, matching the cases in getPageTitle and the indices tabForFeedType
        // returns.
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String tab = null;
        switch (position) {
            case 0:
                tab = context.getResources().getString(R.string.search_top_tab).toUpperCase();
                break;
            case 1:
                tab = context.getResources().getString(R.string.search_topics_tab).toUpperCase();
                break;
            case 2:
                tab = context.getResources().getString(R.string.search_magazines_tab).toUpperCase();
                break;
            case 3:
                tab = context.getResources().getString(R.string.search_people_tab).toUpperCase();
                break;
            case 4:
                tab = context.getResources().getString(R.string.search_social_tab).toUpperCase();
                break;
        }
        // Positions outside 0..4 get a null title.
        return tab;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view goes back to the pool so instantiateItem can reuse it, and its adapter stays
        // set until it is rebound.
        pageViewPool.release(View.class, object);
        container.removeView((View) object);
    }

    static final class ListPageHolder {
        FLTextView emptyText;
        ListView listView;
    }

    /**
     * Creates the adapter on first request and caches it, so pages, getItemCountForPage and
     * tabForFeedType share one instance per position, even for tabs not yet shown.
     */
    public SearchListAdapter getAdapterForPage(int position) {
        SearchListAdapter adapter;
        adapter = adapters.get(position);
        if (adapter == null) {
            adapter = new SearchListAdapter(context);
            adapters.put(position, adapter);
        }
        return adapter;
    }

    /**
     * Get the selected tab for a given feedType.
     */
    public int tabForFeedType(String query) {
        // Checks are substring matches taken in order, so a query containing the topic feed type
        // picks tab 1 even if it also contains another type; only "social" must match exactly.
        int position;
        if (query.contains(SearchResultItem.FEED_TYPE_TOPIC)) {
            position = 1;
        } else if (query.contains(SearchResultItem.FEED_TYPE_MAGAZINE)) {
            position = 2;
        } else if (query.contains(SearchResultItem.FEED_TYPE_PROFILE)) {
            position = 3;
        } else if (query.equals("social")) {
            position = 4;
        } else if (getAdapterForPage(0).indexOfMoreItem(query) > 0) {
            // "See all" item on the top tab
            position = 0;
        } else {
            // -1 means no tab matches.
            position = -1;
        }
        return position;
    }

    public int getItemCountForPage(int position) {
        // Creates an empty adapter if the tab has none yet, so an unseen tab reports 0.
        SearchListAdapter adapter = getAdapterForPage(position);
        return adapter.getCount();
    }

    public void clearAdapters() {
        // Empties each cached adapter but keeps the instances, so ListViews bound to them stay
        // attached and simply show empty lists.
        for (int i=0; i<adapters.size(); i++) {
            if (adapters.valueAt(i) != null) {
                adapters.valueAt(i).clearItems();
            }
        }
    }
}
