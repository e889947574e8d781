/*
 * A full-page ad view built in code: an image filling the frame and a centred play button that
 * stays hidden until setVideoInfo finds a video URL. bindAd stores the ad holder and loads its
 * asset, while bind only records the section and item. onInterceptTouchEvent remembers where each
 * touch went down without consuming it, and the image's click listener later maps that point into
 * asset pixels to find a hot spot. A tap does nothing before bindAd has run or when the context is
 * not a FlipboardActivity2.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity2;
import flipboard.activities.VideoActivity;
import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

/**
 * A full-page image ad: the ad's picture (the asset picked for the page size) filling the page.
 * Tapping a hot spot of the picture opens the hot spot's link, tapping elsewhere the ad's own
 * link (the first button's); an ad with a video shows a play button that plays it.
 */
public class AdItemView extends FrameLayout implements SectionItem {

    private final ImageView imageView;
    private final ImageView playButton;
    private Section section;
    private AdManager.AdHolder adHolder;
    private FeedItem item;
    /**
     * The point of the last ACTION_DOWN in this view's pixels, read by openClickedLink once the
     * click fires.
     */
    private float lastTouchX;
    private float lastTouchY;

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        // FIT_CENTER keeps the whole picture visible, centred and letterboxed; openClickedLink
        // assumes exactly this scaling when it maps a touch to asset pixels.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        playButton = new ImageView(context);
        playButton.setImageResource(R.drawable.ic_vast_play);
        playButton.setVisibility(GONE);
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openClickedLink();
            }
        });
    }

    /** Shows the ad's asset. */
    public void bindAd(Section section, AdManager.AdHolder adHolder) {
        // Leaves item untouched; only bind sets it, so getItem returns null until bind is called.
        this.section = section;
        this.adHolder = adHolder;
        Ad.Asset asset = adHolder.asset;
        if (asset != null) {
            ImageLoader.newRequest(getContext()).setUrl(asset.url).into(imageView);
        }
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.section = section;
        this.item = item;
    }

    /** Shows the play button when the ad has a video, and plays it on tap. */
    public void setVideoInfo(final Ad ad) {
        // Without a video URL the button is hidden; any earlier listener stays on it but gets no
        // taps while the button is GONE.
        if (ad.video_info == null || ad.video_info.url == null) {
            playButton.setVisibility(GONE);
            return;
        }
        playButton.setVisibility(VISIBLE);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), VideoActivity.class);
                intent.putExtra("video_url", ad.video_info.url);
                intent.putExtra("extra_is_portrait", ad.video_info.vertical);
                // The section is read when the tap happens, not when the listener is set, and its
                // id is added only if a section has been bound.
                if (section != null) {
                    intent.putExtra("extra_section_id", section.tocSection.getRemoteid());
                }
                getContext().startActivity(intent);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the down point is kept, because onClick receives no coordinates. The method returns
        // super's result, so the touch still reaches the image view and its click listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        return super.onInterceptTouchEvent(event);
    }

    /** Opens the link of the hot spot under the last touch, or else the ad's own link. */
    private void openClickedLink() {
        // Returns without opening anything before bindAd has run, or when the context is not the
        // FlipboardActivity2 that handleAdClick is given.
        if (adHolder == null || !(getContext() instanceof FlipboardActivity2)) {
            return;
        }
        Ad ad = adHolder.ad;
        String clickUrl = null;
        String clickValue = null;
        // Starts with the ad's own tracking URLs; a matching hot spot replaces them with its own.
        java.util.List<String> trackingUrls = ad.click_tracking_urls;
        Ad.Asset asset = adHolder.asset;
        if (asset != null && asset.hot_spots != null && asset.width > 0 && asset.height > 0) {
            // Hot spots are given in asset pixels; the picture is scaled to fit the view.
            float scale = Math.min((float) getWidth() / asset.width, (float) getHeight() / asset.height);
            float left = (getWidth() - asset.width * scale) / 2;
            float top = (getHeight() - asset.height * scale) / 2;
            // Example: a 1000x500 view and a 500x500 asset give scale min(2, 1) = 1, left 250 and
            // top 0, so a touch at (300, 100) maps to asset point (50, 100). Touches in the
            // letterbox bands map outside the asset and match no hot spot.
            float x = (lastTouchX - left) / scale;
            float y = (lastTouchY - top) / scale;
            // The first hot spot that contains the point wins. Edges are inclusive on the top and
            // left and exclusive on the bottom and right, so a point on a shared edge matches only
            // one of two adjacent spots.
            for (Ad.HotSpot hotSpot : asset.hot_spots) {
                if (x >= hotSpot.x && x < hotSpot.x + hotSpot.width && y >= hotSpot.y && y < hotSpot.y + hotSpot.height) {
                    clickUrl = hotSpot.click_url;
                    clickValue = hotSpot.click_value;
                    trackingUrls = hotSpot.click_tracking_urls;
                    break;
                }
            }
        }
        // The first button's link is used only when clickUrl is still null, for example after a
        // touch outside every hot spot or with an asset that has no size.
        if (clickUrl == null && ad.button_info != null && ad.button_info.buttons != null && !ad.button_info.buttons.isEmpty()) {
            Ad.Button button = ad.button_info.buttons.get(0);
            clickUrl = button.click_url;
            clickValue = button.click_value;
        }
        // With neither a hot spot link nor a button link the tap is ignored and nothing is logged.
        if (clickUrl != null) {
            // The click is logged before it is handled, with the hot spot's or button's value, or
            // the ad's own value when that is null.
            AdManager.logAdClick(clickValue != null ? clickValue : ad.click_value, trackingUrls, ad, false);
            AdManager.handleAdClick((FlipboardActivity2) getContext(), section, ad, clickUrl);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public boolean isFullBleed() {
        return true;
    }
}
