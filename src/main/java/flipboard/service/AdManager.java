/*
 * Paces ad queries and places the ads for one section's paged feed. reinit resets the counters and
 * starts the first query. onPageLanded counts pages and items, reports skipped ads and
 * impressions, and starts a new query when the reader lands on or passes the last ad. Each query
 * runs on the io scheduler, and its onNext stores a display ad as unplacedAd or a native ad as
 * unseenNativeAd, then hands it to adCallback. nextAd and placeAd later move unplacedAd into
 * adPages at a page index. The mutable state is shared across threads through volatile fields and
 * locks on this instance, and querySubscription keeps to at most one query in flight.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import kotlin.jvm.functions.Function1;
import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.gui.section.ItemState;
import flipboard.gui.section.item.MraidAdItem;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.model.Ad;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Vast;
import flipboard.perf.AdUtil;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.events.BufferedSubject;
import flipboard.util.CrashReports;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;
import flipboard.util.NativeAdHelper;

import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class AdManager {
    /**
     * Each key is the event-type string sent to the ad network by reportAdEvent and by requestAd's
     * query.
     */
    public enum AdEventType {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        public final String key;

        AdEventType(String key) {
            this.key = key;
        }
    }

    /**
     * Gives the target size used to choose a display ad's asset; if it returns a zero width or
     * height, onNext falls back to the display size.
     */
    public interface ScreenSizeProvider {
        Point getScreenSize();
    }

    public static final Logger2 log = Logger2.getLogger("admanager");
    /**
     * Receives each clicked ad and each ad whose metric is logged with countToFrequencyCap set.
     */
    public static final BufferedSubject<Ad> seenAds = new BufferedSubject<>();
    /**
     * Static, so the accessibility state is read on the first reinit only and then reused by every
     * instance; ads stay off while it is true.
     */
    private static Boolean touchExplorationEnabled;

    private final String sectionId;
    private final FeedItem feedItem;
    private ScreenSizeProvider screenSizeProvider;
    /**
     * Invoked from the query subscriber's onNext, outside the lock, with each accepted display ad
     * and with a native ad when no native ad is still unseen.
     */
    private Function1<AdHolder, Object> adCallback;

    /**
     * Set only in reinit, so before the first reinit the guarded entry points return early. That
     * includes the discardUnplacedAd call at the start of the first reinit.
     */
    private boolean adsEnabled;
    /**
     * Holds a native ad that was delivered to adCallback but not yet landed on. While it is set,
     * onPageLanded starts no new query and onNext reports further native ads as UNPLACED.
     */
    public Ad unseenNativeAd;
    /*
    pagesShown - pages shown since the last ad, compared against an ad's min_pages_before_shown
    */
    public volatile int pagesShown;
    /**
     * Sums itemsOnPage for pages counted as new since the last ad.
     */
    private volatile int itemsShownSinceLastAd;
    /**
     * Highest page counted so far, or -1 after reinit; pages at or below it are not counted again.
     */
    private volatile int lastPageIndexShown;
    /**
     * Page from the last onPageLanded call, or -1 after reinit; it is the lower or upper bound
     * when onPageLanded looks for skipped ads.
     */
    private volatile int currentPage;
    private AdPageMap adPages;
    /**
     * Display ad that has been fetched but not yet placed. Only one is kept, and onNext reports
     * any other ad that arrives meanwhile as UNPLACED.
     */
    volatile AdHolder unplacedAd;
    private boolean paused = false;

    /**
     * Most recently placed display ad or delivered native ad; once the reader reaches its page,
     * onPageLanded may start the next query.
     */
    volatile Ad lastAd;
    /**
     * Non-null while a query is in flight; cleared when the query terminates or when
     * discardUnplacedAd cancels it.
     */
    volatile rx.Subscription querySubscription;

    private AdManager(String sectionId, FeedItem feedItem, ScreenSizeProvider screenSizeProvider, Function1<AdHolder, Object> adCallback) {
        this.sectionId = sectionId;
        this.feedItem = feedItem;
        this.screenSizeProvider = screenSizeProvider;
        this.adCallback = adCallback;
    }

    /**
     * Without a feed item, queries carry no partner ID and no subscription status.
     */
    public static AdManager create(String sectionId, ScreenSizeProvider screenSizeProvider, Function1<AdHolder, Object> adCallback) {
        return new AdManager(sectionId, null, screenSizeProvider, adCallback);
    }

    public static AdManager create(String sectionId, FeedItem feedItem, ScreenSizeProvider screenSizeProvider, Function1<AdHolder, Object> adCallback) {
        return new AdManager(sectionId, feedItem, screenSizeProvider, adCallback);
    }

    public final void reinit(int currentPage, int pagesShown, List<String> brandSafetyKeys) {
        // Runs before the state is cleared, so an unplaced ad from an earlier init is reported as
        // UNPLACED instead of being silently dropped.
        discardUnplacedAd(-1, false);
        log.debug("Reinit ad manager");
        /* reset current states of ads */
        unplacedAd = null;
        unseenNativeAd = null;
        this.pagesShown = pagesShown;
        this.itemsShownSinceLastAd = 0;
        this.lastPageIndexShown = -1;
        lastAd = null;
        querySubscription = null;
        // Stored as -1 and not as the currentPage argument, so the first onPageLanded call moves
        // forward from -1.
        this.currentPage = -1;
        adPages = new AdPageMap();
        /* set preference and flags */
        FlipboardManager.getInstance();
        adsEnabled = FlipboardManager.getInstance().getPreferences().getBoolean("enable_ads", true);
        if (touchExplorationEnabled == null) {
            AccessibilityManager am = (AccessibilityManager)FlipboardManager.getInstance().appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            touchExplorationEnabled = am.isTouchExplorationEnabled();
        }
        // Ads are enabled only if the preference is on and touch exploration is off.
        adsEnabled = adsEnabled & !touchExplorationEnabled;
        if (adsEnabled) {
            // The first query carries no impression and no event type, so requestAd sends neither
            // of them nor a timestamp.
            requestAd(true, currentPage, null, pagesShown, null, null, brandSafetyKeys);
        }
    }

    public final int getPagesShown() {
        return pagesShown;
    }

    public final int getItemsShownSinceLastAd() {
        return itemsShownSinceLastAd;
    }

    /**
     * Called for each page the reader lands on; landedAd is the ad on that page, or null. Updates
     * counters under the lock, then makes the network calls and the new query outside it, using
     * values captured inside.
     */
    public final void onPageLanded(int newPage, Ad landedAd, int itemsOnPage, List<String> brandSafetyKeys) {
        if (!adsEnabled) {
            return;
        }
        AdPageMap pageMap = this.adPages;
        int oldPage = this.currentPage;
        NavigableMap<Integer, AdHolder> interveningAds;
        if (newPage > oldPage) {
            // adPages keys are page*2 for ads with an asset and page*2-1 for ads without one, and
            // both bounds are exclusive. Going from page 3 to page 6 selects keys 7 to 11, which
            // covers the asset ads on pages 4 and 5 (keys 8 and 10).
            interveningAds = pageMap.ads.subMap(oldPage * 2, false, newPage * 2, false);
            log.debug("forward adPages %s => %s(current, %s): %s", oldPage, newPage, false, interveningAds.keySet());
        } else {
            // Going back from page 5 to page 2 selects keys 5 to 9.
            interveningAds = pageMap.ads.subMap(newPage * 2, false, oldPage * 2, false);
            log.debug("backward adPages %s(current,%s) <= %s: %s", newPage, false, oldPage, interveningAds.keySet());
        }
        // ads placed between the old and the new page were skipped
        for (AdHolder skipped : interveningAds.values()) {
            // reportAdEvent hits tracking URLs only for IMPRESSION, so a SKIPPED report sends just
            // the ad-network event.
            reportAdEvent(skipped.ad.getImpressionValue(), AdEventType.SKIPPED, skipped.ad.impression_tracking_urls);
            Bundle bundle = new Bundle();
            bundle.putString("content_type", skipped.ad.ad_type);
            FlipboardManager.getInstance().getAnalytics().logEvent("skipped_ad", bundle);
        }

        String uuidToLog = null;
        AdEventType impressionType = null;
        List<String> trackingUrls = null;

        boolean requestNewAd = false;
        int pagesShownSnapshot = -1;

        // Holds the same lock as nextAd and the query's onNext, so the counters and the pending-ad
        // fields change together.
        synchronized (this) {
            currentPage = newPage;
            if (landedAd != null) {
                uuidToLog = landedAd.getImpressionValue();
                impressionType = AdEventType.IMPRESSION;
                trackingUrls = landedAd.impression_tracking_urls;
                if (landedAd == unseenNativeAd) {
                    unseenNativeAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", landedAd);
                }
                if (landedAd.dfpAd != null) {
                    // recordImpression runs through runInBackground, not on the calling thread.
                    FlipboardManager.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            landedAd.dfpAd.recordImpression();
                        }
                    });
                }
                // landed on the last placed ad with nothing pending, kick off a new query
                if (unplacedAd == null && querySubscription == null && lastAd != null && unseenNativeAd == null) {
                    log.info("last ad with query %s, lastAdPageIndex=%s", newPage, lastAd.getPage());
                    // The landed ad's impression rides along on the new query instead of a
                    // separate reportAdEvent. The counters restart from zero because the ad itself
                    // is the page just shown.
                    requestNewAd = true;
                    pagesShown = 0;
                    itemsShownSinceLastAd = 0;
                    lastPageIndexShown = newPage;
                }
                Bundle bundle = new Bundle();
                bundle.putString("content_type", landedAd.ad_type);
                FlipboardManager.getInstance().getAnalytics().logEvent("see_ad", bundle);
            } else {
                // Only pages past the highest counted page add to the counters. With
                // lastPageIndexShown at 4, landing on 3 and then 4 adds nothing, and landing on 5
                // adds one page and its items.
                if (lastPageIndexShown < 0 || newPage > lastPageIndexShown) {
                    ++pagesShown;
                    itemsShownSinceLastAd += itemsOnPage;
                    lastPageIndexShown = newPage;
                }
                // last ad - if we got to the page where the last ad would have been placed
                if (unplacedAd == null && querySubscription == null && lastAd != null && newPage >= lastAd.getPage() && unseenNativeAd == null) {
                    log.info("issuing new query because we skipped past last ad %s", newPage);
                    requestNewAd = true;
                    // restart the counters with the current page
                    pagesShown = 1;
                    itemsShownSinceLastAd = itemsOnPage;
                    pagesShownSnapshot = 0;
                    lastPageIndexShown = newPage;
                }
            }
        }

        log.info("landed on page page=%s landedOnAd=%s pagesShown=%s lastPageIndexShown=%s itemsShownSinceLastAd=%s unseenNativeAd=%s",
                newPage, landedAd != null, pagesShown, lastPageIndexShown, itemsShownSinceLastAd, unseenNativeAd);

        Vast vastAd = null;
        boolean mraid = false;
        // For VAST or MRAID ads, this method reports neither the impression value nor the tracking
        // URLs.
        if (landedAd != null && landedAd.item != null) {
            vastAd = landedAd.item.getVAST();
            mraid = landedAd.item.isMraidAd();
        }

        if (requestNewAd) {
            if (pagesShownSnapshot < 0) {
                // A snapshot of -1 means the landed-on-ad branch, where pagesShown was just set to
                // 0, so the query again sends no page count.
                pagesShownSnapshot = pagesShown;
            }
            if (vastAd == null && !mraid) {
                requestAd(false, newPage, uuidToLog, pagesShownSnapshot, impressionType, trackingUrls, brandSafetyKeys);
            } else {
                requestAd(false, newPage, null, pagesShownSnapshot, impressionType, null, brandSafetyKeys);
            }
        } else if (landedAd != null && vastAd == null && !mraid) {
            // Landing on an ad without starting a query reports the impression on its own.
            reportAdEvent(uuidToLog, impressionType, landedAd.impression_tracking_urls);
        }
    }

    /**
     * Starts one ad query and subscribes to its results. If a query is already in flight, the
     * attempt is sent to crash reporting and the method returns, so the impression and tracking
     * URLs passed in are not sent.
     */
    private synchronized void requestAd(final boolean initialRequest, final int currentPageIndex, String impression, int pagesShownSinceLastAd, AdEventType eventType, List<String> clickTrackingUrls, List<String> brandSafetyKeys) {
        if (querySubscription != null) {
            final RuntimeException e = new RuntimeException("Tried to get an ad when there was already a request in progress");
            e.printStackTrace();
            CrashReports.reportWithInfo(e, null);
            return;
        }

        /* brand safety */
        String partnerId = feedItem != null ? feedItem.getPartnerID() : null;
        String boardSubscriptionStatus = null;
        if (feedItem != null) {
            final FlipboardManager fm = FlipboardManager.getInstance();
            UserSessionManager user = fm.getUser();
            String service = feedItem.getService();
            boardSubscriptionStatus = user.getSubscriptionStatus(service);
        }
        String sourceTopic = null;
        Section section = FlipboardManager.getInstance().getUser().findSection(sectionId);
        /* Pass the root topic of a board that has one. */
        if (section != null && section.isBoardFeed() && !section.isBoardWithoutRoot())
        {
            sourceTopic = section.getMeta2().getRootTopic();
        }
        /* end of brand safety */

        boolean boolImpression = (impression != null || eventType != null);
        // The chain checks that the result has ads, prepares native ads, expands the list through
        // NativeAdHelper.loadAds, clears querySubscription on termination, and then stores each
        // AdHolder in onNext.
        querySubscription = AdNetworkClient.adQuery2(sectionId, partnerId, brandSafetyKeys, currentPageIndex, boolImpression ? impression : null, (boolImpression && eventType != null) ? eventType.key : null, boolImpression ? System.currentTimeMillis() : null, pagesShownSinceLastAd > 0 ? pagesShownSinceLastAd : null, boardSubscriptionStatus, sourceTopic, initialRequest ? initialRequest : null).subscribeOn(rx.schedulers.Schedulers.io()).doOnNext(new rx.functions.Action1() {
            @Override
            public void call(Object result) {
                FlintObject flintObject = (FlintObject) result;
                // Throwing sends an empty result to onError, and doOnTerminate still clears
                // querySubscription.
                if (flintObject.ads == null || flintObject.ads.isEmpty()) {
                    throw new RuntimeException("No ad key in result object:");
                }
            }
        }).flatMap(new rx.functions.Func1() {
            @Override
            public Object call(Object result) {
                FlintObject flintObject = (FlintObject) result;
                // Only the first ad is prepared here, but the whole list goes to loadAds.
                Ad ad = flintObject.ads.get(0);
                if (ad.isNative()) {
                    // A native ad with min_items_before_shown of 0 takes min_pages_before_shown
                    // instead, so 0 and 3 become 3.
                    if (ad.min_items_before_shown == 0) {
                        ad.min_items_before_shown = ad.min_pages_before_shown;
                    }
                    if (ad.item != null) {
                        FeedItem item = ad.item;
                        if (StringUtil.isEmpty(item.getExcerptText())) {
                            // When the excerpt is empty, the subtitle becomes the excerpt and the
                            // subtitle is cleared.
                            item.setExcerptText(item.getSubtitle());
                            item.setSubtitle(null);
                        }
                        item.getStrippedExcerptText();
                    }
                }
                return NativeAdHelper.loadAds(flintObject.ads);
            }
        }).doOnTerminate(new rx.functions.Action0() {
            @Override
            public void call() {
                // Runs on completion and on error, so the next requestAd is not rejected as a
                // duplicate.
                querySubscription = null;
            }
        }).subscribe(new BaseSubscriber<AdHolder>() {
            @Override
            public void onNext(AdHolder adHolder) {
                // Inside the lock an ad is accepted only when no display ad is unplaced, and only
                // a display ad is stored in unplacedAd. Callbacks and reports run after the lock
                // is released.
                boolean inserted = false;
                Ad.Asset asset = null;
                // keep the ad as the unplaced one if there is no other unplaced ad
                synchronized (AdManager.this) {
                    if (adHolder.ad != null && unplacedAd == null) {
                        adHolder.ad.setTime(System.currentTimeMillis());
                        if (!adHolder.ad.isNative()) {
                            // fall back to the display size when the provider has no size yet
                            Point screenSize = screenSizeProvider.getScreenSize();
                            if (screenSize.x == 0 || screenSize.y == 0) {
                                // Writes the fallback size into the Point the provider returned.
                                screenSize.set(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight());
                            }
                            adHolder.asset = adHolder.ad.getBestAssetToDisplay(screenSize.x, screenSize.y, false);
                            unplacedAd = adHolder;
                            asset = adHolder.asset;
                        }
                        inserted = true;
                    }
                }
                if (inserted) {
                    if (adHolder.ad.isNative()) {
                        // Only one native ad is delivered until the reader lands on it; any later
                        // native ad is reported as UNPLACED.
                        if (unseenNativeAd == null) {
                            lastAd = adHolder.ad;
                            unseenNativeAd = adHolder.ad;
                            adCallback.invoke(adHolder);
                        } else {
                            reportAdEvent(adHolder.ad.getImpressionValue(), AdEventType.UNPLACED, adHolder.ad.impression_tracking_urls);
                        }
                    } else {
                        adCallback.invoke(adHolder);
                    }
                } else if (adHolder.ad != null) {
                    reportAdEvent(adHolder.ad.getImpressionValue(), AdEventType.UNPLACED, adHolder.ad.impression_tracking_urls);
                }

                if (asset != null) {
                    // Starts loading the accepted display ad's asset image right away.
                    final FlipboardManager fm = FlipboardManager.getInstance();
                    ImageLoader.newRequest(fm.appContext).load(asset.url).fetch();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged; nothing retries, and the next query needs another
                // trigger.
                log.error("QUERY FAIL %s", e.getMessage());
            }
        });
        // IMPRESSION tracking URLs are hit as soon as the query has been started, without waiting
        // for its result.
        if (eventType == AdEventType.IMPRESSION && clickTrackingUrls != null && !clickTrackingUrls.isEmpty()) {
            trackUrls(clickTrackingUrls);
        }
    }

    /**
     * Fire-and-forget: the reply is ignored and only failures are logged.
     */
    public static void reportAdEvent(String impression, AdEventType eventType, List<String> trackingUrls) {
        long t = System.currentTimeMillis();
        AdNetworkClient.adImpression2(impression, eventType != null ? eventType.key : null, t)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new BaseSubscriber<FlintObject>() {
                    @Override
                    public void onError(Throwable e) {
                        log.error("IMPRESSION FAIL %s", e.getMessage());
                    }
                });
        if (eventType == AdEventType.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
            trackUrls(trackingUrls);
        }
    }

    /**
     * Records the start as now and an end of 0.
     */
    public static void logImpression(String impression, Ad ad, boolean countToFrequencyCap, boolean saveToDisk) {
        logImpressionWithFlag(impression, ad, countToFrequencyCap, null, saveToDisk);
    }

    public static void logImpressionWithFlag(String impression, Ad ad, boolean countToFrequencyCap, Boolean otherFlag, boolean saveToDisk) {
        logAdMetric(impression, System.currentTimeMillis(), 0, null, ad, countToFrequencyCap, null, otherFlag, saveToDisk);
    }

    /**
     * Records an impression that has an end time; it never counts toward the frequency cap.
     */
    public static void logImpressionAt(String impression, long endMs, Ad ad, boolean persistToDisk) {
        logAdMetric(impression, System.currentTimeMillis(), endMs, null, ad, false, null, null, persistToDisk);
    }

    /**
     * A null or empty impression sends nothing and does not emit to seenAds. otherFlag is sent as
     * 1, 0 or null.
     */
    private static void logAdMetric(final String impression, long startMs, long endMs, Integer pageIndex, Ad ad, boolean countToFrequencyCap, Integer itemIndex, Boolean otherFlag, boolean persistToDisk) {
        if (!TextUtils.isEmpty(impression)) {
            log.info("logging ad metric: " + impression);
            AdNetworkClient.adMetric2(impression, endMs, startMs, pageIndex, itemIndex, otherFlag != null ? (otherFlag ? 1 : 0) : null, persistToDisk)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new BaseSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable e) {
                            log.error("IMPRESSION FAIL %s", e.getMessage());
                        }
                    });
            if (countToFrequencyCap && ad != null) {
                seenAds.emit(ad);
            }
        }
    }

    /**
     * Sends a metric with page and item indexes; it has no ad and is not persisted.
     */
    public static void logMetric(String impression, long endMs, Integer pageIndex, Integer itemIndex) {
        logAdMetric(impression, System.currentTimeMillis(), endMs, pageIndex, null, false, itemIndex, null, false);
    }

    private static void trackUrls(List<String> trackingUrls) {
        // Each non-empty URL gets its own RawUrlRequest marked as tracking.
        for (String trackUrl : trackingUrls) {
            if (!TextUtils.isEmpty(trackUrl)) {
                FlapApi flapApi = FlipboardManager.getInstance().flapApi;
                UserSessionManager user = FlipboardManager.getInstance().getUser();
                FlapApi.RawUrlRequest request = flapApi.new RawUrlRequest(user);
                request.tracking = true;
                request.withUrl(trackUrl);
            }
        }
    }

    /**
     * The network click is sent only when there is an impression. Tracking URLs, seenAds and
     * analytics are handled either way, and a clicked ad always emits to seenAds.
     */
    public static void logAdClick(String impression, List<String> trackingUrls, final Ad ad, boolean saveToDisk) {
        if (!TextUtils.isEmpty(impression)) {
            log.info("logging ad click: " + impression);
            AdNetworkClient.adClick2(impression, System.currentTimeMillis(), saveToDisk)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new BaseSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable e) {
                            log.warn("ad click request failed with error: %s", e.getMessage());
                        }
                    });
        }

        if (trackingUrls != null && !trackingUrls.isEmpty()) {
            trackUrls(trackingUrls);
        }

        if (ad != null) {
            seenAds.emit(ad);
        }

        Bundle bundle = new Bundle();
        if (ad != null) {
            bundle.putString("content_type", ad.ad_type);
        }
        FlipboardManager.getInstance().getAnalytics().logEvent("click_ad", bundle);

    }

    /**
     * Routes an ad click by URL. A null URL does nothing; deeplink_clicks or a market: URL opens
     * an ACTION_VIEW intent. A flipboard: URL with host showSection or addsection is handled here,
     * any other flipboard: URL is tried with FlipboardUrlHandler, and every other case opens the
     * ad detail. The ad is always dereferenced and must not be null.
     */
    public static void handleAdClick(final FlipboardActivity2 activity, Section section, Ad ad, String clickUrl) {
        if (clickUrl == null) {
            return;
        }

        if (!ad.deeplink_clicks && !clickUrl.startsWith("market:")) {
            if (clickUrl.startsWith("flipboard:")) {
                final Uri uri = Uri.parse(clickUrl);
                String path = uri.getLastPathSegment();
                if ("showSection".equalsIgnoreCase(uri.getHost())) {
                    if (!TextUtils.isEmpty(path)) {
                        String title = uri.getQueryParameter("title");
                        String imageUrl = uri.getQueryParameter("imageURL");
                        String ref = uri.getQueryParameter("referrer");
                        if (TextUtils.isEmpty(ref)) {
                            ref = "advertisement";
                        }
                        Section loadedSection = FlipboardManager.getInstance().getUser().findSection(path);
                        // A section the user does not have is built from the URL's query
                        // parameters and registered as pending before it is opened.
                        if (loadedSection == null) {
                            loadedSection = new Section(path, null, title, "flipboard", imageUrl, false);
                            FlipboardManager.getInstance().getUser().addPendingSection(loadedSection);
                        }
                        loadedSection.count = ad.ad_id;
                        loadedSection.sectionKey = AdUtil.getSectionKey(ad);
                        // The opened section's name is set to the remote id of the section where
                        // the click happened.
                        loadedSection.name = section.tocSection.getRemoteid();
                        activity.startActivity(FlipboardIntents.createSectionIntent(activity, loadedSection.tocSection.getRemoteid(), ref));
                    }
                } else if ("addsection".equalsIgnoreCase(uri.getHost())) {
                    if (!TextUtils.isEmpty(path)) {
                        final AlertDialogBuilder alertBuilder = new AlertDialogBuilder();
                        alertBuilder.title = activity.getString(R.string.add_section_title);
                        String title = uri.getQueryParameter("title");
                        if (TextUtils.isEmpty(title)) {
                            alertBuilder.message = activity.getString(R.string.add_section_msg);
                        } else {
                            alertBuilder.message = StringFormatter.format(activity.getString(R.string.add_section_msg_format), title);
                        }
                        alertBuilder.setPositiveButton(R.string.social_button_follow);
                        alertBuilder.setNegativeButton(R.string.cancel_button);
                        alertBuilder.listener = new ConfirmDialogListener() {
                            @Override
                            public void onPositive(android.support.v4.app.DialogFragment fragment) {
                                // Only the positive button adds the section; cancel does nothing.
                                FlipboardUrlHandler.addSection(activity, uri);
                            }
                        };
                        alertBuilder.show(activity, "ad_follow_section");
                    }
                } else if (!FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null)) {
                    FlipboardIntents.openAdDetail(activity, clickUrl, ad, section);
                }
            } else {
                FlipboardIntents.openAdDetail(activity, clickUrl, ad, section);
            }
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
        }
    }

    /* true when the unplaced ad has expired or enough pages have been shown for it */
    public final boolean shouldShowAd() {
        boolean show = false;
        AdHolder ad;
        // unplacedAd is read once into a local so that another thread clearing it cannot cause a
        // null dereference. With min_pages_before_shown of 3 and pagesShown of 2, the result is
        // false unless the ad has expired.
        if (adsEnabled && (ad = unplacedAd) != null) {
            long now = System.currentTimeMillis();
            if (ad.ad.isExpired(now) || pagesShown >= ad.ad.min_pages_before_shown) {
                show = true;
            }
        }
        return show;
    }

    /**
     * Returns an ad to place or null. It acts only when no state is given or state.index equals
     * state.page minus 1. An expired ad is dropped and replaced by a new query, and a ready ad is
     * placed one page past the furthest page shown.
     */
    public final synchronized AdHolder nextAd(int currentPageIndex, ItemState state, List<String> brandSafetyKeys) {
        if (!adsEnabled || paused) {
            return null;
        }
        log.debug("next ad %s, currentPageIndex=%s", unplacedAd != null, currentPageIndex);
        if (shouldShowAd()) {
            AdHolder adHolder = unplacedAd;
            boolean containsLastItem = state == null || state.index == state.page - 1;
            // With currentPageIndex 4 and lastPageIndexShown 6, the ad goes at page 7.
            int atIndex = Math.max(currentPageIndex, lastPageIndexShown) + 1;
            Ad expiredAd = null;
            if (adHolder != null && containsLastItem) {
                Ad ad = adHolder.ad;
                long now = System.currentTimeMillis();
                // discard ad if has expired
                if (ad.isExpired(now)) {
                    this.unplacedAd = null;
                    log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - ad.getTime());
                    expiredAd = ad;
                    // found a good ad
                } else if (pagesShown >= ad.min_pages_before_shown && ad.getPage() <= atIndex) {
                    log.info("next ad at %s at %s, lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s",
                            atIndex, currentPageIndex, lastPageIndexShown, pagesShown, itemsShownSinceLastAd);
                    ad.setPage(atIndex);
                    if (adHolder.brandSafetyKeys != null) {
                        // An ad with brand-safety keys gets its page but is not placed. Pausing
                        // makes nextAd return null until setPaused(false), and placeAd records the
                        // ad at that page.
                        setPaused(true);
                        return adHolder;
                    }
                    this.unplacedAd = null;
                    lastAd = ad;
                    adPages.addAd(atIndex, adHolder);
                    return adHolder;
                }
            }
            /* the unplaced ad expired, query for a replacement */
            if (expiredAd != null) {
                log.debug("No unplaced ad, trying to get a new one");
                // The expired ad is reported as UNPLACED through the replacement query. Calling
                // requestAd here is allowed because Java locks are reentrant.
                requestAd(false, currentPageIndex, expiredAd.getImpressionValue(), pagesShown, AdEventType.UNPLACED,
                        expiredAd.impression_tracking_urls, brandSafetyKeys);
            }
        }
        return null;
    }

    /**
     * Uses the page that nextAd set on the ad. It does not take the lock, unlike nextAd.
     */
    public final void placeAd(AdHolder adToPlace) {
        this.unplacedAd = null;
        lastAd = adToPlace.ad;
        adPages.addAd(lastAd.getPage(), adToPlace);
    }

    public final synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    /* static settings */
    public static boolean shouldShowHitRects() {
        FlipboardManager.getInstance();
        return FlipboardManager.getInstance().getPreferences().getBoolean("show_hitrects_for_ads", false);
    }

    public static boolean isFrequencyCapDisabled() {
        FlipboardManager.getInstance();
        return FlipboardManager.getInstance().getPreferences().getBoolean("disable_ad_frequency_cap", false);
    }

    /**
     * Drops the unplaced ad, or if there is none, cancels the query in flight. With
     * queryForReplacement, a new query follows and reports the dropped ad as UNPLACED. Without it,
     * the dropped ad is reported directly and a cancelled query is not restarted.
     */
    public final void discardUnplacedAd(int currentPageIndex, boolean queryForReplacement) {
        if (!adsEnabled) {
            return;
        }

        // Checked only when Java assertions are enabled; a replacement query needs a real page
        // index.
        assert !queryForReplacement || currentPageIndex >= 0;

        AdHolder unplaced = null;
        boolean cancelled = false;
        synchronized (this) {
            if (unplacedAd != null) {
                unplaced = unplacedAd;
                unplacedAd = null;
            } else if (querySubscription != null) {
                querySubscription.unsubscribe();
                querySubscription = null;
                cancelled = true;
            }
        }

        if (unplaced != null) {
            log.debug("Discarding unplaced ad, replacing: "+queryForReplacement);
            if (queryForReplacement) {
                requestAd(false, currentPageIndex, unplaced.ad.getImpressionValue(), pagesShown, AdEventType.UNPLACED, unplaced.ad.impression_tracking_urls, null);
            } else {
                reportAdEvent(unplaced.ad.getImpressionValue(), AdEventType.UNPLACED, unplaced.ad.impression_tracking_urls);
            }
        } else if (queryForReplacement && cancelled) {
            log.info("discarding in progress ad");
            // The cancelled query had no ad yet, so the replacement carries only the UNPLACED
            // event type.
            requestAd(false, currentPageIndex, null, pagesShown, AdEventType.UNPLACED, null, null);
        } else {
            log.debug("no ad to discard");
        }
    }

    public final void discard() {
        discardUnplacedAd(-1, false);
    }

    /**
     * Pairs an ad with its chosen asset; onNext sets asset only for non-native ads. A non-null
     * brandSafetyKeys makes nextAd pause instead of placing the ad.
     */
    public static final class AdHolder {
        public final Ad ad;
        public Ad.Asset asset;
        public MraidAdItem view;
        public BrandSafetyKeys brandSafetyKeys;

        public AdHolder(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        public AdHolder(Ad paramAd) {
            this.ad = paramAd;
        }
    }

    /**
     * An ordered collection of ads by page.
     */
    static final class AdPageMap {
        TreeMap<Integer, AdHolder> ads = new TreeMap<>();

        /**
         * An ad without an asset sorts just before an asset ad on the same page: page 3 gives keys
         * 5 and 6. A second ad of the same kind on the same page replaces the first in the
         * TreeMap.
         */
        public final void addAd(int page, AdHolder ad) {
            int key;
            if (ad.asset == null) {
                key = page * 2 - 1;
            } else {
                key = page * 2;
            }
            ads.put(key, ad);
        }
    }
}
