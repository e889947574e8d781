/*
 * Row holder for the button that starts a reply in a comment thread. The constructor fills the
 * avatar once from the current user's account for the "flipboard" service key, or with no name and
 * icon when that account is missing. bind picks the label from the thread size, the avatar flag
 * and the item's author. It also sets a click that points the shared CommentReplyController at the
 * item and raises the keyboard on its mention field. Last, it shows a tweet badge only for items
 * whose service is "twitter".
 */
package flipboard.gui.comments.cards;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.comments.CommentReplyController;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringFormatter;
import flipboard.app.R;

public final class ReplyButtonViewHolder extends RecyclerView.ViewHolder {
    private AttributionBadgeView badgeView;
    private FLTextView labelView;

    public ReplyButtonViewHolder(Context context, View itemView) {
        super(itemView);
        FLMediaView avatarView = (FLMediaView) itemView.findViewById(R.id.global_commentary_reply_to_thread_button_avatar);
        badgeView = (AttributionBadgeView) itemView.findViewById(R.id.global_commentary_reply_to_thread_button_badge);
        labelView = (FLTextView) itemView.findViewById(R.id.global_commentary_reply_to_thread_button_label);
        int avatarSize = itemView.getResources().getDimensionPixelSize(R.dimen.content_drawer_notification_avatar);
        Account account = FlipboardManager.getInstance().getUser().getAccountForService("flipboard");
        if (account != null) {
            SectionCoverUtil.showAvatar(context, account.userInfo.getScreenname(), account.getIcon(), avatarView, avatarSize, 0);
        } else {
            SectionCoverUtil.showAvatar(context, null, null, avatarView, avatarSize, 0);
        }
    }

    public final void bind(final FeedItem item, final CommentReplyController controller, int threadSize, boolean showAvatar) {
        // Label choice, in order: an empty thread gets the caption prompt, or a reply-on-service
        // title when its social service is "twitter". A non-empty thread with the avatar hidden
        // and a named author gets the reply-to-user title. Anything else gets the plain reply
        // label.
        if (threadSize == 0) {
            String service = item.socialServiceName();
            if (service == null || !service.equals("twitter")) {
                labelView.setText(R.string.write_a_caption_placeholder);
            } else {
                // The service name is capitalised for display, so "twitter" becomes "Twitter".
                // substring(0, 1) needs a non-empty name, and the equals check above guarantees
                // that here.
                labelView.setText(StringFormatter.format(itemView.getContext().getString(R.string.reply_on_service_title),
                        service.substring(0, 1).toUpperCase() + service.substring(1).toLowerCase()));
            }
        } else if (!showAvatar && item != null && !TextUtils.isEmpty(item.getAuthorDisplayName())) {
            String replyButtonTitle = itemView.getContext().getString(R.string.reply_to_user_button_title);
            labelView.setText(StringFormatter.format(replyButtonTitle, item.getAuthorDisplayName()));
        } else {
            labelView.setText(R.string.reply_button);
        }

        // A new listener is set on every bind. It replaces the one left by any earlier item this
        // recycled holder showed, so a click always targets the item bound last.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The controller gets the item before focus moves, so the mention field is already
                // tied to this item when it gains focus.
                controller.setFeedItem(item);
                FLMentionEditText editText = controller.getMentionEditText();
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // requestFocus runs first so the keyboard has a focused field to attach to;
                // SHOW_IMPLICIT makes this an implicit rather than forced request.
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // The badge reads getService(), while the label above read socialServiceName(), so the two
        // choices come from different fields of the item.
        if ("twitter".equals(item.getService())) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setAttribution(AttributionBadgeView.BadgeType.TWEET);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }
}
