/*
 * Two steps for the caller: isLengthenSuccess checks the server's answer, then openLengthenedUrl
 * gives the long URL first to FlipboardUrlHandler and, when it declines, to any app that views the
 * URI.
 */
package flipboard.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

/**
 * Follows a short link once the server has lengthened it: the full URL is handled by the app
 * when it is one of its own links, and opened in the browser otherwise.
 */
public final class LengthenUrlHandler {

    private LengthenUrlHandler() {
    }

    /** True when the server answered with success and a non-empty long URL. */
    public static boolean isLengthenSuccess(LengthenURLResponse response) {
        return response != null && response.success && response.result != null
                && !TextUtils.isEmpty(response.result.url);
    }

    /**
     * Opens the long URL; intent is the intent that brought the short link in (null when there
     * is none).
     */
    public static void openLengthenedUrl(Context context, LengthenURLResponse.Result result, String navFrom, Intent intent) {
        // A missing result or an empty URL does nothing, without logging.
        if (result == null || TextUtils.isEmpty(result.url)) {
            return;
        }
        Uri uri = Uri.parse(result.url);
        if (FlipboardUrlHandler.handleUrl(context, uri, navFrom, intent)) {
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs a new task.
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(view);
        } catch (ActivityNotFoundException e) {
            Logger2.main.warn("no app opens %s", result.url);
        }
    }
}
