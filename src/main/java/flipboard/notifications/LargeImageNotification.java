/*
 * Overrides the whole build of SmallImageNotification, so the image URL feeds a large banner
 * instead of an icon and newBuilder is not used. It loads the picture at a fixed 1024 by 512 size
 * and then maps the result into a finished notification. A loaded picture gives big-picture style
 * with the text as its summary. A null picture, whether from no URL, a timeout or an error, gives
 * big-text style.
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
 * A push message with a large picture: expanded, the picture shows under the title, with the text
 * as its summary. When the picture does not load, the expanded view shows the whole text instead.
 */
final class LargeImageNotification extends SmallImageNotification {
    /** The picture's size: a 2:1 banner, as wide as an expanded notification gets. */
    private static final int PICTURE_WIDTH = 1024;
    private static final int PICTURE_HEIGHT = 512;

    LargeImageNotification(int id, String title, String text, String actionURL, String largeImageURL, long dateSent, Bundle args) {
        // imageURL here holds the banner picture, not an icon.
        super(id, title, text, actionURL, largeImageURL, dateSent, args);
    }

    @Override
    protected Observable<Notification> buildNotification(final Context context) {
        return loadImage(context, imageURL, PICTURE_WIDTH, PICTURE_HEIGHT).map(new Func1<Bitmap, Notification>() {
            @Override
            public Notification call(Bitmap picture) {
                NotificationCompat.Builder builder = newPushBuilder(context, id, title, text, actionURL, dateSent, args);
                // loadImage emits null whenever the picture is missing, so this check is the only
                // place that decides between the two layouts.
                if (picture != null) {
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(text));
                } else {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                }
                return builder.build();
            }
        });
    }
}
