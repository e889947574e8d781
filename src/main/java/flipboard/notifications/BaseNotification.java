/*
 * Is the base of the app's notifications: a subclass supplies an Observable that builds the
 * platform Notification, and show subscribes to it and posts each result under the fixed id.
 * Posting adds the optional clearIntent as the delete intent, while a failed build is only logged.
 * Two static helpers serve the push subclasses. newPushBuilder prepares the shared look and a tap
 * intent keyed by id. loadImage yields exactly one bitmap or null within five seconds, so an image
 * never holds a notification back. nextId is shared static state that hands out ids above the
 * fixed ones.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

import flipboard.app.R;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;

/**
 * A notification of the app, shown under its id. Subclasses build the platform notification
 * (possibly after loading images); showing it posts it, replacing any shown under the same id.
 */
public abstract class BaseNotification {
    /**
     * Shared by all subclasses, so their warnings and info messages share one tag.
     */
    protected static final Logger2 log = Logger2.getLogger("notifications");

    /**
     * The next id for a notification that stands alone. Ids below it are fixed ones: 0 to 2 and 5
     * for the push groups, 3 for audio, 4 for the first-launch reminder.
     */
    public static int nextId = 100;

    /**
     * Used both to post and to cancel, and as the request code of the notification's
     * PendingIntents.
     */
    public final int id;

    /** Sent when the user dismisses the notification; null when nothing needs to know. */
    public PendingIntent clearIntent;

    protected BaseNotification(int id) {
        this.id = id;
    }

    /**
     * show posts each emitted Notification, so a subclass should emit exactly once; an error ends
     * in a log line and nothing is posted.
     */
    protected abstract Observable<Notification> buildNotification(Context context);

    /** Builds the notification and posts it once built; a failed build shows nothing. */
    public void show(final Context context) {
        buildNotification(context).subscribe(new BaseSubscriber<Notification>() {
            @Override
            public void onNext(Notification notification) {
                // Only a non-null clearIntent overrides deleteIntent, so a delete intent the
                // builder set stays in place otherwise.
                if (clearIntent != null) {
                    notification.deleteIntent = clearIntent;
                }
                // notify with an id already showing replaces that notification instead of adding a
                // second one.
                NotificationManagerCompat.from(context).notify(id, notification);
            }

            @Override
            public void onError(Throwable e) {
                log.warn("notification %s not shown: %s", id, e);
            }
        });
    }

    /** Removes the notification shown under this id, if any. */
    public static void cancel(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    /**
     * A builder for a push message: tapping it opens the message's URL in the app, which logs the
     * tap with the message's usage data (args) and cancels the notification. dateSent is in
     * seconds; 0 means now.
     */
    static NotificationCompat.Builder newPushBuilder(Context context, int id, String title, String text, String actionURL, long dateSent, Bundle args) {
        Intent intent = new Intent(context, FlipboardUrlHandler.class);
        // Without a URL the intent carries only the extras and no data.
        if (actionURL != null) {
            intent.setData(Uri.parse(actionURL));
        }
        intent.putExtra("extra_notification_usage", args);
        intent.putExtra("extra_notification_id", id);
        // The id as request code keeps each notification's extras apart.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // dateSent is in seconds and is multiplied by 1000, so 1,500 s becomes 1,500,000 ms; a
        // value of 0 or less falls back to the current time. Auto-cancel removes the notification
        // when it is tapped.
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.flipboard_status_bar)
                .setColor(ContextCompat.getColor(context, R.color.brand_red))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(dateSent > 0 ? dateSent * 1000 : System.currentTimeMillis());
    }

    /**
     * The image at the URL, at the given size; null when there is no URL or it does
     * not load within five seconds, so the notification is still shown, without the image.
     */
    static Observable<Bitmap> loadImage(Context context, String url, int width, int height) {
        // Emitting a null bitmap, instead of nothing, lets the callers' map still run and build
        // the notification without an image.
        if (url == null) {
            return Observable.just(null);
        }
        // timeout turns a slow load into an error, take(1) keeps only the first bitmap,
        // onErrorReturn maps any error, the timeout included, to null, and defaultIfEmpty covers a
        // load that completes with no bitmap. Together they make the Observable emit exactly one
        // value and never fail.
        return ImageLoader.newRequest(context).setUrl(url).getBitmap(width, height)
                .timeout(5, TimeUnit.SECONDS)
                .take(1)
                .onErrorReturn(new Func1<Throwable, Bitmap>() {
                    @Override
                    public Bitmap call(Throwable throwable) {
                        return null;
                    }
                })
                .defaultIfEmpty(null);
    }
}
