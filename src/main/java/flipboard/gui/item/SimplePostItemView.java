/*
 * Shows one feed item as a tappable card with a title, an attribution row (publisher, separator,
 * commentary icon and count), an optional image and a flip button. bind fills the views from a
 * Section and FeedItem and picks colours from imageMode. onMeasure and onLayout then either place
 * the image full-bleed behind the text (mode 1) or in an end column a third of the width wide, and
 * stack the attribution and title upward from the bottom. While attached, the view observes the
 * item's primary item so onCommentaryChanged can refresh the count. Tapping the card opens the
 * item, and the flip button flips it.
 */
package flipboard.gui.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.LayoutHelperView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.ColorUtils;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;
import flipboard.util.ShareUtil;
import flipboard.util.SocialActions;

/**
 * View class for a FeedItem that has snippet text and,
 * optionally, an image.
 */

public final class SimplePostItemView extends LayoutHelperView implements FeedItem.CommentaryChangedObserver {

    /**
     * 1 lets the image, if present, fill the whole view; otherwise it sits at the end, a third of the width wide.
     */
    private int imageMode = 0;

    /**
     * Section from the last bind, passed to openItem when the card is tapped and reused when
     * setImageMode rebinds.
     */
    private Section section;

    /**
     * Item from the last bind; null until bind runs, which is why setImageMode and the attach and
     * detach hooks check it first.
     */
    private FeedItem item;

    /**
     * The image, if present.
     */
    private FLMediaView imageView;

    /**
     * The title.
     */
    private FLStaticTextView titleView;

    /**
     * The attribution.
     */
    private View attributionView;

    private FLStaticTextView publisherView;

    /**
     * The commentary icon and count are shown or hidden together by updateCommentary, and
     * updateSeparator reads the icon's visibility to decide on the separator.
     */
    private FLChameleonImageView commentaryIcon;

    private FLStaticTextView commentaryCountView;

    /**
     * Separator shown between the publisher and the commentary count.
     */
    private FLStaticTextView separatorView;

    private FLChameleonImageView topicFlipButton;

    private View touchFeedbackView;

    /**
     * Origin value passed to openItem on a tap; null until setFrom is called.
     */
    private String from;

    public SimplePostItemView(Context context) {
        super(context);
        // Inflates into this view itself, so the findViewById lookups below resolve children of
        // the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.simple_post_item, this);

        imageView = (FLMediaView) findViewById(R.id.simple_post_item_image);
        titleView = (FLStaticTextView) findViewById(R.id.simple_post_item_title);
        attributionView = findViewById(R.id.simple_post_item_attribution);
        publisherView = (FLStaticTextView) findViewById(R.id.simple_post_item_publisher);
        commentaryIcon = (FLChameleonImageView) findViewById(R.id.simple_post_item_commentary_icon);
        commentaryCountView = (FLStaticTextView) findViewById(R.id.simple_post_item_commentary_count);
        separatorView = (FLStaticTextView) findViewById(R.id.simple_post_item_separator);

        topicFlipButton = (FLChameleonImageView) findViewById(R.id.simple_post_item_topic_flip_button);
        topicFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the bound item when clicked, so it needs bind to have run and the hosting
                // context to be a FlipboardActivity2 for the cast.
                SocialActions.flipItem((FlipboardActivity2) getContext(), SimplePostItemView.this,
                        null, item, "partner_end_card", item.getPublisher());
            }
        });
        touchFeedbackView = findViewById(R.id.simple_post_item_touch_feedback);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipboardIntents.openItem(getContext(), item, section, from);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the specs are used, whatever their mode, so the card always measures
        // to exactly the size its parent offers.
        int requiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int requiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(requiredWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(requiredHeight, View.MeasureSpec.EXACTLY);

        touchFeedbackView.measure(widthSpec, heightSpec);

        measureChildView(topicFlipButton, widthMeasureSpec, heightMeasureSpec);

        int textWidth;


        // In mode 1 the image fills the card and the text only reserves the flip button's width.
        // Otherwise the image gets a third of the width, e.g. 300 of 900 pixels, and the text gets
        // what is left after the image and its margins.
        if (imageMode == 1) {
            imageView.measure(widthSpec, heightSpec);
            textWidth = getWidthWithMargins(topicFlipButton);
        } else {
            int imageWidth = requiredWidth / 3;
            int imageWidthSpec = View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.EXACTLY);
            measureChildView(imageView, imageWidthSpec, heightMeasureSpec);
            textWidth = getWidthWithMargins(imageView);
        }


        measureChildWithMargins(attributionView, widthMeasureSpec, textWidth, heightMeasureSpec, 0);
        // The title is measured in the height left after the attribution row, so the attribution
        // must be measured first.
        measureChildWithMargins(titleView, widthMeasureSpec, textWidth, heightMeasureSpec, getHeightWithMargins(attributionView));
        setMeasuredDimension(requiredWidth, requiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = r - l - getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = b - t - getPaddingBottom();

        // The flip button sits at the bottom end corner in both modes.
        layoutChildFromBottom(topicFlipButton, paddingBottom, paddingLeft, paddingRight, Gravity.END);
        if (imageMode == 1) {
            // The full-bleed image ignores padding and starts at the card's top-left corner.
            imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
        } else {
            layoutChild(imageView, paddingTop, paddingLeft, paddingRight, Gravity.END);
            // Raises the bottom edge by half the unused height so the text block sits roughly
            // centred; e.g. height 300 with title 100 and attribution 40 leaves 160, moving the
            // bottom up by 80.
            int requiredTextHeight = getHeightWithMargins(titleView) + getHeightWithMargins(attributionView);
            int actualTextHeight = (b - t) - requiredTextHeight;
            paddingBottom -= actualTextHeight / 2;
        }
        // layoutChildFromBottom returns the height it used, so the title is stacked directly above
        // the attribution.
        paddingBottom -= layoutChildFromBottom(attributionView, paddingBottom, paddingLeft, paddingRight, Gravity.START);
        layoutChildFromBottom(titleView, paddingBottom, paddingLeft, paddingRight, Gravity.START);

        // Laid out last, the overlay covers the whole card at its measured size.
        touchFeedbackView.layout(0, 0, touchFeedbackView.getMeasuredWidth(), touchFeedbackView.getMeasuredHeight());
    }

    public int getImageMode() {
        return imageMode;
    }

    public void setImageMode(int imageMode) {
        // Rebinds only on a real change, because colours, title size and the black background are
        // all chosen in bind from the mode.
        if (this.imageMode != imageMode) {
            this.imageMode = imageMode;
            if (item != null) {
                bind(section, item);
            }
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem item) {
        // The count is refreshed first because updateSeparator reads the commentary icon's
        // visibility.
        updateCommentary(item);
        updateSeparator();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (item != null) {
            // Registers on the primary item, the same object bind reads the comment count from;
            // onDetachedFromWindow removes it again.
            item.getPrimaryItem().addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (item != null) {
            item.getPrimaryItem().removeObserver(this);
        }
    }

    private void updateCommentary(FeedItem feedItem) {
        // A count of zero or less hides both the icon and the number.
        int commentCount = feedItem.getCommentary().commentCount;
        if (commentCount > 0) {
            commentaryIcon.setVisibility(VISIBLE);
            commentaryCountView.setVisibility(VISIBLE);
            commentaryCountView.setText(String.valueOf(commentCount));
        } else {
            commentaryIcon.setVisibility(GONE);
            commentaryCountView.setVisibility(GONE);
        }
    }

    private void updateSeparator() {
        // The separator appears only when both the publisher and the commentary are visible.
        boolean separatorVisible = !(commentaryIcon.getVisibility() == GONE || publisherView.getVisibility() == GONE);
        separatorView.setVisibility(separatorVisible ? VISIBLE : GONE);
    }

    public void bind(Section section, FeedItem item) {
        // Lets code that only holds the view get the bound item back through getTag.
        setTag(item);
        this.section = section;
        this.item = item;

        updateCommentary(item.getPrimaryItem());

        // Mode 1 draws text over the image, so it uses the light colour and a dedicated title
        // size. The other mode uses a black title and light gray metadata.
        if (imageMode == 1) {
            titleView.setTextColorResource(R.color.background_light);
            titleView.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.section_simple_post_item_title));

            publisherView.setTextColorResource(R.color.background_light);
            separatorView.setTextColorResource(R.color.background_light);
            commentaryIcon.setColorFilter(ColorUtils.getColor(getContext(), R.color.background_light));
            commentaryCountView.setTextColorResource(R.color.background_light);
        } else {
            titleView.setTextColorResource(R.color.text_black);

            publisherView.setTextColorResource(R.color.text_lightgray);
            separatorView.setTextColorResource(R.color.text_lightgray);
            commentaryIcon.setColorFilter(ColorUtils.getColor(getContext(), R.color.text_lightgray));
            commentaryCountView.setTextColorResource(R.color.text_lightgray);
        }
        titleView.setText(item.getStrippedTitle());

        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        String publisherViewText = null;
        // The author link's title is preferred unless it is null or contains the given host
        // string. Otherwise the source name is used, and if that is also empty the publisher row
        // is hidden.
        if (authorSectionLink != null && authorSectionLink.title != null &&
                !authorSectionLink.title.contains("cdn.media.example")) {
            publisherViewText = authorSectionLink.title;
        }

        if(publisherViewText == null || publisherViewText.isEmpty()) {
            publisherViewText = SectionCoverUtil.getSourceName(item);
        }

        if (publisherViewText != null && !publisherViewText.isEmpty()) {
            publisherView.setVisibility(VISIBLE);
            publisherView.setText(publisherViewText);
        } else {
            publisherView.setVisibility(GONE);
        }
        // Runs only after the publisher's visibility is settled, since the separator depends on
        // it.
        updateSeparator();

        // Reset runs on every bind because setImageMode and later binds reuse this same media
        // view.
        imageView.reset();
        Image image = item.getAvailableImage();
        // The flip button's styling depends on whether an image exists; the image branch below
        // repeats the call with true.
        ShareUtil.applyChameleonStyle(topicFlipButton, image != null, false);
        if (image != null) {
            imageView.setVisibility(VISIBLE);
            // A "nocrop" hint switches the view to fit-centre; without it the scale type is left
            // unchanged.
            if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The original dimensions are set before loading, and a light gray placeholder shows
            // until the image arrives.
            imageView.setOriginalSize(image.getOriginal_width(),image.getOriginal_height());
            ImageLoader.newRequest(getContext()).useDefaultTransform()
                    .placeholder(R.color.lightgray_background).load(image).into(imageView);
            ShareUtil.applyChameleonStyle(topicFlipButton, true, false);
        } else {
            imageView.setVisibility(GONE);
            // Without an image, mode 1 falls back to a black background so its light-coloured text
            // has something dark behind it.
            if (imageMode == 1) {
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.true_black));
            }
        }
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
