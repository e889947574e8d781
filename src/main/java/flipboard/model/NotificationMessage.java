/*
 * Models one push message: isOfKnownType picks out grouped social messages, getContentTitle and
 * getContentText give the text to show, and Actor.isMuted checks the group's actor against the
 * muted authors in the signed-in user's UserState.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.app.R;
import flipboard.base.BaseModel;
import flipboard.service.FlipboardManager;

/**
 * A push message from the server: what to show, where a tap leads (actionURL) and, for social
 * events, the group it belongs to (who followed or shared with the user).
 */
public class NotificationMessage extends BaseModel {

    public String uid;
    /**
     * "true" when the message is for whoever is signed in, whatever uid says.
     */
    public String ignoreUid;
    public String title;
    public String alert;
    public String actionURL;
    public String smallImage;
    public String largeImage;
    public long dateSent;
    public long expireAt;
    public String usage_event_type;
    public String flab_experiment_id;
    public String flab_cell_id;
    /**
     * Starts as an empty Group, so group is non-null unless something sets it to null, which
     * isOfKnownType still allows for.
     */
    public Group group = new Group();

    /**
     * Whether the message belongs to a group whose messages are shown together.
     */
    public boolean isOfKnownType() {
        // Matches these two group types only; any other or missing type, or a null group, gives
        // false.
        return group != null && ("followedYou".equals(group.type) || "sharedWithYou".equals(group.type));
    }

    /**
     * The title, or the app's name when the message has none.
     */
    public String getContentTitle(Context context) {
        // An empty title counts as none, so both null and "" fall back to the app name.
        return !TextUtils.isEmpty(title) ? title : context.getString(R.string.app_name);
    }

    public String getContentText(Context context) {
        // The context is unused; alert is returned as is, possibly null.
        return alert;
    }

    /**
     * The social event a message is about: its type and the user who caused it.
     */
    public static class Group extends BaseModel {
        public String type;
        public Actor actor;
    }

    public static class Actor extends BaseModel {
        public String userid;
        public String name;
        public String image;

        /**
         * Whether the signed-in user has muted this user.
         */
        public boolean isMuted() {
            UserState userState = FlipboardManager.getInstance().getUser().getUserState();
            // With no user state or no userid the actor counts as not muted.
            if (userState != null && userid != null) {
                for (UserState.MutedAuthor author : userState.state.data.mutedAuthors) {
                    if (userid.equals(author.authorID)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
