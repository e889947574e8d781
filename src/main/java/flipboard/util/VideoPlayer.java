/*
 * Builds and starts the intents for the app's two full-screen players and for the browser.
 * youTubeVideoId picks the player: a non-null id sends a link to the YouTube player, and anything
 * else goes to the app's own video player. All ad paths share adVideoIntent, which carries the
 * URL, orientation, metric values and section id. openVastVideo adds VAST extras and gets its
 * result back through the activity's callback. Every method is static and starts the activity at
 * once.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.activities.FlipboardActivity2;
import flipboard.activities.VideoActivity;
import flipboard.activities.YouTubePlayerActivity;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * Starts the full-screen players: YouTube links go to the YouTube player (by video id), any other
 * video URL to the app's own video player. Ad videos carry their metric values so the player can
 * fire the impression trackers.
 */
public final class VideoPlayer {

    /**
     * Static helpers only; never instantiated.
     */
    private VideoPlayer() {
    }

    /**
     * Returns the "v" parameter of a youtube.com/watch URL, the path of a youtu.be URL, or null
     * when the URL is not a YouTube video link.
     */
    static String youTubeVideoId(String url) {
        if (url == null) {
            return null;
        }
        // Uri.parse does not validate, and a string with no scheme or authority has a null host,
        // so it returns null below.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        // endsWith lets subdomain hosts match as well. A YouTube link with no v parameter yields
        // null, so callers treat it as an ordinary video URL.
        if (host.endsWith("youtube.com")) {
            return uri.getQueryParameter("v");
        }
        if (host.endsWith("youtu.be")) {
            String path = uri.getPath();
            // The path keeps its leading slash: a path of /abc gives abc, while a bare slash
            // (length 1) or no path gives null.
            return path != null && path.length() > 1 ? path.substring(1) : null;
        }
        return null;
    }

    /** Plays a video link found in an article page. */
    public static void playVideo(FlipboardActivity2 activity, String sectionId, String url, String navFrom) {
        // The two players read different extra keys for the section id, sid and extra_section_id.
        // A key changed here must match the activity that reads it.
        String youTubeId = youTubeVideoId(url);
        Intent intent;
        if (youTubeId != null) {
            intent = new Intent(activity, YouTubePlayerActivity.class);
            intent.putExtra("youtube_video_id", youTubeId);
            intent.putExtra("sid", sectionId);
        } else {
            intent = new Intent(activity, VideoActivity.class);
            intent.putExtra("video_url", url);
            intent.putExtra("extra_section_id", sectionId);
        }
        intent.putExtra("flipboard_nav_from", navFrom);
        activity.startActivity(intent);
    }

    /**
     * Plays a video item: its H.264 stream in the app's player when it has one, else its YouTube
     * video; an item with neither opens its source URL in the browser. logUsage asks the player
     * to report the item's viewing.
     */
    public static void play(FlipboardActivity2 activity, String sectionId, FeedItem item, String articleUrl, String navFrom, boolean logUsage) {
        Intent intent;
        String youTubeId = youTubeVideoId(item.getSourceURL());
        // The H.264 stream wins even when the source URL is a YouTube link, so such an item plays
        // in the app's own player.
        if (item.getH264URL() != null) {
            intent = new Intent(activity, VideoActivity.class);
            intent.putExtra("video_url", item.getH264URL());
            intent.putExtra("video_item_id", item.getId());
            intent.putExtra("extra_section_id", sectionId);
            intent.putExtra("article_url", articleUrl);
        } else if (youTubeId != null) {
            intent = new Intent(activity, YouTubePlayerActivity.class);
            intent.putExtra("youtube_video_id", youTubeId);
            intent.putExtra("sid", sectionId);
            intent.putExtra("extra_current_item", item.getId());
        } else if (item.getSourceURL() != null) {
            // An ACTION_VIEW intent leaves the choice of handling app to the system.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getSourceURL()));
        } else {
            // An item with neither an H.264 URL nor a source URL starts nothing and gives the user
            // no feedback.
            return;
        }
        intent.putExtra("flipboard_nav_from", navFrom);
        intent.putExtra("log_usage", logUsage);
        activity.startActivity(intent);
    }

    /** Plays an ad's H.264 video, portrait or landscape, with the ad's impression values. */
    public static void play(FlipboardActivity2 activity, String h264Url, AdMetricValues metricValues, boolean portrait, Section section) {
        // Without an H.264 URL nothing is started.
        if (h264Url == null) {
            return;
        }
        activity.startActivity(adVideoIntent(activity, h264Url, metricValues, portrait, section));
    }

    /** Plays an ad's video described by the ad's video info. */
    public static void openVideo(Context context, Ad.VideoInfo videoInfo, Section section) {
        context.startActivity(adVideoIntent(context, videoInfo.url, videoInfo.metric_values, videoInfo.vertical, section));
    }

    /**
     * Plays a VAST ad video full screen from where the inline player stopped (seekPosition, -1 for
     * the start). The player reports back, through the listener, where it stopped and which
     * quartile trackers it fired (firedImpressions), so none fires twice.
     */
    public static void openVastVideo(FlipboardActivity2 activity, FlipboardActivity2.ActivityResultListener listener, android.view.View view,
                                     FeedItem item, String videoUrl, AdMetricValues metricValues, boolean vertical,
                                     int seekPosition, boolean[] firedImpressions, Section section) {
        // The ad intent already holds the URL, orientation, metric values and section; the VAST
        // extras are added on top of it.
        Intent intent = adVideoIntent(activity, videoUrl, metricValues, vertical, section);
        intent.putExtra("video_type", "vast");
        if (item != null) {
            intent.putExtra("video_item_id", item.getId());
        }
        intent.putExtra("vast_seek_to", seekPosition);
        intent.putExtra("video_fired_imp", firedImpressions);
        // Request code 0; the player's result is delivered to listener by
        // startActivityForResultWithCallback.
        activity.startActivityForResultWithCallback(intent, 0, listener);
    }

    /**
     * Shared by every ad path. A null section only leaves out the section id extra; otherwise the
     * id is the remote id of the section's tocSection.
     */
    private static Intent adVideoIntent(Context context, String url, AdMetricValues metricValues, boolean portrait, Section section) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("video_url", url);
        intent.putExtra("extra_is_portrait", portrait);
        intent.putExtra("impressionValues", metricValues);
        if (section != null) {
            intent.putExtra("extra_section_id", section.tocSection.getRemoteid());
        }
        return intent;
    }
}
