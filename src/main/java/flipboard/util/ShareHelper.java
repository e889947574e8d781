/*
 * Static entry points that send magazine changes to FlapApi through the shared FlipboardManager
 * and its current user. They also build share-sheet intents from shortened section links, resolve
 * local image paths from uris, and carry share targets between screens as a JSON intent extra.
 * Callers pass their own callbacks for cover and removal requests, while deleting a magazine
 * handles its own result.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.util.Map;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.base.JsonParser;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.UrlUtil;
import flipboard.toolbox.events.BaseSubscriber;

/**
 * Magazine and section sharing: promoting or removing magazine items, resetting the cover,
 * deleting a magazine, sharing a section's link or inviting contributors to it, and carrying the
 * chosen share targets between the compose screens.
 */
public final class ShareHelper {

    public static final Logger2 log = Logger2.getLogger("share");

    /**
     * getShareTargets and putShareTargets both use this key, so the two must be paired across
     * screens.
     */
    private static final String EXTRA_SHARE_TARGETS = "flipboard.extra.shareTargets";

    private ShareHelper() {
    }

    /** Makes the item the cover of the magazine the section shows. */
    public static void promoteToCover(Section section, FeedItem item, FlapApi.Callback<Map<String, Object>> callback) {
        FlipboardManager manager = FlipboardManager.getInstance();
        manager.flapApi.promoteToCover(manager.getUser(), section.getMeta().getMagazineTarget(), item, callback);
    }

    /** Clears the chosen cover of the magazine, so the server picks one again. */
    public static void resetCover(Magazine magazine, FlapApi.Callback<Map<String, Object>> callback) {
        FlipboardManager manager = FlipboardManager.getInstance();
        // The same promoteToCover request, sent with a null item, is what clears the cover.
        manager.flapApi.promoteToCover(manager.getUser(), magazine.magazineTarget, null, callback);
    }

    /** Removes the item from the magazine the section shows. */
    public static void removeFromMagazine(Section section, FeedItem item, FlapApi.Callback<Map<String, Object>> callback) {
        FlipboardManager manager = FlipboardManager.getInstance();
        // The request is built as an inner class of flapApi, tied to the current user, then
        // started with target, item and callback.
        manager.flapApi.new RemoveMagazineItemRequest(manager.getUser()).start(section.getMeta().getMagazineTarget(), item, callback);
    }

    /**
     * Deletes the magazine on the server; on success it also leaves the user's magazines, on
     * failure the user is told.
     */
    public static void deleteMagazine(final FlipboardActivity2 activity, final String magazineTarget) {
        // The user is captured once, so a success updates the magazines of the session that made
        // the request.
        final UserSessionManager user = FlipboardManager.getInstance().getUser();
        FlipboardManager.getInstance().flapApi.new DeleteMagazineRequest(user).start(magazineTarget, new FlapApi.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                log.debug("deleted magazine %s", magazineTarget);
                Magazine magazine = user.getMagazine(magazineTarget);
                // The magazine may already be absent from the user's list; then only the log
                // records the deletion.
                if (magazine != null) {
                    user.removeMagazine(magazine);
                }
            }

            @Override
            public void onError(String message) {
                log.warn("deleting magazine %s failed: %s", magazineTarget, message);
                // The message bar touches views, so the error is posted to the UI thread.
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getMessageBar().showError(activity.getString(R.string.flip_error_delete_failed));
                    }
                });
            }
        });
    }

    /** Shares the section's link through the system share sheet. */
    public static void shareSection(FlipboardActivity2 activity, Section section, String navFrom) {
        shareSectionLink(activity, section, false, navFrom);
    }

    /** Shares the section's link with the invitation to contribute. */
    public static void inviteContributors(FlipboardActivity2 activity, Section section, String navFrom) {
        shareSectionLink(activity, section, true, navFrom);
    }

    /**
     * invite only changes the link the server shortens; the intent built from it is the same for
     * both callers.
     */
    private static void shareSectionLink(final FlipboardActivity2 activity, final Section section, boolean invite, final String navFrom) {
        log.debug("sharing section %s from %s", section.tocSection.getRemoteid(), navFrom);
        FlipboardManager.getInstance().getFlapClient2()
                .shortenSection2(activity, section.tocSection.getRemoteid(), null, null, invite)
                .subscribe(new BaseSubscriber<Pair<String, String>>() {
                    @Override
                    public void onNext(Pair<String, String> idAndLink) {
                        String title = section.getDisplayTitle();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        // Example: title "Tech" and link L give "Tech L"; a null title sends the
                        // link alone.
                        intent.putExtra(Intent.EXTRA_TEXT, title == null ? idAndLink.second : title + " " + idAndLink.second);
                        // The display title also heads the chooser.
                        activity.startActivity(Intent.createChooser(intent, title));
                    }
                });
    }

    /** The local file path of an image given as a content or file uri; other paths as they are. */
    public static String resolveImagePath(Activity activity, String sourceUrl) {
        if (sourceUrl == null) {
            return null;
        }
        // Strings without a scheme, such as plain paths, skip both branches and come back
        // unchanged.
        Uri uri = Uri.parse(sourceUrl);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            // Asks the content resolver for the image's DATA column, which holds its file path
            // when the provider has one.
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // An empty cursor, a null path or a null cursor all fall through to returning
                    // sourceUrl.
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(0);
                        if (path != null) {
                            return path;
                        }
                    }
                } finally {
                    // The cursor is closed even when the path is returned from inside the try.
                    cursor.close();
                }
            }
        }
        return sourceUrl;
    }

    /** The MIME type the image at path is uploaded as; null when there is no readable file. */
    public static String uploadImageForShare(Activity activity, String path) {
        String resolved = resolveImagePath(activity, path);
        // An unresolved content uri comes back as the uri text, which names no file, so it ends up
        // here as unreadable.
        File file = resolved == null ? null : new File(resolved);
        if (file == null || !file.canRead()) {
            log.warn("no readable image to share at %s", path);
            return null;
        }
        String mimeType = UrlUtil.getMimeType(file);
        // UrlUtil's answer is used when it has one; otherwise the file is sent as JPEG.
        return mimeType != null ? mimeType : "image/jpeg";
    }

    /** The share targets carried by the intent, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getShareTargets(Intent intent) {
        String json = intent.getStringExtra(EXTRA_SHARE_TARGETS);
        // The extra is the JSON written by putShareTargets; the unchecked cast assumes it holds an
        // object.
        return json == null ? null : (Map<String, Object>) JsonParser.fromJson(json, Map.class);
    }

    public static void putShareTargets(Intent intent, Map<String, Object> targets) {
        intent.putExtra(EXTRA_SHARE_TARGETS, JsonParser.toJson(targets));
    }
}
