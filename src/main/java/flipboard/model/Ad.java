/*
 * Holds one ad as delivered in a payload, classifies it by its ad_type string, and picks which
 * image asset to draw on a screen of a given size. The validity and type checks read ad_type and,
 * for validity, the attached item. Asset selection uses the same cover-fit scale as getScaleFactor
 * and keeps two candidates: one that is safe to crop and one with the smallest scale as a
 * fallback. Page and time are runtime-only values, and the stored time drives isExpired.
 */
package flipboard.model;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import flipboard.base.BaseModel;
import flipboard.service.AdManager;
import flipboard.util.AutoplayVideoUtil;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class Ad extends BaseModel {
    public static final String TYPE_NO_AD = "no-ad";
    public static final String TYPE_NATIVE_AD = "native";
    public static final String TYPE_FULL_PAGE = "full-page";
    public static final String TYPE_FULL_PAGE_DFP = "full-page-dfp";
    public static final String TYPE_GOOGLE_NATIVE_AD = "native_google";
    public static final String TYPE_FACEBOOK_NATIVE_AD = "native_facebook";
    public static final String TYPE_VAST = "video";
    public static final String AD_TYPE_INDUSTRY_STANDARD = "standard";

    public FeedItem item;
    public String ad_type;
    public String placement_id;
    public String dfp_unit_id;
    public String dfp_template_id;
    public String brandsafety;
    public String no_ad_impression_value;
    public int min_items_before_shown;
    public int min_pages_before_shown = -1;
    public boolean deeplink_clicks = false;

    public String impression_value;

    public String click_value;

    public ButtonInfo button_info;

    public List<String> impression_tracking_urls;

    public List<String> click_tracking_urls;

    public List<Asset> assets;

    public VideoInfo video_info;

    public AdMetricValues metric_values;

    public List<CompanionAds> companion_ads;

    public int ad_id;


    /**
     * Marked transient so serialization skips these fields. A time of 0 means it was never set,
     * which keeps isExpired false.
     */
    private transient int page;
    private transient long time;
    // DFP ad objects
    public transient NativeCustomTemplateAd dfpAd;

    /**
     * Rejects an ad that has no type, a Google or Facebook native ad without a placement id, a
     * VAST item while autoplay is off, and an MRAID item that has no script or runs on KitKat or
     * older. A null item skips all item checks.
     */
    public boolean isValid() {
        return ad_type != null
                && (!requiresPlacementId() || placement_id != null)
                && !(item != null && (
                ((item.isVast() && !AutoplayVideoUtil.isAutoplayEnabled()))
                        || (item.isMraidAd() && (item.getScript() == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT))
        ));
    }

    private boolean requiresPlacementId() {
        return TYPE_FACEBOOK_NATIVE_AD.equals(ad_type) || TYPE_GOOGLE_NATIVE_AD.equals(ad_type);
    }

    /**
     * A no-ad, which includes a null ad_type, returns a non-empty no_ad_impression_value. Every
     * other case returns impression_value, even when it is null.
     */
    public String getImpressionValue() {
        return isNoAd() && !TextUtils.isEmpty(no_ad_impression_value) ? no_ad_impression_value : impression_value;
    }

    /**
     * Ad-level values win, then the item's values. Null comes back when neither exists.
     */
    public AdMetricValues getMetricValues() {
        if (metric_values != null) {
            return metric_values;
        }
        if (item != null) {
            return item.getAdMetricValues();
        }
        return null;
    }

    /**
     * Plain native, Facebook, Google, VAST video and industry-standard ads count as native; the
     * full-page types and no-ad do not.
     */
    public boolean isNative() {
        return ad_type != null && (
                ad_type.equals(TYPE_NATIVE_AD)
                || ad_type.equals(TYPE_FACEBOOK_NATIVE_AD)
                || ad_type.equals(TYPE_GOOGLE_NATIVE_AD)
                || (ad_type.equals(TYPE_VAST))
                || (ad_type.equals(AD_TYPE_INDUSTRY_STANDARD))
            );
    }

    /**
     * isDfpAd calls equals on ad_type directly, so it is only reached after the null check here.
     */
    public boolean isThirdPartyNetworkAd() {
        return ad_type != null && (
                ad_type.equals(TYPE_GOOGLE_NATIVE_AD) || ad_type.equals(TYPE_FACEBOOK_NATIVE_AD) || isDfpAd());
    }

    private boolean isDfpAd() {
        return ad_type.equals(TYPE_FULL_PAGE_DFP);
    }

    /**
     * A missing ad_type counts as no ad.
     */
    public boolean isNoAd() {
        return ad_type == null || ad_type.equals(TYPE_NO_AD);
    }

    public boolean isFullPage() {
        return ad_type != null && (
                ad_type.equals(TYPE_FULL_PAGE) || ad_type.equals(TYPE_FULL_PAGE_DFP)
        );
    }

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    public static class Button extends BaseModel {
        public String text;

        public String icon_url;

        public String click_url;

        public String color = "#000000";

        public String click_value;

        public boolean video_supported;

        /**
         * Color.parseColor throws IllegalArgumentException on a string it cannot parse. The field
         * defaults to black when the payload omits it.
         */
        public int getColor() {
            return Color.parseColor(color);
        }
    }

    public static class Asset extends BaseModel {
        public int width;

        public int height;

        public String url;

        public String dfp_asset_id;

        public List<HotSpot> hot_spots;

        public int safe_zone;

        public boolean allowLetterbox;

        public transient Drawable drawable;

        /**
         * Cover-fit scale: the axis that would leave a gap is filled, and the other axis
         * overflows. For an asset of 2000x1000 on a 1000x1000 screen, the asset ratio 2 exceeds
         * the screen ratio 1, so the scale is 1000/1000 = 1 and the width overflows by 1000. A
         * zero width or height makes the float division infinite instead of throwing.
         */
        public float getScaleFactor(int screenWidth, int screenHeight) {
            float toFillX = 1f * screenWidth / width;
            float toFillY = 1f * screenHeight / height;

            float scale;
            if (1f * width/height > 1f*screenWidth/screenHeight) {
                scale = toFillY;
            } else {
                scale = toFillX;
            }
            return scale;
        }

        /**
         * Maps a hotspot from asset pixels to screen pixels, assuming the asset is drawn centred
         * at scaleFactor. For an asset 1000 wide on a screen 500 wide at scale 0.5, x 600 gives dx
         * = (600 - 500) * 0.5 + 250 = 300.
         */
        public RectF getHotspotScreenRectF(HotSpot hotSpot, float scaleFactor, int screenWidth, int screenHeight) {
            float offsetX = screenWidth / 2f;
            float offsetY = screenHeight / 2f;
            float dx = (hotSpot.x - width / 2f) * scaleFactor + offsetX;
            float dy = (hotSpot.y - height / 2f) * scaleFactor + offsetY;
            return new RectF(dx, dy, dx + hotSpot.width * scaleFactor, dy + hotSpot.height * scaleFactor);
        }

        /**
         * The overflow on each axis must fit within safe_zone on both sides, scaled. For an asset
         * of 1200x1000 at scale 1 on a 1000x1000 screen with safe_zone 100, the allowance is 200
         * and excessX is 200, so the result is true.
         */
        boolean isSafeToCrop(int screenWidth, int screenHeight, float scale) {
            float safeZone = 2 * safe_zone * scale;
            float excessX = (width * scale) - screenWidth;
            float excessY = (height * scale) - screenHeight;
            return excessX <= safeZone && excessY <= safeZone;
        }

        /**
         * A loaded drawable counts even without a url.
         */
        public boolean hasImage() {
            return !TextUtils.isEmpty(url) || drawable != null;
        }

    }

    public static class ButtonInfo extends BaseModel {
        public boolean disable_gradient;

        public List<Button> buttons;
    }

    public static class HotSpot extends BaseModel {
        public String id;

        public int x;

        public int y;

        public int width;

        public int height;

        public String click_url;

        public String click_value;

        public List<String> click_tracking_urls;

        public boolean video_supported;
    }

    public static class VideoInfo extends BaseModel {
        public String url;

        public boolean vertical;

        public AdMetricValues metric_values;
    }

    /**
     * Only assets with an image are considered, each at its cover-fit scale. A null list, or a
     * width or height that is zero or less, leaves both candidates null.
     */
    public Asset getBestAssetToDisplay(int screenWidth, int screenHeight, boolean unsafeSafeIfNeeded) {
        Asset safe = null;
        Asset unsafe = null;
        float safeScale = Float.MAX_VALUE;
        float unsafeScale = Float.MAX_VALUE;
        if (assets != null && screenWidth > 0 && screenHeight > 0) {
            // Use safely cropped assets if possible, but otherwise display a scaled-down version of the smallest :/
            for (Asset asset : assets) {
                if (asset.hasImage()) {
                    float screenRatio = 1f * screenWidth/screenHeight;
                    float assetRatio = 1f * asset.width/asset.height;
                    float scale;
                    if (assetRatio > screenRatio) {
                        scale = 1f * screenHeight/asset.height;
                    } else {
                        scale = 1f * screenWidth/asset.width;
                    }
                    // && binds tighter than ||. A letterboxable asset replaces the safe pick only
                    // when its scale is smaller, but a crop-safe asset replaces it whatever its
                    // scale, so a later crop-safe asset in the list wins.
                    if (scale < safeScale && asset.allowLetterbox || asset.isSafeToCrop(screenWidth, screenHeight, scale)) {
                        safe = asset;
                        safeScale = scale;
                    }
                    // The fallback is the asset needing the smallest scale, so the most of it fits
                    // on screen.
                    if (scale < unsafeScale) {
                        unsafe = asset;
                        unsafeScale = scale;
                    }
                }
            }
        }

        // The unsafe fallback is returned only when the caller allows it; otherwise null is
        // returned and the failure is logged.
        if (safe == null) {
            if (unsafe != null && unsafeSafeIfNeeded) {
                AdManager.log.info("using un-safely-cropped asset, because we couldn't find a safe one to display: %s %s %s", screenWidth, screenHeight, this);
                return unsafe;
            }
            AdManager.log.info("couldn't find asset to display: %s %s %s", screenWidth, screenHeight, this);
            return null;
        }
        return safe;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return this.page;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return this.time;
    }

    /**
     * The threshold is 1000 * 60 * 10 = 600,000 ms. With time 1,000 and now 601,000 the difference
     * equals the threshold, so the ad is expired.
     */
    public boolean isExpired(long now) {
        long half_hour = 1000 * 60 * 10;
        return time > 0 && (now - time) >= half_hour;
    }
}
