/*
 * Shows a scrolling list of content drawer items with a toolbar title and an empty-state area, and
 * fetches more items when the user reaches the end of the list. Calling setServiceId and then
 * setPageKey turns on paging. onScroll clears pageKey while a request is pending so only one
 * request runs at a time; the callback then appends results on the UI thread and stores the next
 * key, or restores the old key on error. setEmptyMessage chooses between the list and the spinner
 * based on hasContent.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity2;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.app.R;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;

import java.util.List;

public class ContentDrawerView extends RelativeLayout implements AbsListView.OnScrollListener {

    public String title;
    public String subtitle;
    public ContentDrawerAdapter adapter;
    public ListView listView;
    public String serviceId;
    /**
     * Volatile because callbacks write it back on the UI thread. It holds null while a request is
     * pending, and also when no further pages are known.
     */
    public volatile String pageKey;
    /**
     * Read inside setEmptyMessage's UI-thread task to choose between showing the list and showing
     * the spinner with the message.
     */
    public boolean hasContent = true;
    FLBusyView emptySpinner;
    TextView emptyText;
    private FLToolbar toolbar;

    public ContentDrawerView(Context context) {
        super(context);
    }

    public ContentDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Uses whichever list id the inflated layout provides, trying menu_list_start first.
        listView = (ListView) findViewById(R.id.menu_list_start);
        if (listView == null) {
            listView = (ListView) findViewById(R.id.menu_list_common);
        }
        listView.setEmptyView(findViewById(R.id.empty_container));
        emptyText = (FLTextView) findViewById(R.id.empty_text);
        emptySpinner = (FLBusyView) findViewById(R.id.empty_spinner);

        // The context must be a FlipboardActivity2 for this cast.
        adapter = new ContentDrawerAdapter((FlipboardActivity2) getContext());
        listView.setAdapter(adapter);

        toolbar = (FLToolbar) findViewById(R.id.toolbar);
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
        // The scroll listener is registered only once both values are set, so setServiceId must be
        // called first; it is never removed afterwards.
        if (serviceId != null && pageKey != null) {
            listView.setOnScrollListener(this);
        }
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public final void setTitle(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setItems(List<ContentDrawerListItem> listItems) {
        adapter.setItems(listItems);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (serviceId != null && pageKey != null) {
            // The end is reached when the last visible row is the last row. Example: 20 rows,
            // first visible 15 and 5 visible give 20 >= 20, which starts a load.
            if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                final String currentPageKey = pageKey;
                // Clearing the key stops further scroll events from starting a second request for
                // the same page.
                pageKey = null;
                final ContentDrawerAdapter contentAdapter = adapter;
                contentAdapter.showLoading();
                FlapApi loadService = FlipboardManager.getInstance().flapApi;
                loadService.getSectionLists(FlipboardManager.getInstance().getUser(), FlipboardManager.getInstance().getConfigService(serviceId),
                        currentPageKey, new FlapApi.SectionListCallback() {
                            @Override
                            public void onSuccess(final SectionListResult response) {
                                final SectionListResult result = (SectionListResult) response;
                                // The response is applied on the UI thread because it changes the
                                // adapter.
                                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result.getItems() != null) {
                                            for (ContentDrawerListItem item : result.getItems()) {
                                                contentAdapter.addItem(item);
                                            }
                                        }
                                        contentAdapter.hideLoading();
                                        // A null key in the result ends paging, because onScroll
                                        // then no longer matches.
                                        pageKey = result.pageKey;
                                    }
                                });
                            }

                            @Override
                            public void onError(String errorString) {
                                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        contentAdapter.hideLoading();
                                        // The old key is restored so that the next scroll to the
                                        // end tries the same page again.
                                        pageKey = currentPageKey;
                                    }
                                });
                            }
                        });
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public final void setEmptyMessage(int messageId) {
        setEmptyMessage(getResources().getString(messageId, true, false));
    }

    /**
     * Runs on the UI thread. When hasContent is true the message is ignored and the list is shown;
     * otherwise the spinner is shown and the text is set unless emptyText is INVISIBLE.
     */
    public final void setEmptyMessage(final String message) {
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasContent) {
                    if (emptySpinner != null) {
                        emptySpinner.setVisibility(GONE);
                    }
                    listView.setVisibility(VISIBLE);
                } else {
                    if (emptySpinner != null) {
                        emptySpinner.setVisibility(VISIBLE);
                    }
                    if (emptyText != null && emptyText.getVisibility() != INVISIBLE) {
                        emptyText.setText(message);
                    }
                }
            }
        });
    }

    /**
     * Consumes all touch events so they don't reach views behind this one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default handling still runs, but returning true claims every event for this view.
        super.onTouchEvent(event);
        return true;
    }
}
