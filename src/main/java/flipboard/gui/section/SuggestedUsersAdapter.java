/*
 * Feeds a RecyclerView from the owning FindFriendsFragment2's items, hasMore, userId,
 * otherSubscriberCount and userFullName, reading those fields on each call rather than keeping its
 * own copy. Positions below items.size() show a user row, or a follower-count header when the
 * item's subhead is "magazineFollowerCount". When hasMore is set, one extra trailing position
 * shows a loading row. getItemViewType returns 0, 1 or 2, onCreateViewHolder inflates the layout
 * for that type, and onBindViewHolder fills user rows and the count header while the loading row
 * needs no binding.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.util.FlipboardIntents;

/**
 * Adapter for the list of suggested users.
 */
final class SuggestedUsersAdapter extends RecyclerView.Adapter {

    /**
     * Passed to each follow button through setFrom and to openSectionLink on row clicks; kept
     * apart from fragment.userId, which is what the count header compares against the signed-in
     * user.
     */
    String userId;
    private FindFriendsFragment2 fragment;

    public SuggestedUsersAdapter(FindFriendsFragment2 fragment, String userId) {
        this.fragment = fragment;
        this.userId = userId;
    }

    @Override
    public final int getItemCount() {
        int count = fragment.items.size();
        // Example: 20 items with hasMore true gives 21 rows, the last being the loading row; 0
        // items with hasMore false gives an empty list.
        return fragment.hasMore ? count + 1 : count;
    }

    /**
     * Returns null for the trailing loading position, so callers past the data get no link.
     */
    private FeedSectionLink getLink(int position) {
        return position < fragment.items.size() ? fragment.items.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        Context context = fragment.getContext();
        RecyclerView.ViewHolder holder = null;
        // Cases match getItemViewType: 0 is a user row, 1 the loading row, 2 the follower-count
        // header; any other type leaves holder null.
        switch (viewType) {
            case 0:
                holder = new UserViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.user_row, group, false));
                break;
            case 1:
                holder = new LoadingViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.content_drawer_row_loading, group, false));
                break;
            case 2:
                holder = new FollowerCountViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.user_row_follower_count, group, false));
                break;
        }
        return holder;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position < fragment.items.size()) {
            // A link carrying this subhead marker is drawn as a count header instead of a user
            // row.
            if ("magazineFollowerCount".equals(getLink(position).subhead)) {
                return 2;
            }
            return 0;
        }
        // Reached only for the extra position that getItemCount adds when hasMore is true.
        return 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        // Switches on the holder's own type; type 1 binds nothing because the loading layout is
        // static.
        switch (holder.getItemViewType()) {
            case 0:
                FeedSectionLink link = getLink(index);
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                // Stored on the holder so its click listener, created once in the constructor,
                // opens whichever link the holder shows after recycling.
                userViewHolder.link = link;
                userViewHolder.nameView.setText(link.title);
                userViewHolder.nameView.setVerifiedType(link.verifiedType);
                DisplayUtil.setTextOrGone(userViewHolder.descriptionView, link.description);
                flipboard.util.ImageLoader.newRequest(
                        userViewHolder
                                .avatarView
                                .getContext())
                        .circleCrop().placeholder(R.drawable.avatar_default)
                        .load(link.image).into(userViewHolder.avatarView);
                // The section is looked up through the current user on every bind, so a recycled
                // holder's button is rebound to the new link.
                userViewHolder.followButton.setSection(flipboard.service.FlipboardManager.getInstance().
                        getUser().getSectionForLink(link));
                userViewHolder.followButton.setFrom(userId);
                break;

            case 2:
                FollowerCountViewHolder followerCountViewHolder = (FollowerCountViewHolder) holder;
                String followerCount = "";
                // Wording depends on whether the list belongs to the signed-in user and whether
                // the count is exactly 1. Example: for another user with otherSubscriberCount 1,
                // the singular format gets only userFullName; with 5, the plural format gets 5 and
                // then the name.
                if (fragment.userId.equals(FlipboardManager.getInstance().getUser().userId)) {
                    if (fragment.otherSubscriberCount == 1) {
                        followerCount = FlipboardManager.getInstance().appContext.getString(
                                R.string.follower_list_magazine_my_followers_singular);
                    } else {
                        followerCount = StringFormatter.format(FlipboardManager.getInstance().appContext.getString(
                                R.string.follower_list_magazine_my_followers_plural_format),
                                fragment.otherSubscriberCount);
                    }
                } else {
                    if (fragment.otherSubscriberCount == 1) {
                        followerCount = StringFormatter.format(FlipboardManager.getInstance().appContext.getString(
                                R.string.follower_list_magazine_other_followers_singular_format),
                                fragment.userFullName);
                    } else {
                        followerCount = StringFormatter.format(FlipboardManager.getInstance().appContext.getString(
                                R.string.follower_list_magazine_other_followers_plural_format),
                                fragment.otherSubscriberCount, fragment.userFullName);
                    }
                }
                followerCountViewHolder.countView.setText(followerCount);
        }
    }

    /**
     * {@code ViewHolder} for user view of {@code FindFriendsFragment2}.
     */
    final class UserViewHolder extends RecyclerView.ViewHolder {
        UsernameTextView nameView;
        TextView descriptionView;
        ImageView avatarView;
        FollowButton followButton;
        FeedSectionLink link;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = (UsernameTextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar_image);
            followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
            followButton.setInverted(false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Does nothing before the first bind, while link is still null, and also
                    // ignores links carrying the count-header marker.
                    if (link != null && !"magazineFollowerCount".equals(link.subhead)) {
                        FlipboardIntents.openSectionLink(itemView.getContext(), link, userId);
                    }
                }
            });
        }
    }

    /**
     * {@code ViewHolder} for the progress bar view of {@code FindFriendsFragment2}, which is shown when more users
     * can be loaded.
     */
    final class LoadingViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds no fields; the inflated loading layout is shown unchanged.
         */
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * {@code ViewHolder} for the follower count view of {@code FindFriendsFragment2}.
     */
    final class FollowerCountViewHolder extends RecyclerView.ViewHolder {
        public FLTextView countView;

        public FollowerCountViewHolder(View itemView) {
            super(itemView);
            countView = (FLTextView) itemView.findViewById(R.id.follower_count);
        }
    }
}
