package flipboard.remoteservice;

import android.content.Context;

import flipboard.base.JsonParser;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.StringUtil;
import flipboard.util.FlipboardIntents;
import flipboard.util.Logger2;

import java.util.Locale;
import java.util.Map;

/**
 * Looks up feed section ids for library callers in the "externalLibraryFeeds.json" watched file,
 * and opens a single item from such a section. Both the content provider and the messenger service
 * use findSectionId, and openLibraryItem parses its string arguments before calling it.
 */
public final class LibraryHelper {
    /**
     * Returns null on bad input, when the watched file is not ready, when it has no content, or
     * when no key matches. fetch(false) is called before the ready check, but the check is made at
     * once, so a file that is not yet ready gives null on this call.
     */
    public static String findSectionId(String categoryId, Locale locale, FLFeedItemContentProvider.ItemContentType contentType) {
        String sectionId = null;
        if (categoryId == null || categoryId.length() == 0 || locale == null) {
            Logger2.logFormatted(Logger2.LogLevel.ERROR, "Get section id null. Either categoryId is null/empty or locale is none");
        } else {
            WatchedFile feedFetcher = FlipboardManager.getInstance().getWatchedFile("externalLibraryFeeds.json");
            feedFetcher.fetch(false);
            if (!feedFetcher.ready) {
                Logger2.logFormatted(Logger2.LogLevel.ERROR, "Get section id null. WatchFile not ready");
            } else {
                byte[] feedsData = feedFetcher.readContents();
                if (feedsData != null) {
                    Map<String, Object> items = JsonParser.fromJson(feedsData, Map.class);
                    String country = locale.getCountry().toLowerCase(Locale.US);
                    // The key is built as category_country_type, all lower case. For example,
                    // "news" with Locale("en", "US") and AUDIO gives "news_us_audio". An empty
                    // country gives "news_unknown_audio". The language is not part of the key.
                    String key = categoryId + "_" + (country.length() != 0 ? country : "unknown") + "_" + contentType.toString().toLowerCase(Locale.US);
                    sectionId = StringUtil.getString(items, key);
                    Logger2.logFormatted(Logger2.LogLevel.DEBUG, "Found section for API lib [Key: %s] [result: %s]", key, sectionId);
                } else {
                    Logger2.logFormatted(Logger2.LogLevel.ERROR, "Feeds file was supposed to be ready, but it had no data");
                }
            }
        }
        return sectionId;
    }

    /**
     * Returns true only after the detail activity has been started. Every failure is logged and
     * returns false.
     */
    public static boolean openLibraryItem(Context context, String category, String locale, String contentType, String itemId) {
        Logger2.logFormatted(Logger2.LogLevel.DEBUG, "Handle url from fliplib showLibraryItem  [category: %s]  [contentType: %s]  [locale: %s]  [itemId: %s]", category, contentType, locale, itemId);
        if (category != null && locale != null && contentType != null && itemId != null) {
            try {
                // The locale must have the form language_country. For example, "en_US" gives
                // Locale("en", "US"), while "en" throws ArrayIndexOutOfBoundsException, which the
                // catch below handles.
                String[] localeParts = locale.split("_");
                Locale localeObj = new Locale(localeParts[0], localeParts[1]);
                // A content type that is not exactly an enum name throws IllegalArgumentException
                // and also lands in the catch.
                FLFeedItemContentProvider.ItemContentType itemContentType = FLFeedItemContentProvider.ItemContentType.valueOf(contentType);
                String sectionId = LibraryHelper.findSectionId(category, localeObj, itemContentType);
                Logger2.logFormatted(Logger2.LogLevel.DEBUG, "Handle url from fliplib get section [sectionId %s]  [itemId: %s]", sectionId, itemId);
                if (sectionId != null) {
                    context.startActivity(FlipboardIntents.createDetailIntent(context, itemId, sectionId, false, false, "flipboard_data_lib"));
                    return true;
                } else {
                    Logger2.logFormatted(Logger2.LogLevel.WARN, "Could not find the feed this item belongs to. The parameters are invalid or there is a configuration issue on the Flipboard servers. category: %s, locale: %s, contentType: %s, itemId: %s",
                            category, locale, contentType, itemId);
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                // a locale without "_" has no country part
                Logger2.logFormatted(Logger2.LogLevel.WARN, "Can't open item, not a valid ContentType: %s or Locale: %s",
                        contentType, locale);
            }
        } else {
            Logger2.logFormatted(Logger2.LogLevel.WARN, "Can't open item, parameters are not valid: category: %s, locale: %s, contentType: %s, itemId: %s",
                    category, locale, contentType, itemId);
        }
        return false;
    }
}
