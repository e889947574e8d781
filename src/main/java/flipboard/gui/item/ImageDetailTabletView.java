/*
 * Shows an image item in a tablet detail layout. onFinishInflate looks up the media, title, source
 * and play-button views, and setItem fills them from the item, reveals the play button for video
 * items and sets up the detail toolbars. getItem returns the item bound by the last setItem call.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.FeedItem;
import flipboard.util.ImageLoader;

/**
 * Displays an image item in the section detail view.
 */
public class ImageDetailTabletView extends RelativeLayout implements DetailItemHost {
    private FLMediaView mediaView;
    private FLAgeTextView titleView;
    private String itemTitle;
    private FLAgeTextView sourceView;
    private ImageButton playButton;

    private FeedItem item;

    public ImageDetailTabletView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs onFinishInflate to have run and a non-null item. The null check only guards the title,
     * and later lines call methods on feedItem directly.
     */
    public void setItem(FeedItem feedItem) {
        this.item = feedItem;
        this.itemTitle = feedItem != null && feedItem.getTitle() != null ? feedItem.getTitle() : null;
        ImageLoader.newRequest(mediaView.getContext()).setImage(feedItem.getAvailableImage()).intoMediaView(mediaView);
        titleView.setText(itemTitle);
        // Tags the media view with the item so that code holding the view can get the item back.
        mediaView.setTag(feedItem);

        sourceView.setText(SectionCoverUtil.getSourceName(feedItem));
        // This method only ever shows the play button. For non-video items it keeps whatever
        // visibility it already had.
        if (feedItem.isVideo()) {
            playButton.setVisibility(VISIBLE);
            playButton.setTag(feedItem);
        }
        // The cast requires this view to live in a DetailActivity.
        DetailActivity.setupToolbars(this, feedItem, (DetailActivity) getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mediaView = (FLMediaView) findViewById(R.id.image);
        mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView = (FLAgeTextView) findViewById(R.id.title);
        sourceView = (FLAgeTextView) findViewById(R.id.source);
        playButton = (ImageButton) findViewById(R.id.video_play_button);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }
}
