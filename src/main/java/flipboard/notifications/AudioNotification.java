/*
 * Builds the ongoing media-player notification for one audio track, showing its art, title, author
 * and transport buttons. buildNotification first sets up an Observable that yields album art,
 * falling back to a bundled default image. It then maps that bitmap into a finished Notification.
 * The mapping fills a compact and an expanded RemoteViews layout with the same text and button
 * intents, and both follow the playing flag. The notification is produced only when the returned
 * Observable is subscribed. As a side effect, the small scaled art is stored in albumArt.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import rx.functions.Func1;
import rx.Observable;

import flipboard.activities.AudioPlayerActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.audio.AudioTrack;
import flipboard.service.audio.MediaPlayerService;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.util.ImageLoader;

import java.util.concurrent.TimeUnit;

public final class AudioNotification extends BaseNotification {
    /**
     * Track whose author, title, description and imageUrl fill every view; it is read inside the
     * map step, so it must be set before subscribing.
     */
    AudioTrack track;
    /**
     * Chooses both the play/pause icon and which pending intent the play/pause button fires.
     */
    boolean playing;

    /**
     * When true, the author–title header is also set as the builder's subtext.
     */
    boolean showSubtext;
    /**
     * Set to the small scaled art each time the map step runs; stays null until the art Observable
     * has emitted once.
     */
    public Bitmap albumArt;

    public AudioNotification(boolean showSubtext, AudioTrack track, boolean playing) {
        super(3);
        this.showSubtext = showSubtext;
        this.track = track;
        this.playing = playing;
    }

    /**
     * Returns a cold Observable: none of the builder setup inside map runs until a subscriber
     * arrives and the art source emits.
     */
    @Override
    protected final Observable<Notification> buildNotification(final Context context) {
        log.debug("buildAndStartNOtification running on UI Thread ? %s", FlipboardManager.getInstance() != null ? FlipboardManager.getInstance().isOnMainThread() : null);
        Intent intent = new Intent(context, AudioPlayerActivity.class);
        intent.putExtra("extra_notification_id", id);
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for this
        // activity, so the id extra always reflects this notification.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // For example, author "A" and title "T" give "A - T"; with a null author the header is
        // just "T".
        final String header = track.author != null ? track.author + " - " + track.title : track.title;
        // Pixel sizes for the compact and expanded layouts; the art is requested at the larger
        // size and scaled down for the compact view.
        final int smallSize = DisplayUtil.dpToPx(70.0f, context);
        final int largeSize = DisplayUtil.dpToPx(125.0f, context);

        // Get the bitmap
        Observable<Bitmap> artSubscription;
        if (track.imageUrl != null) {
            // The timeout sits before onErrorReturn, so a load slower than five seconds raises an
            // error that the fallback catches. The stream therefore always emits a bitmap and
            // never ends in error.
            artSubscription = ImageLoader.newRequest(context).setUrl(track.imageUrl)
                    .getBitmap(largeSize, largeSize).timeout(5, TimeUnit.SECONDS).onErrorReturn(new Func1<Throwable, Bitmap>() {
                        @Override
                        public Bitmap call(Throwable err) {
                            return BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_album_artwork_default);
                        }
                    });
        } else {
            // Without a URL the default artwork is decoded at once, when the Observable is created
            // rather than on subscribe.
            artSubscription = Observable.just(BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_album_artwork_default));
        }

        Observable<Notification> notificationSubscription = artSubscription.map(new Func1<Bitmap, Notification>() {
            @Override
            public Notification call(Bitmap bitmap) {

                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.drawable.flipboard_status_bar);
                builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
                builder.setWhen(System.currentTimeMillis());

                if (showSubtext) {
                    builder.setSubText(header);
                }
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
                String content;
                // An empty description is treated like a null one, so content is just the header;
                // otherwise "A - T" plus description "D" becomes "A - T\n\nD".
                if (track.description != null && track.description.length() > 0) {
                    content = StringFormatter.format("%s\n\n%s", header, track.description);
                } else {
                    content = header;
                }
                style.bigText(content);

                // Create the pending intents for this notification
                Intent close = new Intent(context, MediaPlayerService.class);
                close.putExtra("audio_action", 1001);
                // Each service intent differs only in its extras, and extras do not make pending
                // intents distinct. Each one therefore gets its own request code, or later
                // getService calls would overwrite the earlier ones through FLAG_UPDATE_CURRENT.
                PendingIntent pauseIntent = PendingIntent.getService(context, 62234, close, PendingIntent.FLAG_UPDATE_CURRENT);
                close = new Intent(context, MediaPlayerService.class);
                close.putExtra("audio_action", 1004);
                PendingIntent playIntent = PendingIntent.getService(context, 62237, close, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent next = new Intent(context, MediaPlayerService.class);
                next.putExtra("audio_action", 1002);
                PendingIntent nextIntent = PendingIntent.getService(context, 62235, next, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent prev = new Intent(context, MediaPlayerService.class);
                prev.putExtra("audio_action", 1003);
                PendingIntent prevIntent = PendingIntent.getService(context, 62236, prev, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent stop = new Intent(context, MediaPlayerService.class);
                stop.putExtra("audio_action", 1005);
                PendingIntent stopIntent = PendingIntent.getService(context, 62238, stop, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent secondaryActionIntent = new Intent(context, MediaPlayerService.class);
                secondaryActionIntent.putExtra("audio_action", 1006);
                PendingIntent secondaryAction = PendingIntent.getService(context, 62239, secondaryActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews contentView = new RemoteViews(context.getPackageName(),
                        R.layout.music_controls_notification_small);
                RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.music_controls_notification);

                // Scaling uses no filtering, so the art is resized without smoothing; the same
                // source bitmap is scaled separately for each layout.
                albumArt = Bitmap.createScaledBitmap(bitmap, smallSize, smallSize, false);
                contentView.setImageViewBitmap(R.id.image, albumArt);
                expandedView.setImageViewBitmap(R.id.image, Bitmap.createScaledBitmap(bitmap, largeSize, largeSize, false));

                // Below Lollipop the special button in the expanded layout is tinted white through
                // a reflective setColorFilter call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    expandedView.setInt(R.id.notification_button_special, "setColorFilter", Color.WHITE);
                }

                RemoteViews[] allViews = new RemoteViews[]{contentView, expandedView};
                // Both layouts get identical text, click targets and play/pause state, so the
                // collapsed and expanded views stay consistent.
                for (RemoteViews notificationView : allViews) {

                    notificationView.setTextViewText(R.id.title, track.title != null ? track.title : "");
                    notificationView.setTextViewText(R.id.content, track.author != null ? track.author : "");
                    notificationView.setOnClickPendingIntent(R.id.close, stopIntent);
                    notificationView.setOnClickPendingIntent(R.id.notification_button_previous, prevIntent);
                    notificationView.setOnClickPendingIntent(R.id.notification_button_play_pause,
                            playing ?  pauseIntent : playIntent);
                    notificationView.setImageViewResource(R.id.notification_button_play_pause,
                            playing ? R.drawable.audio_pause : R.drawable.audio_play_arrow);
                    notificationView.setOnClickPendingIntent(R.id.notification_button_next, nextIntent);

                    // Secondary action button
                    notificationView.setOnClickPendingIntent(R.id.notification_button_special, secondaryAction);

                    notificationView.setContentDescription(R.id.notification_button_play_pause,
                            context.getString(playing ? R.string.pause_button : R.string.play_button));
                }

                builder.setContent(contentView);
                Notification notification = builder.build();
                // The expanded layout is attached directly to the built Notification, not through
                // the builder.
                notification.bigContentView = expandedView;
                return notification;
            }
        });
        return notificationSubscription;
    }
}
