package flipboard.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import rx.Observable;
import rx.functions.Func1;

/**
 * The push messages of one group (followers, shares, or messages of unknown kinds) shown as one
 * notification under the group's fixed id, so each new message replaces the previous one. The
 * title sums the group up ("A and 2 others followed you"); expanded, there is one line per
 * message. A group of one message shows only the title, which is then that message's text, and
 * the picture of the person who sent it when there is one.
 */
final class GroupedNotification extends BaseNotification {
    private final String actionURL;
    private final String coverURL;
    private final String title;
    private final String[] bodies;
    private final Bundle args;

    GroupedNotification(int id, String actionURL, String singleActorCoverURL, String title, String[] bodies, Bundle args) {
        super(id);
        this.actionURL = actionURL;
        this.coverURL = singleActorCoverURL;
        this.title = title;
        this.bodies = bodies;
        this.args = args;
    }

    GroupedNotification(int id, String actionURL, String title, String[] bodies, Bundle args) {
        this(id, actionURL, null, title, bodies, args);
    }

    @Override
    protected Observable<Notification> buildNotification(final Context context) {
        final int iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        return loadImage(context, coverURL, iconSize, iconSize).map(new Func1<Bitmap, Notification>() {
            @Override
            public Notification call(Bitmap cover) {
                NotificationCompat.Builder builder;
                if (bodies.length > 1) {
                    // The last message is the newest: it is the collapsed text. The lines keep the
                    // order the messages came in.
                    builder = newPushBuilder(context, id, title, bodies[bodies.length - 1], actionURL, 0, args)
                            .setNumber(bodies.length);
                    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
                    for (String body : bodies) {
                        style.addLine(body);
                    }
                    builder.setStyle(style);
                } else {
                    builder = newPushBuilder(context, id, title, null, actionURL, 0, args)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(title));
                }
                if (cover != null) {
                    builder.setLargeIcon(cover);
                }
                return builder.build();
            }
        });
    }
}
