/*
 * Shows one zoomable, full-screen image, either for a feed item in a section or for a bare URL.
 * setupViews inflates the layout, queues the image load and, when the item has render hints, shows
 * a gallery title and a click-out button; otherwise it sets up the detail toolbars. A display
 * impression is logged at construction and on each app start, and the viewed time since the last
 * display is logged on detach and on app stop.
 */
package flipboard.gui.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import rx.functions.Action1;
import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.toolbox.ForegroundTracker;
import flipboard.toolbox.AppStateHelper.ActivityEvent;
import flipboard.util.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * Image item in the detail view, also usable with a plain image URL.
 */
public final class ImageDetailView extends FrameLayout {
    /**
     * Null when built from a bare URL. In that case every metric call is skipped.
     */
    private final FeedItem feedItem;
    private final Section section;
    String imageUrl;
    private String itemTitle;
    ImageViewTouch imageView;

    /**
     * Elapsed-realtime mark of the last display. reportViewed subtracts it from the current time.
     */
    long loadStartTime = -1;

    public ImageDetailView(Context context, Section section, FeedItem feedItem) {
        super(context);
        this.feedItem = feedItem;
        this.section = section;
        this.imageUrl = feedItem.getLargestUrl();
        this.itemTitle = feedItem.getTitle();
        setupViews();
    }

    /**
     * With no item, renderHints is null, so setupViews takes the toolbar branch with a null item.
     */
    public ImageDetailView(Context context, String imageUrl) {
        super(context, null);
        this.imageUrl = imageUrl;
        this.itemTitle = null;
        this.feedItem = null;
        this.section = null;
        setupViews();
    }

    private void setupViews() {
        setBackgroundColor(Color.BLACK);
        LayoutInflater.from(getContext()).inflate(R.layout.detail_item_image, this, true);
        imageView = (ImageViewTouch) findViewById(R.id.image);
        TextView titleView = (TextView) this.findViewById(R.id.title);
        TextView albumItemTitleView = (TextView) this.findViewById(R.id.album_item_title);
        Button albumItemButton = (Button) this.findViewById(R.id.storyboard_album_item_button);

        titleView.setText(itemTitle);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        // Posted so that the load runs on a later UI-thread pass instead of inside the
        // constructor.
        post(new Runnable() {
            @Override
            public void run() {
                ImageLoader.newRequest(getContext()).load(imageUrl).fitCenter().into(imageView);
            }
        });

        CustomizationsRenderHints renderHints = feedItem != null ? feedItem.getItemRenderHints() : null;
        if (renderHints != null) {
            String galleryTitle = renderHints.getGalleryTitle();
            if (!TextUtils.isEmpty(galleryTitle)) {
                albumItemTitleView.setText(galleryTitle);
                albumItemTitleView.setVisibility(VISIBLE);
            }
            final String clickOutButtonText = renderHints.getClickOutButtonText();
            final String clickOutUrl = renderHints.getClickOutButtonURL();
            // The button appears only when both its text and its URL are non-empty.
            if (!TextUtils.isEmpty(clickOutButtonText) && !TextUtils.isEmpty(clickOutUrl)) {
                albumItemButton.setText(clickOutButtonText);
                albumItemButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // feedItem is non-null here because render hints came from it. An ad with
                        // a section goes through the ad handler and click logging. Otherwise the
                        // URL handler gets first try, and an ACTION_VIEW intent is started only if
                        // it reports the URL as unhandled.
                        Ad ad = feedItem.getFlintAd();
                        if (ad != null && section != null) {
                            AdManager.handleAdClick((FlipboardActivity2) getContext(), section, ad, clickOutUrl);
                            AdManager.logAdClick(ad.click_value, ad.click_tracking_urls, ad, false);
                        } else if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(clickOutUrl), "advertisement", null)) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutUrl)));
                        }
                    }
                });
                albumItemButton.setVisibility(VISIBLE);
            }
        } else {
            // The cast requires the hosting context to be a DetailActivity.
            DetailActivity.setupToolbars(this, feedItem, (DetailActivity) getContext());
        }
        // Logs the first display and starts the viewed-time clock.
        reportDisplayed();
        loadStartTime = SystemClock.elapsedRealtime();
    }

    public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener listener) {
        imageView.setSingleTapListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reports viewed time before detaching, while the clock still covers this display.
        reportViewed();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        // Events are bound to this view's attachment. On Stopped, the viewed time is reported; on
        // Started, a new display is logged and the clock restarts.
        flipboard.toolbox.AppStateHelper.INSTANCE.getEvents().compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this))
                .subscribe(new Action1() {
                    @Override
                    public void call(Object object) {
                        // bindView ends this subscription when the view detaches, so each attach
                        // adds exactly one live subscription.
                        ActivityEvent activityEvent = (ActivityEvent) object;
                        if (activityEvent instanceof ActivityEvent.Stopped) {
                            reportViewed();
                        } else if (activityEvent instanceof ActivityEvent.Started) {
                            reportDisplayed();
                            loadStartTime = SystemClock.elapsedRealtime();
                        }
                    }
                });

        super.onAttachedToWindow();
    }

    /**
     * Logs elapsed time only when the item has a viewed metric. For example, displayed at 10000 ms
     * and stopped at 25000 ms gives 15000.
     */
    void reportViewed() {
        if (feedItem != null
                && feedItem.getMetricValues() != null
                && feedItem.getMetricValues().getViewed() != null) {
            long now = SystemClock.elapsedRealtime();
            AdManager.logMetric(feedItem.getMetricValues().getViewed(), now - loadStartTime, null, null);
        }
    }

    /**
     * Logs the impression only when the item has a display metric.
     */
    void reportDisplayed() {
        if (feedItem != null
                && feedItem.getMetricValues() != null
                && feedItem.getMetricValues().getDisplay() != null) {
            AdManager.logImpression(feedItem.getMetricValues().getDisplay(), null, false, false);
        }
    }
}
