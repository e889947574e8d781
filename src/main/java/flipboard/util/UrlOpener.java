package flipboard.util;

import android.content.Context;

/**
 * Opens a web page inside the app, under the given title (null for none).
 */
public final class UrlOpener {

    private UrlOpener() {
    }

    public static void open(Context context, String title, String url, String navFrom) {
        FlipboardIntents.openWebPage(context, title, url, navFrom);
    }
}
