/*
 * Validates feed items, works out which URLs to fetch ahead of time for an item, and tallies fetch
 * counts and bytes for preloading versus later use, split into magazine, RSS and other article
 * buckets. preloadItemUrls, also reached through PRELOAD_CALLBACK, takes the list from
 * getUrlsToPreload and passes each URL with its bucket's counters to
 * DownloadCache.measureDownload. The use and share-image counters are public and are not changed
 * in this class. reportPreloadStats turns each non-empty counter pair into a usage event and
 * resets it. All of this state is static atomics, so counting can happen from any thread.
 */
package flipboard.service;

import android.text.TextUtils;

import flipboard.base.JsonParser;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.CrashReports;
import flipboard.util.DownloadCache;
import flipboard.util.Logger2;

import okhttp3.HttpUrl;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ItemPreloader {
    /**
     * promotedVideo and vast are passed through toLowerCase, so every entry in this list is lower
     * case.
     */
    public static final List<String> ITEM_TYPES = StringUtil.asList("post", "status", "image", "video", "album", "audio", "list", "section", "sectioncover", "gift", "pagebox", "group", "promotedaction", "activity", "native-ad", "synthetic-rate-me", "promotedVideo".toLowerCase(), "vast".toLowerCase(), "follow_discovery", "mraid");

    /**
     * Unlike ITEM_TYPES, this list keeps camel case (sectionCover), so a lookup must match that
     * casing.
     */
    public static final List<String> PREVIEW_TYPES = StringUtil.asList("post", "status", "image", "video", "album", "audio", "section", "sectionCover");
    public static final List<String> PAGEBOX_TYPES = StringUtil.asList("pageboxList", "pageboxGrid", "pageboxAddService", "pageboxCreateAccount", "pageboxFindFriends", "pageboxCarousel", "pageboxCompleteProfile");


    /**
     * Each count has a byte total beside it; preloadItemUrls feeds the preload pairs and
     * reportCounts clears them.
     */
    private static final AtomicInteger magazinePreloadCount = new AtomicInteger();
    private static final AtomicLong magazinePreloadBytes = new AtomicLong();
    public static final AtomicInteger magazineUseCount = new AtomicInteger();
    public static final AtomicLong magazineUseBytes = new AtomicLong();

    private static final AtomicInteger rssPreloadCount = new AtomicInteger();
    private static final AtomicLong rssPreloadBytes = new AtomicLong();
    public static final AtomicInteger rssUseCount = new AtomicInteger();
    public static final AtomicLong rssUseBytes = new AtomicLong();

    private static final AtomicInteger articlePreloadCount = new AtomicInteger();
    private static final AtomicLong articlePreloadBytes = new AtomicLong();
    public static final AtomicInteger articleUseCount = new AtomicInteger();
    public static final AtomicLong articleUseBytes = new AtomicLong();

    /**
     * Share-image traffic has no preload side; only reportPreloadStats reads these here.
     */
    public static final AtomicInteger shareImageCount = new AtomicInteger();
    public static final AtomicLong shareImageBytes = new AtomicLong();

    /**
     * Returns false for null or for any item that fails its type's check, and reports most
     * failures to CrashReports with the item's JSON. A status with no plain text and no URLs is
     * valid only if findOriginal gives a different item that is itself valid. That result gates
     * the type checks below, which form an else-if chain, so at most one of them runs. Native-ad
     * and activity targets and group children are checked recursively.
     */
    public static boolean isValidItem(FeedItem item) {
        boolean valid = true;
        if (item == null) {
            valid = false;
        } else {
            if (item.isStatus()
                    && item.getPlainText() == null
                    && (item.getUrls() == null || item.getUrls().isEmpty())) {
                FeedItem original = item.findOriginal();
                // Requiring a different object stops endless recursion when findOriginal returns
                // the item itself.
                valid = original != item && ItemPreloader.isValidItem(original);
            } else {
                valid = true;
            }

            // An invalid status stops here, so none of the type checks below run for it.
            if(!valid) {
                Logger2.main.warn("Got empty status update");
                CrashReports.reportWithInfo(new IllegalArgumentException("empty_status"), JsonParser.toJson(item));
            } else if (item.isPost() && (item.getStrippedTitle() == null || item.getStrippedTitle().isEmpty())
                    && (item.getStrippedExcerptText() == null || item.getStrippedExcerptText().isEmpty())) {
                valid = false;
                Logger2.main.warn("Got invalid post item");
                CrashReports.reportWithInfo(new IllegalArgumentException("invalid_post_item"), JsonParser.toJson(item));
            } else if (item.isImage() && item.getAvailableImage() == null) {
                valid = false;
                Logger2.main.warn("Got empty image");
                CrashReports.reportWithInfo(new IllegalArgumentException("empty_image"), JsonParser.toJson(item));
            } else if (item.isVideo() && item.getCustomizerVideoUrl() == null && item.getAvailableImage() == null) {
                valid = false;
                Logger2.main.warn("Got invalid video");
                CrashReports.reportWithInfo(new IllegalArgumentException("invalid_video"), JsonParser.toJson(item));
            } else if (item.isSection() && item.getDetailSectionLink() == null) {
                valid = false;
                Logger2.main.warn("Got invalid section link");
                CrashReports.reportWithInfo(new IllegalArgumentException("empty_section_link"), JsonParser.toJson(item));
            } else if (item.isNativeAd() && !isValidItem(item.getRefersTo())) {
                valid = false;
                Logger2.main.warn("Got invalid native ad");
            } else if (item.isSectionCover() && (item.getSection() == null || item.getSection().remoteid == null)) {
                valid = false;
                CrashReports.reportWithInfo(new IllegalArgumentException("invalid_section_cover_item"), JsonParser.toJson(item));
                Logger2.main.warn("Got invalid section cover item");
            } else if (item.isActivityItem() && !isValidItem(item.getRefersTo())) {
                valid = false;
                CrashReports.reportWithInfo(new IllegalArgumentException("invalid_activity_item"), JsonParser.toJson(item));
                Logger2.main.warn("Got invalid section cover item");
            } else if (item.isAlbum() && (item.getItems() == null || item.getItems().isEmpty())) {
                valid = false;
                CrashReports.reportWithInfo(new IllegalArgumentException("invalid_album_item"), JsonParser.toJson(item));
                Logger2.main.warn("Got invalid album item");
            } else if (item.isGroup()) {
                valid = item.getItems() != null && !item.getItems().isEmpty();
                if (valid) {
                    for (FeedItem child : item.getItems()) {
                        if (child != null && child.isGroup()) {
                            valid = false;
                            Logger2.main.warn("Got group item within group item");
                            break;
                        } else {
                            valid &= isValidItem(child);
                        }
                    }
                }
                if (!valid) {
                    CrashReports.reportWithInfo(new IllegalArgumentException("invalid_franchise_item"), JsonParser.toJson(item));
                    Logger2.main.warn("Got invalid franchise item");
                }
            } else if (item.getItems() != null && item.getItems().contains(null)) {
                valid = false;
                CrashReports.reportWithInfo(new IllegalArgumentException("null_child_item"), JsonParser.toJson(item));
                Logger2.main.warn("Got item with sub items containing null");
            } else if (item.isActivityItem() && item.getRefersTo() == null) {
                valid = false;
                CrashReports.reportWithInfo(new IllegalArgumentException("activity_item_null_refersTo"), JsonParser.toJson(item));
            }
        }
        return valid;
    }

    /**
     * Swaps an activity item for the item it refers to, which may be null; null and any other item
     * are returned unchanged.
     */
    public static FeedItem resolveActivityTarget(FeedItem item) {
        if (item == null || !item.isActivityItem()) {
            return item;
        } else {
            return item.getRefersTo();
        }
    }

    /**
     * Adds the phone form-factor flag on non-tablets unless it is already there; url must be
     * non-null and is expected to carry a query string, since the flag starts with '&'. When the
     * flipmag proxy preference is on, a server on the default host only has the flipmag path
     * swapped for the beta path. Any other server gets the part after /flipmag?url= wrapped in its
     * article proxy URL.
     */
    public static String rewriteFlipmagUrl(String url) {
        if (!FlipboardManager.getInstance().isTablet2() && !url.contains("&formFactor=phone")) {
            url = url + "&formFactor=phone";
        }

        if (FlipboardManager.getInstance().getPreferences().getBoolean("use_flipmag_proxy", false)) {
            String server = FlipboardManager.getInstance().getPreferences().getString("flipmag_proxy_server", "http://cdn.reader.example/flipmag-beta/flipmag");
            if (server.contains("cdn.reader.example")) {
                url = url.replace("http://cdn.reader.example/flipmag", "http://cdn.reader.example/flipmag-beta/flipmag");
            } else {
                // Example: ".../flipmag?url=SRC&formFactor=phone" is cut to "SRC&formFactor=phone"
                // and then appended after the proxy path; without the marker the whole URL is
                // appended.
                int index = url.indexOf("/flipmag?url=");
                if (index >= 0) {
                    url = url.substring(index + "/flipmag?url=".length());
                }
                url = server + "/?url=tools/articleproxy/proxy.php%3Furl%3D" + url;
            }
        }
        return url;
    }

    /**
     * Every URL is charged to a single bucket chosen from the item; flipmag items take precedence
     * over RSS, and anything else counts as an article.
     */
    public static void preloadItemUrls(FeedItem item) {
        for (String url: getUrlsToPreload(item, false)) {
            AtomicInteger countUse;
            AtomicLong bytesUsed;
            if (item.isFlipmagItem()) {
                countUse = magazinePreloadCount;
                bytesUsed = magazinePreloadBytes;
            } else if (item.isRssItem()) {
                countUse = rssPreloadCount;
                bytesUsed = rssPreloadBytes;
            } else {
                countUse = articlePreloadCount;
                bytesUsed = articlePreloadBytes;
            }
            DownloadCache.measureDownload(url, countUse, bytesUsed);
        }
    }

    /**
     * Picks URLs by precedence. Without includeSourceUrl, a non-null minimal-offline list wins;
     * otherwise an item with an article yields URLs derived from it. With neither, only a non-RSS
     * post asked for with includeSourceUrl yields its AMP or source URL, and everything else
     * yields nothing. The empty and singleton results are immutable, so callers should not add to
     * the returned list.
     */
    public static List<String> getUrlsToPreload(FeedItem item, boolean includeSourceUrl) {
        List<String> urlsToPreload;
        if (!includeSourceUrl && item.getUrlsToPrepareForMinimalOffline() != null) {
            urlsToPreload = item.getUrlsToPrepareForMinimalOffline();
        } else if (item.getArticle() != null) {
            // At most four entries: the rewritten magazine URL, the latest flipmag URL, the
            // article URL and the template URL.
            urlsToPreload = new ArrayList<>(4);
            if (!TextUtils.isEmpty(item.getSourceMagazineURL())) {
                urlsToPreload.add(rewriteFlipmagUrl(item.getSourceMagazineURL()));
                // The stored latest flipmag URL is added only alongside a magazine URL.
                String latestUrl = FlipboardManager.getInstance().getPreferences().getString("latest_flipmag_url", null);
                if (latestUrl != null) {
                    urlsToPreload.add(latestUrl);
                }
            }

            if (!TextUtils.isEmpty(item.getArticle().url)) {
                urlsToPreload.add(item.getArticle().url);
                if (!TextUtils.isEmpty(item.getArticle().templatePath) && !TextUtils.isEmpty(item.getSourceMagazineURL())) {
                    HttpUrl url = HttpUrl.parse(item.getSourceMagazineURL());
                    HttpUrl.Builder builder = new HttpUrl.Builder()
                        .scheme(url.scheme())
                        .host(url.host());
                    for (String s: url.encodedPathSegments()) {
                        if (s == null) {
                            throw new NullPointerException("encodedPathSegment == null");
                        }
                        builder.addEncodedPathSegment(s);
                    }
                    urlsToPreload.add(builder.build().toString() + "/" + item.getArticle().templatePath);
                }
            }
        } else if (!includeSourceUrl || !item.isPost() || item.isRssItem()) {
            urlsToPreload = Collections.emptyList();
        } else {
            urlsToPreload = item.isAMP() ? Collections.singletonList(item.getSourceAMPURL()) : Collections.singletonList(item.getSourceURL());
        }
        return urlsToPreload;
    }

    /**
     * Sends up to seven usage events, one for each pair whose count is above zero; the article and
     * share-image pairs carry a null display style.
     */
    public static void reportPreloadStats() {
        reportCounts(UsageEvent.EventAction.preload_article_data, magazinePreloadCount, magazinePreloadBytes, "magazine");
        reportCounts(UsageEvent.EventAction.use_preloaded_data, magazineUseCount, magazineUseBytes, "magazine");

        reportCounts(UsageEvent.EventAction.preload_article_data, rssPreloadCount, rssPreloadBytes, "rss");
        reportCounts(UsageEvent.EventAction.use_preloaded_data, rssUseCount, rssUseBytes, "rss");

        reportCounts(UsageEvent.EventAction.preload_article_data, articlePreloadCount, articlePreloadBytes, null);
        reportCounts(UsageEvent.EventAction.use_preloaded_data, articleUseCount, articleUseBytes, null);


        reportCounts(UsageEvent.EventAction.share_image_data, shareImageCount, shareImageBytes, null);
    }

    /**
     * getAndSet(0) reads and clears the count in one step, so an increment from another thread
     * lands in either this report or the next. Bytes are cleared only when the count was positive:
     * a count of 0 with 500 bytes sends nothing and keeps the 500 for the next call.
     */
    private static void reportCounts(UsageEvent.EventAction event, AtomicInteger countUse, AtomicLong bytesUsed, String displayStyle) {
        int itemCount = countUse.getAndSet(0);
        if (itemCount > 0) {
            UsageEvent usageEvent = UsageEvent.create(event, UsageEvent.EventCategory.general);
            usageEvent.set(UsageEvent.CommonEventData.display_style, displayStyle);
            usageEvent.set(UsageEvent.CommonEventData.number_items, bytesUsed.getAndSet(0));
            usageEvent.set(UsageEvent.CommonEventData.view_count, itemCount);
            usageEvent.submit();
        }
    }

    /**
     * Returns null when the item or its section links are null; otherwise returns the remote ids
     * of topic links, which may be an empty list.
     */
    public static List<String> getTopicRemoteIds(FeedItem item) {
        List<String> result = null;
        if (item != null && item.getSectionLinks() != null) {
            result = new ArrayList<>(30);
            for (FeedSectionLink link : item.getSectionLinks()) {
                if (link.isType("topic")) {
                    result.add(link.remoteid);
                }
            }
        }
        return result;
    }

    /**
     * Lets an Rx stream of feed items run preloadItemUrls on each item it emits.
     */
    public static final Action1<FeedItem> PRELOAD_CALLBACK = new Action1<FeedItem>() {
        @Override
        public void call(FeedItem feedItem) {
            ItemPreloader.preloadItemUrls(feedItem);
        }
    };
}
