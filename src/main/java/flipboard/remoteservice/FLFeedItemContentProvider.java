/*
 * Serves cached feed items to other apps as a read-only cursor. query reads four selection
 * arguments (category, language, country, content type) and resolves them to a section id through
 * LibraryHelper.findSectionId. It then reads that section's items from ItemCache and keeps only
 * text posts that have some text, or audio items that have an audio URL. Each kept item becomes
 * one row with eight string columns. Any missing or bad input gives an empty cursor rather than an
 * exception, and delete, insert and update change nothing.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.io.ItemCache;
import flipboard.model.FeedItem;
import flipboard.util.Logger2;

import java.util.List;
import java.util.Locale;

public class FLFeedItemContentProvider extends ContentProvider {
    public enum ItemContentType {
        TEXT,
        AUDIO
    }


    /**
     * Code 1 is the item collection under both authorities. Code 2 is a single item, registered
     * only for the non-debug authority.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems", 1);
        uriMatcher.addURI("flipboard.remoteservice.feeds.debug", "feeditems", 1);
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems/#", 2);
    }

    @Override
    public boolean onCreate() {
        Logger2.init(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Only getType consults the matcher; query ignores the URI entirely.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.flipboard.feeditems";

            case 2:
                return "vnd.android.cursor.item/vnd.flipboard.feeditems";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
    /**
     * Nothing is stored; the given URI is simply handed back.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        //this remote querying provider doesn't feature insertion
        return uri;
    }

    /**
     * The projection, selection and sort order are ignored. The column set is always these eight
     * keys, and results follow cache order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrderIgnored) {
        String[] keys = new String[]{"_id", "title", "text", "author", "type", "sourceurl", "pagekey", "time"};
        MatrixCursor matrixCursor = new MatrixCursor(keys);
        // The order is fixed: 0 category id, 1 language, 2 country, 3 content type. A wrong count
        // or any null gives an empty cursor.
        if (selectionArgs != null && selectionArgs.length == 4 && selectionArgs[0] != null && selectionArgs[1] != null && selectionArgs[2] != null && selectionArgs[3] != null) {
            String categoryId = selectionArgs[0];
            String strLocale = selectionArgs[1];
            String country = selectionArgs[2];
            String contentTypeStr = selectionArgs[3];
            ItemContentType contentType;
            try {
                // valueOf is case-sensitive, so "TEXT" works but "text" returns an empty cursor.
                contentType = ItemContentType.valueOf(contentTypeStr);
            } catch (IllegalArgumentException ex) {
                Logger2.main.warnException(ex);
                return matrixCursor;
            }
            Locale locale;
            try {
                locale = new Locale(strLocale, country);
            } catch (Exception e) {
                Logger2.main.warnException(e);
                return matrixCursor;
            }
            // A null id (bad category, feeds file not ready, or no matching key) leaves the cursor
            // empty.
            String sectionId = LibraryHelper.findSectionId(categoryId, locale, contentType);
            if (sectionId != null) {
                List<FeedItem> feedItems = ItemCache.readItems(sectionId);
                for (FeedItem feedItem : feedItems) {
                    // An item must both match the requested type and pass its own check; other
                    // items are skipped silently.
                    if (contentType == ItemContentType.TEXT && feedItem.isPost()) {
                        if ((feedItem.getFullText() != null && feedItem.getFullText().length() > 0) || (feedItem.getStrippedExcerptText() != null && feedItem.getStrippedExcerptText().length() > 0)) {
                            addItemRow(matrixCursor, feedItem, contentType);
                        } else {
                            Logger2.getLogger("Content provider").warn("Text item without text, skipping");
                        }
                    } else if (contentType == ItemContentType.AUDIO && feedItem.isAudio()) {
                        // An audio item without its own URL falls back to its first inline item,
                        // but only if that child has a URL; the child's fields then fill the row.
                        FeedItem audioItem = feedItem;
                        if (feedItem.getAudioURL() == null) {
                            if (feedItem.getInlineItems() != null && feedItem.getInlineItems().size() > 0 && feedItem.getInlineItems().get(0).getAudioURL() != null) {
                                audioItem = feedItem.getInlineItems().get(0);
                            }
                        }
                        if (audioItem.getAudioURL() != null) {
                            addItemRow(matrixCursor, audioItem, contentType);
                        } else {
                            Logger2.getLogger("Content provider").warn("Audio item without a URL, skipping");
                        }
                    }
                }
            }
        } else {
            Logger2.getLogger("Content provider").warn("Invalid selection parameters - selection parameters are required");
        }

        return matrixCursor;

    }

    /**
     * The text column prefers the full text and falls back to the stripped excerpt. The time
     * column is String.valueOf of the creation date.
     */
    private static void addItemRow(MatrixCursor matrixCursor, FeedItem feedItem, ItemContentType contentType) {
        String text = null;
        if (feedItem.getFullText() != null && feedItem.getFullText().length() > 0) {
            text = feedItem.getFullText();
        } else {
            text = feedItem.getStrippedExcerptText();
        }
        matrixCursor.addRow(new String[]{feedItem.getId(), feedItem.getStrippedTitle(), text, feedItem.getPublisher(), contentType.name(),
                feedItem.getSourceURL(), feedItem.getNextPageKey(), String.valueOf(feedItem.getDateCreated())});
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String arg2, String[] arg3) {
        return 0;
    }

}
