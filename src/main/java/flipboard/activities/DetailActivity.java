/*
 * onCreate either shows one web view for an open URL or builds a ViewPager over the section's
 * items. Every page selection goes through showItem, which logs the item left as viewed and the
 * new one as entered. Reading time adds up in currentItemTime across pause and resume: shownSince
 * marks when counting started, pauseTimer adds the elapsed time and clears it, and onResume
 * restarts it. onDestroy logs the last item. Pages carry their position as a tag, so onBackPressed
 * can find the current one.
 */
package flipboard.activities;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.ImageDetailView;
import flipboard.gui.item.RssDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/**
 * The article reader. It shows the item named by the "extra_current_item" extra and lets the
 * reader page sideways through the other items of its section; each item shows in the view that
 * suits it (an image, an RSS text, otherwise the web page). Opened with a "detail_open_url" extra
 * it shows that web page alone. Entering and leaving each item are logged as usage.
 */
public class DetailActivity extends DetailBaseActivity {
    /**
     * Stays empty on the open-URL path, where no pager is built.
     */
    private List<FeedItem> items = Collections.emptyList();
    /**
     * Null on the open-URL path, which onBackPressed checks for.
     */
    private ViewPager pager;
    /**
     * The nav_from value sent with both usage events.
     */
    private String navFrom;
    /**
     * -1 means no item has been entered. leaveCurrentItem and onResume check for it, and onDestroy
     * resets to it.
     */
    private int currentIndex = -1;
    /** Elapsed real time when the current item was last shown; 0 while the screen is paused. */
    private long shownSince;
    /**
     * Milliseconds the current item has been in sight, summed over every resumed stretch; it
     * becomes time_spent when the item is left.
     */
    private long currentItemTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBottomSheet();
        navFrom = getIntent().getStringExtra("flipboard_nav_from");
        String openUrl = getIntent().getStringExtra("detail_open_url");
        // Returns before the pager is built, so currentIndex stays -1 and no item events are
        // logged for this screen.
        if (openUrl != null) {
            WebDetailView webView = new WebDetailView(this, false);
            setContentView(webView);
            webView.loadUrl(openUrl);
            return;
        }
        FeedItem current = section != null ? section.findItemById(getIntent().getStringExtra("extra_current_item")) : null;
        if (current == null) {
            finish();
            return;
        }
        items = section.getItems();
        // When the item is not among the section's items, only that item is paged, so indexOf
        // below gives 0 rather than -1.
        if (!items.contains(current)) {
            items = Collections.singletonList(current);
        }
        pager = new ViewPager(this);
        // The framework saves a view's state, such as the pager's current page, only when the view
        // has an id.
        pager.setId(View.generateViewId());
        pager.setAdapter(new ItemPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showItem(position);
            }
        });
        setContentView(pager);
        int index = items.indexOf(current);
        pager.setCurrentItem(index, false);
        // Called directly because onPageSelected need not fire for the starting page; the index
        // check in showItem makes a second call for the same page do nothing.
        showItem(index);
    }

    /** Logs leaving the item shown so far and entering the one at index. */
    private void showItem(int index) {
        // Selecting the page already shown logs nothing.
        if (index == currentIndex) {
            return;
        }
        leaveCurrentItem();
        currentIndex = index;
        currentItemTime = 0;
        // In onCreate the screen is not resumed yet, so this is 0 and onResume starts the clock.
        // Example: 3 s in sight, paused, then 2 s more before a swipe gives time_spent 5000.
        shownSince = resumed ? SystemClock.elapsedRealtime() : 0;
        logItemEnter(items.get(index), section, navFrom);
    }

    private void leaveCurrentItem() {
        if (currentIndex < 0) {
            return;
        }
        // Stops the clock first, so time up to now is counted before the viewed event is logged.
        pauseTimer();
        // pageNum is 1-based: the first item is page 1 of items.size().
        logItemViewed(items.get(currentIndex), section, false, currentIndex + 1, items.size(), currentItemTime, navFrom);
    }

    private void pauseTimer() {
        // 0 means the clock is not running, so a second pause without a resume adds nothing.
        if (shownSince > 0) {
            currentItemTime += SystemClock.elapsedRealtime() - shownSince;
            shownSince = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentIndex >= 0) {
            // Only once an item has been entered; on the open-URL path nothing is timed.
            shownSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onPause() {
        // Called before super so the measured time ends at the pause itself.
        pauseTimer();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        leaveCurrentItem();
        // Reset so any later leaveCurrentItem logs nothing a second time.
        currentIndex = -1;
        super.onDestroy();
    }

    /** A back press first goes back in the web page shown, if it has history. */
    @Override
    public void onBackPressed() {
        // instantiateItem tags each page with its Integer position; findViewWithTag compares with
        // equals, so the boxed currentIndex finds it.
        View current = pager != null ? pager.findViewWithTag(currentIndex) : null;
        // Only a web page that reports it went back consumes the press; otherwise the screen
        // handles it as usual.
        if (current instanceof WebDetailView && ((WebDetailView) current).goBack()) {
            return;
        }
        super.onBackPressed();
    }

    /** Whether a dialog can be shown now: the screen is in front and not closing. */
    public boolean canShowDialog() {
        return resumed && !isFinishing();
    }

    @Override
    public List<FeedItem> getFeedItems() {
        return items;
    }

    @Override
    public String getScreenName() {
        return "detail";
    }

    /** The view that shows item: images fill the screen, RSS and status items show as text. */
    View createItemView(FeedItem item) {
        // Checked in this order, so an image item gets the image view even if it is also an RSS or
        // status item.
        if (item.isImage()) {
            return new ImageDetailView(this, section, item);
        }
        if (item.isRssItem() || item.isStatus()) {
            return new RssDetailView(this, item);
        }
        return new WebDetailView(this, item);
    }

    private final class ItemPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createItemView(items.get(position));
            // The position tag is what onBackPressed looks up.
            view.setTag(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages that leave the pager's range are removed here and rebuilt by instantiateItem
            // when needed again.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The view itself is the key instantiateItem returns.
            return view == object;
        }
    }

    /**
     * Gives the item's toolbar in view (if it has one) the actions on the item: like, comment,
     * share, flip and the overflow menu, for the section the item is read in.
     */
    public static void setupToolbars(View view, FeedItem item, DetailActivity activity) {
        FLToolbar toolbar = (FLToolbar) view.findViewById(R.id.toolbar);
        Section section = activity.getSection();
        // A view without a toolbar, or a screen without a section, gets no item menu.
        if (toolbar != null && section != null) {
            // Falls back to "detail" when the intent had no nav-from extra.
            String navFrom = activity.navFrom != null ? activity.navFrom : "detail";
            toolbar.setupItemMenu(section, item.getPrimaryItem(), true, item, navFrom, false);
        }
    }

    /** Logs that the reader opened item of section, coming from navFrom. */
    public static void logItemEnter(FeedItem item, Section section, String navFrom) {
        // A null item logs nothing.
        if (item == null) {
            return;
        }
        itemEvent(UsageEvent.EventAction.enter, item, section)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();
    }

    /**
     * Logs that the reader left item of section after timeSpent milliseconds, having seen it as
     * page pageNum of pageCount. preloaded tells whether the item's content came from preloaded
     * data.
     */
    public static void logItemViewed(FeedItem item, Section section, boolean preloaded, int pageNum, int pageCount,
                                     long timeSpent, String navFrom) {
        if (item == null) {
            return;
        }
        itemEvent(UsageEvent.EventAction.viewed, item, section)
                .set(UsageEvent.CommonEventData.page_num, pageNum)
                .set(UsageEvent.CommonEventData.number_items, pageCount)
                .set(UsageEvent.CommonEventData.time_spent, timeSpent)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.source, preloaded ? "preloaded" : null)
                .submit();
    }

    private static UsageEvent itemEvent(UsageEvent.EventAction action, FeedItem item, Section section) {
        return UsageEvent.create(action, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.item_id, item.getId())
                .set(UsageEvent.CommonEventData.item_type, item.getType())
                .set(UsageEvent.CommonEventData.item_partner_id, item.getArticlePartnerID())
                .set(UsageEvent.CommonEventData.section_id, section != null ? section.tocSection.getRemoteid() : null);
    }
}
