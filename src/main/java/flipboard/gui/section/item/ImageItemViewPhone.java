/*
 * Lays out one image or video feed item for phones as a custom ViewGroup: the image, an action bar
 * pinned to the bottom, an attribution row above it, an optional topic tag, a bottom gradient, and
 * a centred video indicator for video items. bind loads content into the children and builds the
 * attribution text, onMeasure decides whether the image fills the whole area and sets light or
 * dark styling to match, and onLayout places the children from that decision. Clicks and long
 * clicks on the image or video indicator are forwarded to this view itself.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.FeedTextHelper;
import flipboard.util.ImageLoader;

public class ImageItemViewPhone extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, SectionItem {
    /**
     * Left inset of the topic tag in onLayout; read from resources during construction.
     */
    private final int miniSpace = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
    private FLMediaView mediaView;
    private int spacing;
    private View gradientBottom;
    private ItemActionBar actionBar;
    private int actionBarHeight;
    private ImageButton videoIndicator;
    private FeedItem item;
    private Section section;
    private LinearLayout attributionWrapper;
    private FLTextView attributionText;
    private FLMediaView serviceIconView;
    private TopicTagView topicTagView;
    /**
     * Set by setInverted; together with imageFillsLayout it chooses dark styling in onMeasure.
     */
    private boolean inverted;
    /**
     * Set by setIsFullBleed; forces the image to fill in onMeasure and, when the image does not
     * fill, pushes it below an action-bar-height top offset in onLayout.
     */
    private boolean fullBleed;
    /**
     * Result of the last onMeasure and the value isFullBleed reports, so it is only meaningful
     * after a measure pass.
     */
    private boolean imageFillsLayout;

    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = (FLMediaView) findViewById(R.id.image);
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);
        spacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        gradientBottom = findViewById(R.id.gradient_bottom);
        actionBar = (ItemActionBar) findViewById(R.id.item_action_bar);
        topicTagView = (TopicTagView) findViewById(R.id.item_image_phone_topic_tag);
        attributionWrapper = (LinearLayout) findViewById(R.id.item_image_phone_attribution_wrapper);
        serviceIconView = (FLMediaView) findViewById(R.id.item_image_phone_service_icon);
        attributionText = (FLTextView) findViewById(R.id.item_image_phone_attribution_text);
        actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
    }

    /**
     * Binding may be repeated on the same view for different items, so state added by an earlier
     * bind, such as the video indicator, is cleared first.
     */
    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        this.setTag(item);

        // A video item gets a new video indicator; one added by an earlier bind is removed first.
        if (videoIndicator != null) {
            removeView(videoIndicator);
            videoIndicator = null;
        }
        if (item.isVideo()) {
            videoIndicator = new ImageButton(getContext());
            videoIndicator.setBackground(null);
            videoIndicator.setImageResource(R.drawable.video_indicator);
            videoIndicator.setOnClickListener(this);
            addView(videoIndicator);
        }

        Image renderableImage = item.getAvailableImage();
        if (renderableImage != null) {
            ImageLoader.newRequest(getContext()).placeholder(R.color.gray_dark).load(renderableImage).into(mediaView);
            // Video images with missing or non-positive dimensions get a 1280x720 (16:9) size so
            // the media view still has an aspect ratio to measure with.
            if (item.isVideo() && (renderableImage.getOriginal_width() <= 0 || renderableImage.getOriginal_height() <= 0)) {
                mediaView.setOriginalSize(1280, 720);
            }
        } else {
            mediaView.setImageResource(R.color.gray_dark);
        }

        actionBar.bind(section, item);
        // Retweets show the original's plain text as the action bar caption, and the attribution
        // text is not touched in that case.
        if (item.getPrimaryItem().isRetweetText()) {
            String text = item.getPrimaryItem().findOriginal().getPlainText();
            if (!TextUtils.isEmpty(text)) {
                actionBar.setCaptionText(text);
            }
        } else {
            // Builds "headline, separator, author, separator, source", adding a separator only
            // when something precedes it; with no headline, for example, it starts directly with
            // the author.
            FLTextView attributionView = attributionText;
            SpannableStringBuilder attributionBuilder = new SpannableStringBuilder();
            String headline = item.getStrippedTitle();
            if (headline == null) {
                headline = SectionCoverUtil.getHeadline(item);
            }
            if (!TextUtils.isEmpty(headline)) {
                attributionBuilder.append(headline);
            }
            FeedItem authorItem = item.getPrimaryItem().findOriginal();
            if (!TextUtils.isEmpty(attributionBuilder)) {
                attributionBuilder.append(getResources().getText(R.string.attribution_inline_activity_separator));
            }
            CharSequence authorStr = FeedTextHelper.buildAuthorText(authorItem, section, "detail");
            if (authorStr != null) {
                attributionBuilder.append(authorStr);
            }
            String sectionTitle = SectionCoverUtil.getSourceName(item);
            if (!TextUtils.isEmpty(sectionTitle)) {
                if (!TextUtils.isEmpty(attributionBuilder)) {
                    attributionBuilder.append(getResources().getText(R.string.attribution_inline_activity_separator));
                }
                attributionBuilder.append(sectionTitle);
            }
            attributionView.setText(attributionBuilder);
        }

        FeedSectionLink topicSectionLink = item.getTopicSectionLink();
        if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
            topicTagView.bind(section, item, topicSectionLink);
            topicTagView.setVisibility(VISIBLE);
        } else {
            topicTagView.setVisibility(GONE);
        }
        // Selected is set regardless of visibility.
        topicTagView.setSelected(true);

        FeedItem original = item.getPrimaryItem().findOriginal();
        ConfigService service = FlipboardManager.getInstance().getConfigService(original.socialServiceName());
        // An icon is shown only for a configured service that is neither "twitter" nor
        // "googlereader" and only when that service has an icon.
        boolean showServiceIcon = service != null
                && !"twitter".equals(original.getService())
                && !"googlereader".equals(original.getService())
                && true;
        if (showServiceIcon && service.getIcon() != null) {
            ImageLoader.newRequest(getContext()).load(service.getIcon()).into(serviceIconView);
            serviceIconView.setVisibility(VISIBLE);
        } else {
            serviceIconView.setVisibility(GONE);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final void setActionClickListener(int index, View.OnClickListener clickListener) {
        View view = null;
        switch (index) {
            case 0:
                view = actionBar.getActionView(index);
                break;
        }
        if (view != null)
            view.setOnClickListener(clickListener);
    }

    /**
     * Always true for every position.
     */
    @Override
    public final boolean isFlippable(int position) {
        return true;
    }

    @Override
    public final boolean isFullBleed() {
        return imageFillsLayout;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setIsFullBleed(boolean isFullBleed) {
        this.fullBleed = isFullBleed;
    }

    /**
     * Compares the image's aspect ratio with a screen-scaled aspect; the density division applies
     * to both sides and cancels. Example: arguments 1 and 1 on a 1080x1920 screen give 0.5625, so
     * an image of aspect 0.8 differs by 0.2375 and matches, being under 0.4. Without an image the
     * result is false.
     */
    public static boolean isImageAspectMatch(FeedItem feedItem, float screenWidth, float screenHeight) {
        Image image = feedItem.getAvailableImage();
        if (image != null) {
            float screenDensity = FlipboardManager.getInstance().getResources().getDisplayMetrics().density;
            screenWidth /= screenDensity;
            screenHeight /= screenDensity;
            screenWidth *= DisplayUtil.getScreenWidth();
            screenHeight *= DisplayUtil.getScreenHeight();
            float imageScreenAspect = screenWidth / screenHeight;
            float imageAspect = image.aspectRatio();
            return Math.abs(imageAspect - imageScreenAspect) < 0.4f;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        int availableHeight = height - getPaddingTop() - getPaddingBottom();

        // The action bar gets the exact width so its height can be known before the image height
        // is worked out from what is left.
        actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        measureChild(attributionWrapper, widthMeasureSpec, heightMeasureSpec);

        float screenAspect = (float) width / (float) height;

        Image image = item.getAvailableImage();
        if (image != null) {
            // Calculate if the image is so close aspect to the screen that we should just fill it
            float imageAspect = (float) image.getOriginal_width() / (float) image.getOriginal_height();
            // The difference is signed, so any image narrower than the screen passes. With a
            // 1080x1920 area (0.5625), a 720x1280 image gives 0 and fills, 1280x720 gives 1.215
            // and does not, and 400x2000 gives -0.3625 and fills.
            boolean imageAspectWithinThresholds = imageAspect - screenAspect < 0.40f;
            imageFillsLayout = fullBleed || imageAspectWithinThresholds;
        } else {
            imageFillsLayout = false;
        }
        // White text and an inverted action bar are used whenever the image sits behind them or
        // the view was set inverted.
        boolean darkBackground = imageFillsLayout || inverted;

        actionBar.setInverted(darkBackground);
        attributionText.setInverted(darkBackground);
        attributionText.setTextColor(darkBackground ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.text_black));

        if (imageFillsLayout) {
            mediaView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));


            // The gradient, 1.5 times the action bar height, darkens the bottom of a filling image
            // so the overlaid bar and attribution stay readable.
            gradientBottom.setVisibility(VISIBLE);
            gradientBottom.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec((int) (actionBar.getMeasuredHeight() * 1.5), MeasureSpec.EXACTLY));
        } else {
            // A non-filling image gets the height left after the action bar, attribution row and
            // one spacing.
            int imageAvailableHeight = (availableHeight - actionBar.getMeasuredHeight() -
                    attributionWrapper.getMeasuredHeight() - spacing);
            mediaView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(imageAvailableHeight, MeasureSpec.AT_MOST));
            // If the AT_MOST pass yields zero height, the image is measured again at exactly the
            // leftover height so it still takes space.
            if (mediaView.getMeasuredHeight() == 0) {
                mediaView.measure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(imageAvailableHeight, MeasureSpec.EXACTLY));
            }
            gradientBottom.setVisibility(GONE);
        }
        if (topicTagView.getVisibility() == VISIBLE) {
            topicTagView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }
        if (videoIndicator != null) {
            videoIndicator.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The action bar sits at the bottom of the content height and the attribution row directly
        // above it. Example: content 1800, bar 150 and row 100 put the bar at 1650..1800 and the
        // row at 1550..1650; attributionWrapperBottom then holds 1550, the row's top.
        int contentHeight = b - t - getPaddingTop() - getPaddingBottom();
        int childTop = getPaddingLeft();
        int childTop1 = getPaddingTop();
        t = contentHeight - actionBar.getMeasuredHeight();
        actionBar.layout(0, t, actionBar.getMeasuredWidth(), t + actionBar.getMeasuredHeight());

        int attributionWrapperBottom = t;
        attributionWrapper.layout(0, t - attributionWrapper.getMeasuredHeight(), attributionWrapper.getMeasuredWidth(), t);

        attributionWrapperBottom = attributionWrapperBottom - attributionWrapper.getMeasuredHeight();

        if (!imageFillsLayout) {
            // The image is centred between the top and one spacing above the attribution row,
            // never above the top. With top 0, row top 1550, spacing 16 and image 900 tall: 0 +
            // 767 - 450 gives 317.
            if (fullBleed) {
                // Shift the top of the image below the action bar
                childTop1 += actionBarHeight;
            }
            // Position image to be centered in the available space between top and the top of the action or attribution bars.
            t = Math.max(
                    childTop1 +
                            (attributionWrapperBottom - spacing - childTop1) / 2 -
                            mediaView.getMeasuredHeight() / 2,
                    childTop1);
            mediaView.layout(childTop, t, childTop + mediaView.getMeasuredWidth(), t + mediaView.getMeasuredHeight());

            if (topicTagView.getVisibility() != GONE) {
                // The topic tag sits one spacing above the bottom edge of the centred image, inset
                // by miniSpace on the left.
                int topicTagBottom = (t + mediaView.getMeasuredHeight()) - spacing;
                topicTagView.layout(miniSpace, topicTagBottom - topicTagView.getMeasuredHeight(),
                        miniSpace + topicTagView.getMeasuredWidth(), (topicTagBottom));
            }
        } else {
            // A filling image starts at the padding corner, and the tag then sits one spacing
            // above the attribution row instead.
            mediaView.layout(childTop, childTop1, childTop + mediaView.getMeasuredWidth(), childTop1 + mediaView.getMeasuredHeight());
            if (topicTagView.getVisibility() != GONE) {
                t = attributionWrapperBottom - spacing;
                topicTagView.layout(miniSpace, t - topicTagView.getMeasuredHeight(),
                        miniSpace + topicTagView.getMeasuredWidth(), t);
            }
        }

        if (gradientBottom.getVisibility() == VISIBLE) {
            gradientBottom.layout(0,
                    mediaView.getBottom() - gradientBottom.getMeasuredHeight(),
                    gradientBottom.getMeasuredWidth(),
                    mediaView.getBottom());
        }

        if (videoIndicator != null) {
            // The indicator is centred within the image's own bounds rather than the whole view.
            l = mediaView.getMeasuredWidth() / 2 - videoIndicator.getMeasuredWidth() / 2;
            t = mediaView.getTop() + mediaView.getMeasuredHeight() / 2 - videoIndicator.getMeasuredHeight() / 2;
            videoIndicator.layout(l, t, l + videoIndicator.getMeasuredWidth(), t + videoIndicator.getMeasuredHeight());
        }
    }

    @Override
    public void onClick(View v) {
        performClick();
    }

    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }
}
