/*
 * Turns ad descriptions into ready-to-show AdHolders. loadAds feeds each Ad through
 * AdToHolderMapper, which routes by ad_type to the Facebook loader, the DFP loader or direct
 * attachment, then fetches brand safety keys when a URL is given. Any failure along that chain
 * turns the ad into a no-ad instead of failing the stream. The Facebook and DFP loaders bridge SDK
 * callbacks into Observables through serialized subjects fed by the listener classes.
 * fillDfpAssets, attachToItem and buildFacebookItem shape the loaded data into FeedItems, and once
 * all holders arrive they are sorted and only the first is emitted.
 */
package flipboard.util

import android.os.SystemClock
import android.text.TextUtils
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import rx.functions.Action1
import rx.functions.Func1
import rx.functions.Func2
import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import flipboard.gui.section.StoryBoardHelper
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.AdManager.AdHolder
import flipboard.service.AdNetworkClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.OneByOne
import flipboard.toolbox.observeComputation
import flipboard.toolbox.observeMainThread
import java.io.IOException

object NativeAdHelper {
    /**
     * given a known ad that consists of assets (id + click_url), retrieve those assets and fill in the drawables.
     */
    fun fillDfpAssets(dfpAd: NativeCustomTemplateAd, holder: AdManager.AdHolder): AdManager.AdHolder {
        // One click URL from the template is shared by every hot spot of every asset.
        val clickUrl = dfpAd.getText("click_url")?.toString()
        var clickValue: String? = null
        for (asset in holder.ad.assets) {
            val image = dfpAd.getImage(asset.dfp_asset_id)
            asset.drawable = image?.getDrawable()
            for (hotSpot in asset.hot_spots) {
                hotSpot.click_url = clickUrl
                // Keeps the first non-empty hot spot click_value as a fallback for the size-based
                // asset, even one from an asset the filter below drops.
                if (clickValue == null && !TextUtils.isEmpty(hotSpot.click_value)) {
                    clickValue = hotSpot.click_value
                }
            }
        }
        // Assets whose image the template lacks are dropped; for example, two assets where only
        // one id has an image leave a one-asset list.
        holder.ad.assets = holder.ad.assets.filter { it.drawable != null }

        if (holder.ad.assets.isEmpty()) {
            // There were no assets? That sometimes happens, so see if it provides a backup ad size.
            val drawable = dfpAd.getImage(AdSettings.adSize)?.getDrawable()
            if (drawable != null) {
                // build an asset out of the ad size
                val asset = Ad.Asset()
                asset.drawable = drawable
                asset.width = drawable.intrinsicWidth
                asset.height = drawable.intrinsicHeight
                asset.dfp_asset_id = AdSettings.adSize
                // hot spots normally come with the assets, so add one the same size as the ad
                val hotSpot = Ad.HotSpot()
                hotSpot.width = drawable.intrinsicWidth
                hotSpot.height = drawable.intrinsicHeight
                // The ad's own click_value wins, and the value gathered from hot spots is used
                // only when it is null.
                hotSpot.click_value = holder.ad.click_value ?: clickValue
                hotSpot.click_url = clickUrl
                asset.hot_spots = listOf(hotSpot)
                asset.allowLetterbox = true
                holder.ad.assets = listOf(asset)
            }
        }

        // Reached when neither the listed assets nor the fallback size yielded a drawable;
        // DfpAdLoadCallback turns this into onError.
        if (holder.ad.assets.isEmpty()) {
            throw IllegalArgumentException("None of the assets in the ad were valid")
        }
        // Stored only after validation, so a rejected template is never attached to the ad.
        holder.ad.dfpAd = dfpAd
        return holder
    }

    /**
     * given an ad, request the native facebook ad for it.
     */
    fun loadFacebookAd(holder: AdManager.AdHolder): Observable<AdManager.AdHolder> {
        val placementId = holder.ad.placement_id
        var ad: NativeAd? = null
        val now = SystemClock.elapsedRealtime()
        // The throttle is global across Facebook requests. With lastRequestTime at 20000 and now
        // at 25000, the 5000 ms gap is not above 10000, so no NativeAd is created and the subject
        // errors, which AdToHolderMapper turns into a no-ad.
        if (now - AdSettings.lastRequestTime > AdSettings.throttleIntervalMs) {
            // Updated before loading, so a load that later fails still starts a new throttle
            // window.
            AdSettings.lastRequestTime = now
            ad = NativeAd(FlipboardManager.instance.appContext, placementId)
        } else {
            AdManager.log.debug("not enough time has passed to request a native facebook ad")
        }
        // Serializing keeps SDK listener callbacks from making overlapping calls into the subject.
        val subject = SerializedSubject<AdManager.AdHolder, AdManager.AdHolder>(PublishSubject.create())
        if (ad != null) {
            ad.setAdListener(FacebookAdListener(subject, holder, ad))
            AdManager.log.debug("requesting native facebook ad")
            ad.loadAd()
        } else {
            subject.onError(RuntimeException("No Facebook native ad object"))
        }
        return subject
    }

    /**
     * Bridges the Facebook SDK callbacks of one request into the subject returned by
     * loadFacebookAd.
     */
    class FacebookAdListener(val subject: SerializedSubject<AdManager.AdHolder, AdManager.AdHolder>, val holder: AdManager.AdHolder, val facebookAd: NativeAd) : com.facebook.ads.AdListener {
        override fun onError(ad: com.facebook.ads.Ad?, error: AdError?) {
            val message = if (error != null) StringFormatter.format("Facebook error %s (%s)", error.getErrorMessage(), error.getErrorCode()) else "Facebook error, error object is null"
            // Carries the SDK message and code in an IOException, which AdToHolderMapper converts
            // into a no-ad.
            subject.onError(IOException(message))
        }

        // the ad has loaded
        override fun onAdLoaded(ad: com.facebook.ads.Ad?) {
            AdManager.log.debug("native facebook ad loaded")
            // The holder's item is replaced with the synthetic native ad item before the holder is
            // emitted.
            holder.ad.item = buildFacebookItem(facebookAd, holder)
            subject.onNext(holder)
            subject.onCompleted()
        }

        // the ad was clicked
        override fun onAdClicked(ad: com.facebook.ads.Ad?) {
            // Clicks can arrive after the subject has completed, so they are logged directly
            // instead of emitted.
            AdManager.logAdClick(holder.ad.click_value, holder.ad.click_tracking_urls, holder.ad, false)
            AdManager.log.debug("native facebook ad clicked")
        }
    }

    /**
     * given an ad, load the dfp data into that ad.
     */
    fun loadDfpAd(holder: AdManager.AdHolder): Observable<AdManager.AdHolder> {
        // The DFP loader is built here, so this must run on the UI thread; loadAds switches to the
        // main thread before AdToHolderMapper calls it.
        ShareUtil.assertOnUiThread("NativeAdHelper:handleDFPAd")
        val subject = SerializedSubject<AdManager.AdHolder, AdManager.AdHolder>(PublishSubject.create())

        // Success arrives through DfpAdLoadCallback and failure through DfpAdListener, both
        // emitting into the same subject; custom clicks go to DfpNoOpListener.
        val adLoader = AdLoader.Builder(FlipboardManager.instance.appContext, holder.ad.dfp_unit_id)
                .forCustomTemplateAd(holder.ad.dfp_template_id, DfpAdLoadCallback(holder, subject), DfpNoOpListener)
                .withAdListener(DfpAdListener(subject))
                .build()
        AdManager.log.info("Loading DFP ad")
        adLoader.loadAd(com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder().build())
        return subject
    }

    class DfpAdListener(val subject: SerializedSubject<AdManager.AdHolder, AdManager.AdHolder>) : AdListener() {
        // the ad failed to load
        override fun onAdFailedToLoad(errorCode: Int) {
            AdManager.log.debug("onAdFailedToLoad (%s)", errorCode)
            // Only the message keeps the error code; the holder is untouched, and AdToHolderMapper
            // marks the ad a no-ad.
            subject.onError(IOException("Google error code $errorCode"))
            subject.onCompleted()
        }
    }

    /**
     * Attach the ad holder to the ad's item and, for a group, to each of its children. Any other item that is
     * neither a video nor an MRAID ad gets wrapped in a new native ad item.
     */
    fun attachToItem(holder: AdManager.AdHolder) {
        val item = holder.ad.item
        if (item != null) {
            // The original item always keeps the holder, even when a wrapper replaces it below.
            item.adHolder = holder
            if (item.isGroup) {
                item.items?.forEach {
                    it.adHolder = holder
                }
            } else if (!item.isVideoAd && !item.isMraidAd) {
                // The wrapper takes the original's id and refers to it, and holder.ad.item now
                // points at the wrapper; video and MRAID items stay unwrapped.
                val newItem = FeedItem()
                newItem.type = FeedItem.TYPE_NATIVE_AD
                newItem.refersTo = item
                newItem.id = item.id
                item.hideCaretIcon = true
                newItem.adHolder = holder
                holder.ad.item = newItem
            }
        }
    }

    fun prepareStoryBoard(holder: AdManager.AdHolder): AdManager.AdHolder {
        // Only story boards need preparing; other holders pass through unchanged.
        if (holder.ad.item?.isStoryBoard == true) {
            StoryBoardHelper.prepare(holder.ad.item!!)
        }

        return holder
    }

    fun buildFacebookItem(facebookAd: NativeAd, adHolder: AdManager.AdHolder): FeedItem {
        val synthPost = FeedItem()
        // The synthetic post and its wrapper get different id prefixes on the same Facebook ad id,
        // so the two items stay distinguishable.
        synthPost.id = "synthetic-facebook-ad-post" + facebookAd.getId()
        synthPost.type = "post"
        val adCoverImage = facebookAd.getAdCoverImage()
        synthPost.title = facebookAd.getAdTitle()
        synthPost.strippedExcerptText = facebookAd.getAdBody()
        synthPost.authorDisplayName = facebookAd.getAdSocialContext()
        synthPost.callToActionText = facebookAd.getAdCallToAction()
        // Sharing, liking and replying are switched off for the synthetic post.
        synthPost.canShareLink = false
        synthPost.canShare = false
        synthPost.canLike = false
        synthPost.canReply = false
        synthPost.hideCaretIcon = true
        val image = Image(adCoverImage.getUrl())
        image.original_width = adCoverImage.getWidth()
        image.original_height = adCoverImage.getHeight()
        synthPost.image = image
        synthPost.adHolder = adHolder

        // The wrapper follows the attachToItem pattern: a native ad item referring to the post,
        // plus the NativeAd object itself.
        val adItem = FeedItem()
        adItem.type = FeedItem.TYPE_NATIVE_AD
        adItem.refersTo = synthPost
        adItem.id = "ad-" + facebookAd.getId()
        adItem.facebookNativeAd = facebookAd
        adItem.adHolder = adHolder
        return adItem
    }

    /**
     * given a list of ads, create AdHolders for those ads, load them, and emit the first holder
     * after sorting.
     */
    @JvmStatic fun loadAds(ads: List<Ad>): Observable<AdManager.AdHolder> {
        // no-ad holders go to the end, the others keep the order they have in ads
        val sort = Func2<AdHolder, AdHolder, Int> { first, second ->
            first.ad.run {
                // Example: for ads A, B, C where A's load fails and NoAdMarker marks it a no-ad,
                // the order becomes B, C, A, so B is emitted. If every ad fails, the first in ads
                // order is emitted.
                when {
                    isNoAd() -> when {
                        second.ad.isNoAd() -> ads.indexOf(first.ad) - ads.indexOf(second.ad)
                        else -> 1
                    }
                    else -> when {
                        second.ad.isNoAd() -> -1
                        else -> ads.indexOf(first.ad) - ads.indexOf(second.ad)
                    }
                }
            }
        }
        // observeMainThread precedes flatMap because loadDfpAd asserts it runs on the UI thread.
        return Observable.from(ads) // all the ads
                .compose(OneByOne<Ad>()) // one at a time
                .observeMainThread()
                .flatMap(AdToHolderMapper)
                .observeComputation()
                .toSortedList(sort)
                .map(FirstHolderPicker)
    }

    /**
     * Receives DFP custom clicks and does nothing with them.
     */
    private object DfpNoOpListener : NativeCustomTemplateAd.OnCustomClickListener {
        override fun onCustomClick(nativeAd: NativeCustomTemplateAd?, assetName: String?) {
        }
    }

    private class DfpAdLoadCallback(
            private val holder: AdManager.AdHolder,
            private val subject: SerializedSubject<AdManager.AdHolder, AdManager.AdHolder>
    ) : NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
        /**
         * Any exception from filling or attaching, such as having no valid assets, becomes onError
         * on the subject.
         */
        override fun onCustomTemplateAdLoaded(nativeAd: NativeCustomTemplateAd) {
            try {
                fillDfpAssets(nativeAd, holder)
                attachToItem(holder)
                subject.onNext(holder)
                subject.onCompleted()
            } catch (t: Exception) {
                subject.onError(t)
            }
        }
    }

    /**
     * Given an ad, prepare it and emit an AdHolder for it. If anything fails on the way, the ad becomes a no-ad.
     */
    private object AdToHolderMapper : Func1<Ad, Observable<AdHolder>> {
        override fun call(ad: Ad): Observable<AdHolder> {
            val newHolder = AdHolder(ad)
            // native_facebook and full-page-dfp load asynchronously, other valid first-party ads
            // are attached and emitted at once, and everything else errors immediately.
            val adLoaded: Observable<AdHolder> =
                    if (ad.ad_type == "native_facebook") loadFacebookAd(newHolder)
                    else if (ad.ad_type == "full-page-dfp") loadDfpAd(newHolder)
                    else if (ad.isValid() && !ad.isThirdPartyNetworkAd()) {
                        attachToItem(newHolder)
                        Observable.just(NativeAdHelper.prepareStoryBoard(newHolder))
                    }
                    else Observable.error<AdHolder>(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
            // The brand safety step runs only after a successful load, so a failed load never
            // triggers the fetch.
            val brandSafetySpoofed = adLoaded.flatMap(BrandSafetyFetcher(ad, newHolder))
            // onErrorReturn covers both the load and the brand safety fetch, so each ad ends up as
            // a holder rather than an error.
            return brandSafetySpoofed.onErrorReturn(NoAdMarker(newHolder, ad))
        }

        /**
         * On error, mark the ad as a no-ad and emit its holder.
         */
        private class NoAdMarker(private val holder: AdHolder, private val ad: Ad) : Func1<Throwable, AdHolder> {
            override fun call(t: Throwable): AdHolder {
                // Changes the shared Ad itself, which is what moves it to the end of the sort in
                // loadAds.
                ad.ad_type = "no-ad"
                return holder
            }
        }

        /**
         * Fetch the ad's brand safety keys when it has a brand safety URL, and store them on the holder.
         */
        private class BrandSafetyFetcher(private val ad: Ad, val adHolder: AdHolder) : Func1<AdHolder, Observable<AdHolder>> {
            override fun call(holder: AdHolder): Observable<AdHolder> {
                val httpRef = ad.brandsafety
                // A null or blank URL skips the fetch and passes the holder through unchanged.
                return if (httpRef.isNullOrBlank()) Observable.just(holder) else {
                    // The fetched keys are stored on the holder, then replaced in the stream by
                    // the holder itself; a fetch error becomes a no-ad.
                    AdNetworkClient.getBrandSafety(httpRef).doOnNext(BrandSafetyCallback(this)).map(BrandSafetyMapper(this))
                }
            }
        }

        private class BrandSafetyCallback(private val fetcher: BrandSafetyFetcher) : Action1<BrandSafetyKeys> {
            override fun call(keys: BrandSafetyKeys) {
                fetcher.adHolder.brandSafetyKeys = keys
            }
        }

        private class BrandSafetyMapper(private val fetcher: BrandSafetyFetcher) : Func1<BrandSafetyKeys, AdHolder> {
            override fun call(brandSafetyKeys: BrandSafetyKeys): AdHolder {
                return fetcher.adHolder
            }
        }
    }

    private object FirstHolderPicker : Func1<List<AdHolder>, AdHolder> {
        override fun call(adHolders: List<AdHolder>): AdHolder {
            // The list is already sorted, so index 0 is the best available holder.
            return adHolders[0]
        }
    }
}
