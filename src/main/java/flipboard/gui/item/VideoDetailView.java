/*
 * Shows a video item in a detail layout. onFinishInflate looks up the media, title, source and
 * play-button views, and setItem fills them, tags the media view and the play button with the
 * item, and sets up the detail toolbars. getItem returns the item bound by the last setItem call.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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
 * Video item in the section view detail view.
 */
public class VideoDetailView extends RelativeLayout implements DetailItemHost {
    private FLMediaView mediaView;
    private FLAgeTextView titleView;
    private String itemTitle;
    private FLAgeTextView sourceView;
    private View playButton;

    private FeedItem item;

    public VideoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs onFinishInflate to have run and a non-null item; the null check guards only the title.
     * The play button is tagged for every item and its visibility is left unchanged.
     */
    public void setItem(FeedItem feedItem) {
        this.item = feedItem;
        this.itemTitle = feedItem != null && feedItem.getTitle() != null ? feedItem.getTitle() : null;
        ImageLoader.newRequest(getContext()).setImage(feedItem.getAvailableImage()).intoMediaView(mediaView);
        titleView.setText(itemTitle);
        mediaView.setTag(feedItem);
        playButton.setTag(feedItem);

        sourceView.setText(SectionCoverUtil.getSourceName(feedItem));
        // The cast requires this view to be hosted by a DetailActivity.
        DetailActivity.setupToolbars(this, feedItem, (DetailActivity) getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mediaView = (FLMediaView) findViewById(R.id.image);
        mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView = (FLAgeTextView) findViewById(R.id.title);
        sourceView = (FLAgeTextView) findViewById(R.id.source);
        playButton = findViewById(R.id.video_play_button);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }
}
