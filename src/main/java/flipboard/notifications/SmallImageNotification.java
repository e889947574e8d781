package flipboard.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import rx.Observable;
import rx.functions.Func1;

/**
 * A push message on its own: title and text, with the message's small image (if any) as the
 * notification's large icon. Expanded, the whole text shows.
 */
final class SmallImageNotification extends BaseNotification {
    private final String title;
    private final String text;
    private final String actionURL;
    private final String smallImageURL;
    private final long dateSent;
    private final Bundle args;

    SmallImageNotification(int id, String title, String text, String actionURL, String smallImageURL, long dateSent, Bundle args) {
        super(id);
        this.title = title;
        this.text = text;
        this.actionURL = actionURL;
        this.smallImageURL = smallImageURL;
        this.dateSent = dateSent;
        this.args = args;
    }

    @Override
    protected Observable<Notification> buildNotification(final Context context) {
        final int iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        return loadImage(context, smallImageURL, iconSize, iconSize).map(new Func1<Bitmap, Notification>() {
            @Override
            public Notification call(Bitmap image) {
                NotificationCompat.Builder builder = newPushBuilder(context, id, title, text, actionURL, dateSent, args)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                if (image != null) {
                    builder.setLargeIcon(image);
                }
                return builder.build();
            }
        });
    }
}
