/*
 * Fills one header row on the comments screen with the author avatar, a "flipped by" description,
 * the caption text with its section links, and a stats line built from spans. bind() takes the
 * like, share and comment counts from the feed item's own commentary, keeps the section for the
 * retweet link, seeds the liked flag and sets the badge. bindCommentaryItem() takes its counts
 * from a CommentaryResult.Item and leaves the section, the liked flag and the badge as they were.
 * refreshStats() redraws only the stats line from feedItem's commentary, so one of the bind
 * methods must run first. The like link flips the liked flag and hands the tap to the
 * LikeToggleListener.
 */
package flipboard.gui.comments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity2;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.DateFormatter;
import flipboard.util.FeedTextHelper;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;

public final class CommentHeaderViewHolder extends RecyclerView.ViewHolder {

    private AttributionBadgeView badgeView;
    private TextView captionView;
    private TextView descriptionView;
    private FLMediaView avatarView;
    /**
     * Set only by bind(); the retweet click reads it when the tap happens, so it may still hold
     * the section of an earlier bind.
     */
    private Section section;
    private FeedItem feedItem;
    /** Whether the item is currently liked; toggled by the like link. */
    private boolean liked;

    /**
     * The four labels are read from resources once in the constructor and reused on every
     * bindStats() call.
     */
    private String separator;
    private String likedLabel;
    private String likeButtonLabel;
    private String retweetLabel;
    private FLTextView statsView;
    private FlipboardActivity2 activity;
    /**
     * Told about each tap on the like link; the holder itself does not rebuild the stats text
     * after the tap.
     */
    private LikeToggleListener likeListener;

    public interface LikeToggleListener {
        void onLikeToggled(FlipboardActivity2 activity);
    }

    public CommentHeaderViewHolder(LikeToggleListener likeToggleListener, View itemView) {
        super(itemView);
        this.likeListener = likeToggleListener;
        avatarView = (FLMediaView) itemView.findViewById(R.id.comments_header_user_avatar);
        badgeView = (AttributionBadgeView) itemView.findViewById(R.id.comments_header_badge);
        descriptionView = (TextView) itemView.findViewById(R.id.comments_header_description);
        captionView = (TextView) itemView.findViewById(R.id.comments_header_caption);
        statsView = (FLTextView) itemView.findViewById(R.id.comments_header_social_stats);
        // Resolved from the row's context once; the avatar, description and plural labels all use
        // this activity.
        activity = (FlipboardActivity2) DisplayUtil.getActivity(itemView.getContext());
        separator = itemView.getResources().getString(R.string.attribution_inline_activity_separator);
        likedLabel = itemView.getResources().getString(R.string.item_was_liked_state);
        likeButtonLabel = itemView.getResources().getString(R.string.like_button);
        retweetLabel = itemView.getResources().getString(R.string.social_button_retweet);
    }

    public void bind(Section section, FeedItem item) {
        this.section = section;
        this.feedItem = item;
        liked = feedItem.isLiked();
        bindAvatar(feedItem);
        bindDescription(feedItem);
        bindCaption(feedItem);
        bindStats(feedItem, feedItem.getCommentary().likeCount, feedItem.getCommentary().shareCount, feedItem.getCommentary().commentCount);
        // Only items from the "twitter" service show the tweet badge; all others hide it, so a
        // recycled row never keeps a stale badge.
        if ("twitter".equals(item.getService())) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setAttribution(AttributionBadgeView.BadgeType.TWEET);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Section, liked and badge visibility are left from the previous bind, so the badge may still
     * show a state set by an earlier bind().
     */
    public void bindCommentaryItem(CommentaryResult.Item item) {
        feedItem = item.item;
        bindAvatar(feedItem);
        bindDescription(feedItem);
        bindCaption(feedItem);
        bindStats(feedItem, item.likeCount, item.shareCount, item.commentCount);
    }

    private void bindAvatar(FeedItem item) {
        // The placeholder is built from the author's display name; it stays visible while the
        // image loads, or is shown alone when there is no usable URL.
        Drawable avatarDrawable = SectionCoverUtil.getAvatarDrawable(activity, item.getAuthorDisplayName(), 40);
        // A remote load starts only when the author image exists and has a smallest URL; otherwise
        // the generated drawable is set directly.
        if (item.getAuthorImage() != null && item.getAuthorImage().getSmallestAvailableUrl() != null) {
            ImageLoader.newRequest(activity).circleCrop().placeholderDrawable(avatarDrawable).load(item.getAuthorImage().getSmallestAvailableUrl()).into(avatarView);
        } else {
            avatarView.setDrawable(avatarDrawable);
        }
    }

    private void bindDescription(FeedItem item) {
        descriptionView.setText(SectionCoverUtil.getFlippedByText(activity, item));
        // Without LinkMovementMethod, the clickable spans in the description would not respond to
        // taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindCaption(FeedItem item) {
        // A null item or empty text hides the caption view instead of leaving old text on a
        // recycled row.
        if (item != null && !TextUtils.isEmpty(item.getText())) {
            captionView.setVisibility(View.VISIBLE);
            captionView.setText(FeedTextHelper.buildLinkedText(item.getText(), item.getSectionLinks(), null, null, "socialCard"));
        } else {
            captionView.setVisibility(View.GONE);
        }
    }

    /**
     * Package-private so refreshStats() and other callers can redraw with counts from any source;
     * a null item hides the whole stats line.
     */
    final void bindStats(final FeedItem item, int likeCount, int shareCount, int commentCount) {
        if (item == null) {
            statsView.setVisibility(View.GONE);
            return;
        }
        statsView.setVisibility(View.VISIBLE);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // dateCreated is scaled by 1000 before formatting, so 1,500,000,000 is passed as
        // 1,500,000,000,000; a zero or negative date adds no date text.
        if (item.getDateCreated() > 0) {
            stringBuilder.append(DateFormatter.formatDate(itemView.getContext(), item.getDateCreated() * 1000L, true));
        }
        // Every count segment, including the first, is preceded by the separator, and a zero count
        // is left out. With a date, 3 likes, 0 shares and 1 comment, the line reads date,
        // separator, like label, separator, comment label.
        if (likeCount > 0) {
            stringBuilder.append(separator);
            stringBuilder.append(SectionCoverUtil.getPluralLabel(activity.getResources(), likeCount, R.string.liked_this_inline_n_person_format, R.string.liked_this_inline_n_people_format));
        }
        if (shareCount > 0) {
            stringBuilder.append(separator);
            stringBuilder.append(SectionCoverUtil.getPluralLabel(activity.getResources(), shareCount, R.string.reflip_single_inline_format, R.string.reflips_multiple_inline_format));
        }
        if (commentCount > 0) {
            stringBuilder.append(separator);
            stringBuilder.append(SectionCoverUtil.getPluralLabel(activity.getResources(), commentCount, R.string.comment_single_inline_format, R.string.comments_multiple_inline_format));
        }
        // Only "twitter" items get the retweet and like links, each placed after its own
        // separator.
        if ("twitter".equals(item.getService())) {
            stringBuilder.append(separator);
            SpannableString retweet = new SpannableString(retweetLabel);
            retweet.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The tap's view context is cast to FlipboardActivity2, and the share uses the
                    // section field as it stands at tap time.
                    SocialActions.shareSocialItem((FlipboardActivity2) view.getContext(), section, item, "social_card");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Both links are drawn without underline and in black, so they look like plain
                    // text in the stats line.
                    ds.setUnderlineText(false);
                    ds.linkColor = Color.BLACK;
                }

            }, 0, retweet.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            stringBuilder.append(retweet);
            stringBuilder.append(separator);
            // The label comes from item.isLiked(), not from the liked field that the tap flips.
            SpannableString likeSpannableString = new SpannableString(item.isLiked() ? likedLabel : likeButtonLabel);
            likeSpannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The flag is flipped before the listener runs, so the listener sees the new
                    // state through this holder.
                    liked = !liked;
                    CommentHeaderViewHolder.this.likeListener.onLikeToggled(CommentHeaderViewHolder.this.activity);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.linkColor = Color.BLACK;
                }

            }, 0, likeSpannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            stringBuilder.append(likeSpannableString);
        }
        statsView.setText(stringBuilder);
    }

    public void refreshStats() {
        // The redraw is posted through FlipboardManager and runs later. It reads feedItem's
        // commentary only when it runs, so it uses counts from that moment even if
        // bindCommentaryItem() supplied other counts.
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                bindStats(feedItem, feedItem.getCommentary().likeCount, feedItem.getCommentary().shareCount, feedItem.getCommentary().commentCount);
            }
        });
    }
}
