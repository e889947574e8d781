/*
 * Builds the attribution header of a feed item on tablets: avatar, a title naming the author or
 * flipper with a linked magazine, an optional "flipped by" line, a retweet author row, a service
 * icon, a subtitle of date, activity count and reason, and a right-aligned topic tag.
 * onFinishInflate finds the child views and installs a click handler driven by the view's tag.
 * bind fills the views from a FeedItem and Section, then calls bindCommentary, which builds the
 * subtitle and calls updateAttribution to color the titles. setInverted switches dark mode.
 * onMeasure and onLayout place every child by hand, so visibility set during binding decides what
 * takes space.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.gui.CoverStoryTextBuilder;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.StringFormatter;
import flipboard.util.DateFormatter;
import flipboard.util.FeedTextHelper;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AttributionTablet extends CommentaryItemView {
    /**
     * Source label handed to the FeedTextHelper link builders for the magazine and reason links;
     * bind sets it to "sectionLink" before any of them run.
     */
    private String sourceLabel;
    private FLStaticTextView retweetAuthor;
    private ImageView retweetIcon;
    private FLTextView subtitle;
    private FLTextView flippedTitle;
    /**
     * Retweet icon and author, laid out as one row by layoutRow in onLayout; bind assigns it in
     * the same branch that makes both views visible, which is the condition onLayout checks before
     * using it.
     */
    private List<View> retweetViews;
    private TopicTagView topicTag;

    public AttributionTablet(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be a FlipboardActivity2 or this cast throws; the inherited activity
        // field is what the avatar ImageLoader requests in bind use.
        activity = (FlipboardActivity2) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.iconView = (ImageView) findViewById(R.id.attribution_avatar);
        this.titleText = (FLTextView) findViewById(R.id.attribution_title);
        this.subtitle = (FLTextView) findViewById(R.id.attribution_subtitle);
        this.flippedTitle = (FLTextView) findViewById(R.id.flipped_attribution_title);
        this.mediaView = (FLMediaView) findViewById(R.id.attribution_service_icon);
        this.retweetIcon = (ImageView) findViewById(R.id.retweet_icon);
        this.retweetAuthor = (FLStaticTextView) findViewById(R.id.attribution_retweet_author);
        this.topicTag = (TopicTagView) findViewById(R.id.attribution_topic_tag);

        // The tag is read at click time, so it reflects the latest bind or setTag: a String is
        // opened as a URL with ACTION_VIEW, and a FeedItem opens its comments in the section from
        // the last bind. A null tag or any other type does nothing.
        setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Object tag = getTag();
                if (tag != null) {
                    if (tag instanceof String) {
                        String url = (String) tag;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(intent);
                    } else if (tag instanceof FeedItem) {
                        FeedItem item = (FeedItem) tag;
                        SocialActions.openComments(item, section, (FlipboardActivity2) getContext(), "layout_button", false);
                    }
                }
            }
        });
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        setTag(item);
        // displayedItem starts as the primary item and may be swapped for the original below; the
        // subtitle and service icon describe whatever it ends up being.
        displayedItem = item.getPrimaryItem();

        FeedItem original = displayedItem.findOriginal();
        sourceLabel = "sectionLink";
        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        // An item that is its own primary and carries an author section link takes its title and
        // avatar from that link, hides the service icon and skips the flipped and retweet handling
        // entirely.
        if (item == displayedItem && authorSectionLink != null) {
            titleText.setText(authorSectionLink.title);
            if (authorSectionLink.image != null) {
                iconView.setVisibility(View.VISIBLE);
                ImageLoader.newRequest(activity).circleCrop().load(authorSectionLink.image)
                    .placeholder(R.drawable.avatar_default).into(iconView);
            } else {
                iconView.setVisibility(View.GONE);
            }
            mediaView.setVisibility(View.GONE);
        } else {
            // A differing original means the primary item wraps another one, such as a flip or a
            // retweet.
            if (original != displayedItem) {
                // the item wraps another one: describe the wrapper and set displayedItem to the original
                FeedItem used = displayedItem;
                displayedItem = original;
                if ("flipboard".equals(used.getService())) {
                    flippedTitle.setVisibility(View.VISIBLE);
                    String authorName = used.getAuthorDisplayName();
                    FeedSectionLink magSectionLink = used.getMagazineSectionLink();
                    // The magazine is linked only when the current section is not that magazine;
                    // otherwise only the flipper's name is shown.
                    if (magSectionLink != null && !section.matchesLink(magSectionLink)) {
                        String s = StringFormatter.format(getResources().getString(R.string.flipped_by_user_in_magazine_tablet_format), authorName, magSectionLink.title);
                        flippedTitle.setText(FeedTextHelper.buildLinkedTextForBackground(
                                s, Collections.singletonList(magSectionLink), section,
                                item.getFlintAd(), sourceLabel, darkMode,
                                null));
                    } else {
                        String s = StringFormatter.format(getResources().getString(R.string.flipped_by_user_format), authorName);
                        flippedTitle.setText(s);
                    }
                } else {
                    // For a status at the top level its own author is shown as the retweeter;
                    // otherwise the author of the original is shown.
                    FeedItem itemForRetweet = item.isStatus() ? item : displayedItem;
                    // If the top item is a retweet, and we end up displaying the original item,
                    // we show the retweet author name below the title of the original item.
                    retweetAuthor.setVisibility(View.VISIBLE);
                    retweetAuthor.setText(itemForRetweet.getAuthorDisplayName());
                    retweetIcon.setVisibility(View.VISIBLE);
                    retweetViews = Arrays.asList(retweetIcon, retweetAuthor);
                }
            }

            // With no author image the avatar is hidden rather than left showing the placeholder.
            if (displayedItem.getAuthorImage() == null || displayedItem.getAuthorImage().getImage() == null) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                ImageLoader.newRequest(activity).circleCrop().load(displayedItem.getAuthorImage().getImage()).placeholder(R.drawable.avatar_default).into(iconView);
            }

            boolean addedAttribution = false;
            // A flipboard item whose magazine link has a title and differs from the current
            // section gets a "flipped by author in magazine" title with the magazine linked; any
            // other case falls through to the plain author title below.
            if (displayedItem.getService() != null && displayedItem.getService().equals("flipboard")) {
                FeedSectionLink magSectionLink = displayedItem.getMagazineSectionLink();
                // Add magazine info into attribution.
                if (magSectionLink != null && !section.matchesLink(magSectionLink)) {
                    if (magSectionLink.title != null) {
                        addedAttribution = true;
                        String s = StringFormatter.format(getResources().getString(R.string.flipped_by_user_in_magazine_format), displayedItem.getAuthorDisplayName(), magSectionLink.title);
                        titleText.setText(FeedTextHelper.buildLinkedTextForBackground(
                                s, Collections.singletonList(magSectionLink), section,
                                item.getFlintAd(), sourceLabel, darkMode,
                                null));
                    }
                }
            }

            if (!addedAttribution) {
                titleText.setText(FeedTextHelper.buildLinkedText(displayedItem.getAuthorDisplayName(), displayedItem.getSectionLinks(), section, null, "layout"));
            }

            ConfigService configService = FlipboardManager.getInstance().getConfigService(displayedItem.getService());
            // The service icon is hidden when the service is null or "googlereader", when there is
            // no config for it, or when that config has no 32px icon URL.
            if (displayedItem.getService() == null || displayedItem.getService().equals("googlereader") ||
                configService == null || configService.icon32URL == null) {
                mediaView.setVisibility(View.GONE);
            } else {
                mediaView.setVisibility(View.VISIBLE);
                ImageLoader.newRequest(getContext()).load(configService.icon32URL).into(mediaView);
            }
        }

        bindCommentary(displayedItem.getCommentary());

        // The topic tag needs both a non-empty section link list and a topic link with a non-empty
        // title.
        if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
            FeedSectionLink topic = item.getTopicSectionLink();
            if (topic != null && !TextUtils.isEmpty(topic.title)) {
                topicTag.bind(section, item, topic);
                topicTag.setVisibility(View.VISIBLE);
            }
        }

        // hideAvatar wins over every avatar visibility chosen earlier in this method.
        if (item.getHideAvatar()) {
            iconView.setVisibility(View.GONE);
        }

        Drawable image = null;
        if ("high".equals(item.getContentQuality())) {
            image = ContextCompat.getDrawable(getContext(), R.drawable.ic_redbolt);
        }
        // Passing null when the quality is not "high" clears a bolt left from an earlier bind of
        // this view.
        titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(image, null, null, null);
    }

    @Override
    public void setInverted(boolean isDark) {
        // Dark-mode recoloring happens only on an actual change; the background selector below is
        // set on every call.
        if (isDark != darkMode) {
            darkMode = isDark;
            updateAttribution();

            flippedTitle.setInverted(isDark);
            titleText.setInverted(isDark);
            subtitle.setInverted(isDark);
            subtitle.setTextColor(ContextCompat.getColor(getContext(), isDark? R.color.white_70 : R.color.grey_text_attribution));
        }

        setBackgroundResource(isDark ? R.drawable.rich_item_white_selector : R.drawable.rich_item_grey_selector);
    }

    /**
     * Builds the subtitle from item and displayedItem; the commentary argument is not read here.
     */
    @Override protected final void bindCommentary(CommentaryResult.Item commentary) {
        StringBuilder builder = new StringBuilder();
        if (!item.hideTimelineDate()) {
            // The creation date is in seconds and is multiplied as a long to get milliseconds for
            // DateFormatter.
            builder.append(DateFormatter.format(getContext(), (long) item.getDateCreated() * 1000).toString());
        }
        String eventConCanTag = CoverStoryTextBuilder.getActivityCountText(getContext(), displayedItem);
        // The separator goes in only when a date was written first, so a date "2h" and count "5
        // likes" give "2h · 5 likes", while a hidden date gives just "5 likes".
        if (eventConCanTag.length() > 0) {
            if (!item.hideTimelineDate()) {
                builder.append(" · ");
            }
            builder.append(eventConCanTag);
        }

        CharSequence reasonText = null;
        FeedSectionLink reasonLink = null;
        // Only the first section link of the reason is used, and only when the reason has at least
        // one link.
        if (item.getReason() != null && item.getReason().getSectionLinks() != null && !item.getReason().getSectionLinks().isEmpty()) {
            reasonText = item.getReason().getText();
            reasonLink = item.getReason().getSectionLinks().get(0);
        }

        // A reason pointing at the section being viewed is dropped; otherwise its text, or the
        // link's referringText when the reason has none, is appended and linked.
        if (reasonLink != null && !section.matchesLink(reasonLink)) {
            subtitle.setVisibility(View.VISIBLE);
            if (reasonText == null) {
                reasonText = reasonLink.referringText;
            }

            builder.append(" · ").append(reasonText);

            subtitle.setText(FeedTextHelper.buildLinkedTextForBackground(
                    builder.toString(), Collections.singletonList(reasonLink), section,
                    item.getFlintAd(), sourceLabel, darkMode, null));

        } else if (builder.length() > 0) {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(builder.toString());
        }

        updateAttribution();
    }

    /**
     * Titles turn white in dark mode and black otherwise; the topic tag is hidden in dark mode.
     */
    @Override protected final void updateAttribution() {
        int themeColor = ContextCompat.getColor(getContext(), this.darkMode ? R.color.white : R.color.true_black);
        titleText.setTextColor(themeColor);
        flippedTitle.setTextColor(themeColor);

        if (this.darkMode) {
            topicTag.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (iconView.getVisibility() != GONE) {
            measureExactly(iconView);
        }

        // Width left for the text column after the avatar, itemSpace and both paddings; for
        // example 600 − 48 − 8 − 16 − 16 = 512.
        int availableWidth = widthSize - iconView.getMeasuredWidth() - itemSpace - getPaddingRight() - getPaddingLeft();

        if (topicTag.getVisibility() != GONE) {
            // The topic tag may take at most half the column, 256 in the example, and the title
            // gets exactly what remains: with a 120-wide tag, 392.
            topicTag.measure(MeasureSpec.makeMeasureSpec(availableWidth / 2, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
        }
        availableWidth -= topicTag.getMeasuredWidth();

        if (titleText.getVisibility() != GONE) {
            titleText.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
        }

        if (retweetIcon.getVisibility() != GONE && retweetAuthor.getVisibility() != GONE) {
            retweetIcon.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
            retweetAuthor.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
        }

        if (mediaView.getVisibility() != GONE) {
            measureExactly(mediaView);
        }

        if (subtitle.getVisibility() != GONE) {
            int subtitleWidth = availableWidth;
            if (mediaView.getVisibility() != GONE) {
                // The subtitle sits to the right of the service icon, so it loses the icon width
                // plus iconMarginRight.
                subtitleWidth -= mediaView.getMeasuredWidth() + iconMarginRight;
            }
            subtitle.measure(MeasureSpec.makeMeasureSpec(subtitleWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
        }

        int titleHeight = titleText.getMeasuredHeight();
        titleHeight += subtitle.getMeasuredHeight();

        int retweetHeight = Math.max(retweetAuthor.getMeasuredHeight(), retweetIcon.getMeasuredHeight());
        // Vertical padding is one iconMarginRight above and one below, plus one more between the
        // flipped line and the rest when that line shows.
        int verticalPadding = iconMarginRight * 2;

        int rightColumnHeight = titleHeight + retweetHeight;
        // Height is the taller of the avatar and the text column: with a 48 avatar, 20 title, 16
        // subtitle and no retweet row, the column is 36 and the height 48; with a margin of 8 the
        // view measures 64.
        int height = Math.max(iconView.getMeasuredHeight(), rightColumnHeight);

        if (flippedTitle.getVisibility() != GONE) {
            // The flipped line spans the full width above the avatar, so its height adds to the
            // total instead of joining the column.
            flippedTitle.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
            height += flippedTitle.getMeasuredHeight();
            verticalPadding += iconMarginRight;
        }

        // An empty header measures zero, with no padding added.
        setMeasuredDimension(widthSize, (height == 0 ? 0 : verticalPadding) + height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout starts one iconMarginRight from the top, matching the padding counted in
        // onMeasure.
        int top = iconMarginRight;

        if (flippedTitle.getVisibility() != GONE) {
            flippedTitle.layout(getPaddingLeft(), top,
                    flippedTitle.getMeasuredWidth(), top + flippedTitle.getMeasuredHeight());
            top += flippedTitle.getMeasuredHeight();
            top += iconMarginRight;
        }

        int iconLeft = getPaddingLeft();
        int topicTop = top;

        if (iconView.getVisibility() != GONE) {
            // The avatar is placed as a square using its measured width for both sides.
            iconView.layout(iconLeft, top, iconLeft + iconView.getMeasuredWidth(), top + iconView.getMeasuredWidth());
            iconLeft += iconView.getMeasuredWidth();
            iconLeft += iconMarginRight;

            // The topic tag is centered vertically against the avatar; without an avatar it aligns
            // with the title's top.
            topicTop += (iconView.getMeasuredHeight() - topicTag.getMeasuredHeight()) / 2;
        }

        int titleRight = iconLeft + titleText.getMeasuredWidth();
        int titleBottom = top + titleText.getMeasuredHeight();
        titleText.layout(iconLeft, top, titleRight, titleBottom);

        int width = r - l;
        // The tag is right-aligned against the right padding, independent of where the title ends.
        int tagLeft = width - getPaddingRight() - topicTag.getMeasuredWidth();
        topicTag.layout(tagLeft, topicTop, width - getPaddingRight(), topicTop + topicTag.getMeasuredHeight());

        top += titleText.getMeasuredHeight();

        if (retweetIcon.getVisibility() != GONE && retweetAuthor.getVisibility() != GONE) {
            // layoutRow places the retweet icon and author side by side after the title and
            // returns the row height used to move down.
            int maxHeight = layoutRow(iconLeft, top, retweetViews);
            top += maxHeight;
        }

        if (mediaView.getVisibility() != GONE) {
            int mediaRight = iconLeft + mediaView.getMeasuredWidth();
            // The service icon is centered against the title height and starts at the current top,
            // e.g. a 20 title and a 16 icon give an offset of 2.
            int mediaTop = (titleText.getMeasuredHeight() - mediaView.getMeasuredHeight()) / 2;
            int mediaBottom = top + mediaTop + mediaView.getMeasuredHeight();
            mediaView.layout(iconLeft, top + mediaTop, mediaRight, mediaBottom);
            // After the service icon, iconLeft moves past it so the subtitle starts to its right
            // on the same line.
            iconLeft = mediaRight + iconMarginRight;
        }

        if (subtitle.getVisibility() != GONE) {
            subtitle.layout(iconLeft, top, iconLeft + subtitle.getMeasuredWidth(), top + subtitle.getMeasuredHeight());
        }
    }
}
