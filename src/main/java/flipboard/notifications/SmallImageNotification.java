/*
 * Holds the push message data shared with its two subclasses. Its build loads the image at the
 * platform's large-icon size and, once loadImage emits, calls newBuilder and adds the bitmap as
 * the large icon when there is one. newBuilder is the hook: GroupedNotification replaces it with
 * its own layout but keeps the icon step, while LargeImageNotification overrides the build itself.
 */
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
 * notification's large icon. Expanded, the whole text shows. The fields serve
 * {@link LargeImageNotification} and {@link GroupedNotification} too.
 */
class SmallImageNotification extends BaseNotification {
    final String title;
    final String text;
    final String actionURL;
    final String imageURL;
    final long dateSent;
    final Bundle args;

    SmallImageNotification(int id, String title, String text, String actionURL, String imageURL, long dateSent, Bundle args) {
        super(id);
        this.title = title;
        this.text = text;
        this.actionURL = actionURL;
        this.imageURL = imageURL;
        this.dateSent = dateSent;
        this.args = args;
    }

    @Override
    protected Observable<Notification> buildNotification(final Context context) {
        // The platform's large-icon width is used for both sides, so the image is requested
        // square.
        final int iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        return loadImage(context, imageURL, iconSize, iconSize).map(new Func1<Bitmap, Notification>() {
            @Override
            public Notification call(Bitmap image) {
                // This is a virtual call, so GroupedNotification's layout is built here with the
                // icon step still applied.
                NotificationCompat.Builder builder = newBuilder(context);
                // A null bitmap leaves the notification without a large icon.
                if (image != null) {
                    builder.setLargeIcon(image);
                }
                return builder.build();
            }
        });
    }

    /** The notification without its image. */
    NotificationCompat.Builder newBuilder(Context context) {
        // The same text serves as the collapsed line and, through big-text style, as the full
        // expanded text.
        return newPushBuilder(context, id, title, text, actionURL, dateSent, args)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
    }
}
