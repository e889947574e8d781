/*
 * Reuses SmallImageNotification's image loading and overrides only newBuilder, which picks the
 * layout by message count. With several bodies it builds an inbox layout: a count badge, the
 * newest body as the collapsed text, and one line per body. With one body or none it shows the
 * title alone in big-text style. The sender picture, when given, loads as the large icon through
 * the parent's build.
 */
package flipboard.notifications;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * The push messages of one group (followers, shares, or messages of unknown kinds) shown as one
 * notification under the group's fixed id, so each new message replaces the previous one. The
 * title sums the group up ("A and 2 others followed you"); expanded, there is one line per
 * message. A group of one message shows only the title, which is then that message's text, and
 * the picture of the person who sent it when there is one.
 */
final class GroupedNotification extends SmallImageNotification {
    private final String[] bodies;

    GroupedNotification(int id, String actionURL, String singleActorCoverURL, String title, String[] bodies, Bundle args) {
        // text stays null and dateSent 0, so newPushBuilder stamps the current time;
        // singleActorCoverURL becomes imageURL and so the large icon.
        super(id, title, null, actionURL, singleActorCoverURL, 0, args);
        this.bodies = bodies;
    }

    GroupedNotification(int id, String actionURL, String title, String[] bodies, Bundle args) {
        // Groups without a sender picture pass a null URL, so loadImage skips loading and no icon
        // is set.
        this(id, actionURL, null, title, bodies, args);
    }

    @Override
    NotificationCompat.Builder newBuilder(Context context) {
        // Three bodies give three lines, a badge of 3 and the third body as the collapsed text. A
        // single body or an empty array falls through to the title-only branch below.
        if (bodies.length > 1) {
            // The last message is the newest: it is the collapsed text. The lines keep the
            // order the messages came in.
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
            for (String body : bodies) {
                style.addLine(body);
            }
            return newPushBuilder(context, id, title, bodies[bodies.length - 1], actionURL, 0, args)
                    .setNumber(bodies.length)
                    .setStyle(style);
        }
        // The body itself is not shown here; the title stands in both collapsed and expanded.
        return newPushBuilder(context, id, title, null, actionURL, 0, args)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title));
    }
}
