/*
 * Static helpers shared across the app. They pick drawable resources for the like, share and
 * comment buttons from a ConfigService's icon styles. They walk view trees to find, style, animate
 * or flag views. For sharing, they resolve a content URI to a file path, shrink large images into
 * a single JPEG in the cache directory and copy selected EXIF tags across. Other helpers broadcast
 * account tokens to a fixed set of companion packages, flip content into a magazine through the
 * Flap client and report the outcome on the calling activity. The only static state is two fixed
 * package-name arrays; many methods read the FlipboardManager singleton and, for several, its
 * current user, so those must be set up first.
 */
package flipboard.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import flipboard.activities.FlipboardActivity2;
import flipboard.flip.FlipView;
import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.Toaster;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.cache.Cache;
import flipboard.toolbox.cache.MeteredPage;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.events.ReferralSource;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public final class ShareUtil {
    /**
     * Packages that receive the SYNC_USER_CHANGE broadcast in broadcastUserSync, one targeted send
     * per entry; the last three entries are the same names as flipboardPackages.
     */
    private static final String[] syncPackages = new String[]{"sstream.app", "com.sec.android.magazinewidget", "com.samsung.android.internal.headlines", "com.samsung.android.app.headlines", "com.samsung.android.internal.providers.news", "flipboard.boxer.debug", "flipboard.boxer.internal", "flipboard.boxer.app"};
    /**
     * Package names whose presence isFlipboardBoxerInstalled looks for.
     */
    private static final String[] flipboardPackages = new String[]{"flipboard.boxer.app", "flipboard.boxer.internal", "flipboard.boxer.debug"};

    /** The user agent without the characters a request header may not carry (outside printable ASCII). */
    public static String sanitizeUserAgent(String userAgent) {
        // Every character outside space through tilde is dropped rather than replaced, so "Café
        // 1.0" becomes "Caf 1.0"; a null argument throws NullPointerException.
        return userAgent.replaceAll("[^\\x20-\\x7e]", "");
    }

    /**
     * Keeps, in input order, the items whose remote id matches no section of the current user or
     * matches a section that is not followed; items for followed sections are dropped.
     */
    public static List<FeedItem> filterVisibleItems(List<FeedItem> items) {
        List<FeedItem> filtered = new ArrayList();
        for (FeedItem item : items) {
            // Needs FlipboardManager to have a current user; a null user here throws.
            Section s = FlipboardManager.getInstance().getUser().findSection(item.getRemoteid());
            if (s == null || !s.isFollowed()) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    public static int getLikeIcon(ConfigService svc, boolean liked) {
        // A missing style falls back to thumbsUp; any style outside the four cases returns 0,
        // which is no drawable resource.
        String styleToUse = svc.likeIconStyle != null ? svc.likeIconStyle : "thumbsUp";
        switch (styleToUse) {
            case "heart":
                return liked ? R.drawable.ic_like_tall_filled : R.drawable.ic_like_tall;
            case "thumbsUp":
                return liked ? R.drawable.actionbar_liked : R.drawable.actionbar_like_like;
            case "star":
                return liked ? R.drawable.actionbar_starred : R.drawable.actionbar_like_star;
            case "plusOne":
                return liked ? R.drawable.actionbar_plussed : R.drawable.actionbar_like_plus;
            default:
                return 0;
        }
    }

    public static int getShareIcon(ConfigService svc) {
        // Only reblog and retweet, or a null style that counts as retweet, map to an icon; any
        // other value yields 0.
        String str = svc.shareIconStyle != null ? svc.shareIconStyle : "retweet";
        if (str.equals("reblog")) {
            return R.drawable.actionbar_reblog;
        }
        return str.equals("retweet") ? R.drawable.actionbar_retweet : 0;
    }

    public static int getCommentIcon(ConfigService svc) {
        // Services whose id is exactly "twitter" get the reply icon; every other id, including
        // null, gets the generic comment icon.
        return "twitter".equals(svc.id) ? R.drawable.actionbar_reply : R.drawable.actionbar_comment;
    }

    public static int getLikeFilledIcon(ConfigService svc) {
        // Unlike getLikeIcon, an unknown style here falls through to the star icon instead of 0.
        String styleToUse = svc.likeIconStyle != null ? svc.likeIconStyle : "thumbsUp";
        switch (styleToUse) {
            case "thumbsUp":
                return R.drawable.social_like;
            case "heart":
                return R.drawable.ic_like_filled;
            case "plusOne":
                return R.drawable.social_plus;
            default:
                return R.drawable.social_star;
        }
    }

    public static void applyChameleonStyle(FLChameleonImageView imageView, boolean filledImage, boolean checked) {
        // Filled icons draw white by default and outline icons black; brand red is stored as the
        // checked colour.
        int defColor = filledImage ? R.color.white : R.color.black;
        int recolorToColor = R.color.brand_red;
        Context context = imageView.getContext();
        int colorResId = ContextCompat.getColor(context, defColor);
        int c = ContextCompat.getColor(context, recolorToColor);
        imageView.defaultColor = colorResId;
        imageView.defaultColorSet = true;
        imageView.checkedColor = c;
        imageView.checkedColorSet = false;
        imageView.alternateColorSet = false;
        // Colours are pushed into the view before the checked state is applied.
        imageView.updateColors();
        imageView.setChecked(checked);
    }

    public static int getSocialCommentIcon(ConfigService svc) {
        return "twitter".equals(svc.id) ? R.drawable.social_reply : R.drawable.social_comment;
    }

    public static int getSocialRetweetIcon(ConfigService svc) {
        String styleToUse = "retweet";
        if (svc.shareIconStyle != null) {
            styleToUse = svc.shareIconStyle;
        }
        return "reblog".equals(styleToUse) ? R.drawable.social_reblog : R.drawable.social_retweet;
    }

    public static int getSocialFlipIcon() {
        return R.drawable.social_flip;
    }

    public static void openDetailUrl(Context context, String url, String key) {
        // The key is passed through to the detail intent and the URL to open travels as the
        // detail_open_url extra.
        Intent intent = FlipboardIntents.createDetailIntent(context, null, key, true, false, null);
        intent.putExtra("detail_open_url", url);
        context.startActivity(intent);
    }

    public static void openDetailUrlForResult(Activity activity, String url) {
        Intent intent = FlipboardIntents.createDetailIntent(activity, null, null, true, false, null);
        intent.putExtra("detail_open_url", url);
        intent.putExtra("use_wide_viewport", false);
        // The caller receives the outcome in onActivityResult under request code 101;
        // use_wide_viewport is forced off for this path.
        activity.startActivityForResult(intent, 101);
    }

    public static void setViewBackgroundColor(FLAgeTextView view, int backgroundColor) {
        DisplayUtil.setBackgroundColor((View) view, backgroundColor);
    }

    public static boolean shouldShowClearWarning() {
        String defaultClearText = FlipboardManager.getInstance().appContext.getString(R.string.compose_clear_msg);
        // Returns true for an English locale, or when the localized message differs from the
        // English text; it is false only for a non-English locale whose string equals the English
        // text.
        if (Locale.getDefault().getLanguage().equals("en") || !defaultClearText.equals("All text and attachments will be removed.")) {
            return true;
        }
        return false;
    }

    public static boolean isRtlLayoutEnabled() {
        // RTL layout applies only to Arabic-language devices that isTablet2 does not report as
        // tablets.
        return isArabicLanguage() && !FlipboardManager.getInstance().isTablet2();
    }

    public static boolean isRtlLayoutActive() {
        return isArabicLanguage() && !FlipboardManager.getInstance().isTablet2();
    }

    private static boolean isArabicLanguage() {
        return Locale.getDefault().getLanguage().startsWith("ar");
    }


    /**
     * Returns 1 for locale strings starting with ar or fa, and 0 for everything else including
     * null; "fa_IR" gives 1, "en_US" gives 0.
     */
    public static int getLocaleDirection(String locale) {
        if (locale != null) {
            if (locale.startsWith("ar") || locale.startsWith("fa")) {
                return 1;
            }
        }
        return 0;
    }


    /**
     * Sends the user's tokens to companion packages when both tokens exist or on logout;
     * otherwise, if a real user id is known, it asks the server for an API token and only logs the
     * outcome.
     */
    public static void broadcastUserSync(UserSessionManager user, String serviceName, String userId, boolean isLogoutAction) {
        String uid = null;
        if (user != null) {
            uid = user.userId;
        }
        String accessToken = FlipboardManager.getInstance().accessToken;
        String refreshToken = FlipboardManager.getInstance().refreshToken;
        // True exactly when both the access token and the refresh token are non-null, whatever the
        // variable's name suggests.
        boolean flipboardAccountIsCompromised = (accessToken == null || refreshToken == null) ? false : true;
        if (flipboardAccountIsCompromised || isLogoutAction) {
            Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_CHANGE");
            intent.putExtra("uid", uid);
            intent.putExtra("tuuid", serviceName);
            intent.putExtra("service_name", userId);
            // Action id 0 marks a logout and 1 any other change.
            intent.putExtra("sstream.api.action.id", isLogoutAction ? 0 : 1);
            intent.addFlags(32);
            intent.putExtra("sstream.api.access.token", accessToken);
            intent.putExtra("sstream.api.refresh.token", refreshToken);
            for (String s : syncPackages) {
                // The same intent object is reused and retargeted at each package in turn before
                // sending.
                intent.setPackage(s);
                // Only receivers holding the SYNC_USER permission get the broadcast.
                FlipboardManager.getInstance().appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                Object[] objArr = new Object[6];
                objArr[0] = s;
                objArr[1] = uid;
                objArr[2] = userId;
                objArr[3] = Boolean.valueOf(isLogoutAction);
                // Tokens are passed through maskValue before logging, so the log line never
                // receives them unmasked.
                objArr[4] = Logger2.Companion.maskValue(6, accessToken);
                objArr[5] = Logger2.Companion.maskValue(6, refreshToken);
                Logger2.Companion.logFormatted(Logger2.LogLevel.DEBUG, "Broadcast sync intent to api lib package %s [userid: %s]  [service: %s]  [logout: %s] [accessToken: %s]  [refreshToken: %s]", objArr);
            }
            return;
        } else if (uid != null && !uid.equals("0")) {
            Logger2.Companion.logFormatted(Logger2.LogLevel.DEBUG, "Send request to fetch api accesstoken from flap (uid is %s)", uid);
            FlipboardManager.getInstance().fetchApiToken(user, new FlapApi.Callback() {
                @Override
                public final void onSuccess(Object object) {
                    Logger2.Companion.logFormatted(Logger2.LogLevel.DEBUG, "Successfully fetched api accesstoken from flap", new Object[0]);
                }

                @Override
                public final void onError(String error) {
                    Logger2.Companion.logFormatted(Logger2.LogLevel.ERROR, "Failed to fetch api accesstoken from flap: %s", error);
                }
            });
        }
    }

    /**
     * Scans every installed package against flipboardPackages; any exception from the package
     * manager is swallowed and reported as not installed.
     */
    public static boolean isFlipboardBoxerInstalled() {
        try {
            for (PackageInfo p : FlipboardManager.getInstance().appContext.getPackageManager().getInstalledPackages(0)) {
                for (String bp : flipboardPackages) {
                    if (p.packageName.equals(bp)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static void submitMagazineUsageEvent(Magazine magazine, String navFrom) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine);
        String magazineId = magazine.getAuthStrippedRemoteId();
        // magazine_type is set only for default magazines, as "default_" followed by the title,
        // such as "default_Travel".
        if (magazine.magazineIsDefault) {
            event.set(UsageEvent.CommonEventData.magazine_type, DisplayUtil.concat("default_", magazine.title));
        }
        // Visibility decides public_mag versus private_mag, and the event is submitted in the same
        // chain.
        event.set(UsageEvent.CommonEventData.magazine_id, magazineId).set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory).set(UsageEvent.CommonEventData.magazine_name, magazine.title).set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag).set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
    }

    /**
     * Returns the original path unchanged unless the image's pixel count exceeds maxSize, in which
     * case it returns the path of a shrunken copy; a maxSize of 0 throws ArithmeticException.
     */
    public static String scaleImageForShare(Context context, String path, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with inJustDecodeBounds reads only the width and height, so the full bitmap is
        // loaded only when scaling is needed.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The pixel ratio uses integer division: 4000x3000 against a maxSize of 3000000 gives 4,
        // while 3500000 pixels gives 1 and skips scaling.
        double scaleFactor = (double) ((options.outWidth * options.outHeight) / maxSize);
        if (scaleFactor > 1.0d) {
            Bitmap sourceBitmap = BitmapFactory.decodeFile(path);
            // EXIF is read from the source file before the copy is written, so its tags can be
            // carried over.
            ExifInterface originalExif = new ExifInterface(path);
            // Each side is divided by the square root of the ratio, so the area drops by the full
            // ratio: a ratio of 4 turns 4000x3000 into 2000x1500, exactly 3000000 pixels.
            scaleFactor = Math.sqrt(scaleFactor);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (((double) options.outWidth) / scaleFactor), (int) (((double) options.outHeight) / scaleFactor), true);
            // The full-size bitmap is freed as soon as the scaled copy exists, to limit peak
            // memory.
            sourceBitmap.recycle();
            path = saveShareImage(context, scaledBitmap, originalExif);
        }
        return path;
    }


    /**
     * Tries, in order, the _data column of a content query, the URI's own path, and finally
     * decoding the content into a cached JPEG; any unexpected exception is printed and the path
     * found so far, possibly null, is returned.
     */
    public static String getImagePathFromUri(Uri uri, Activity act) {
        String final_path = null;
        if (uri != null) {
            try {
                Uri actualUri = uri;
                if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                    // URIs from this gallery provider are rewritten to its google.android host
                    // before querying.
                    actualUri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                }
                Cursor cursor = act.managedQuery(actualUri, new String[]{"_data"}, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow("_data");
                    cursor.moveToFirst();
                    // A query that matches no rows returns null at once, without trying the
                    // fallbacks below.
                    if (cursor.getCount() == 0) {
                        return null;
                    }
                    final_path = cursor.getString(column_index);
                } else {
                    final_path = actualUri.getPath();
                }
                if (final_path == null) {
                    // no file path available, so decode the content and store a copy
                    try {
                        InputStream input = act.getContentResolver().openInputStream(actualUri);
                        Bitmap bm = BitmapFactory.decodeStream(input);
                        if (bm != null) {
                            // The decoded image is saved without EXIF, since no file path exists
                            // to read it from.
                            return saveShareImage(act, bm, null);
                        }
                        return null;
                    } catch (IOException e) {
                        Logger2.main.warn("Error sharing image to somewhere else, %s", e);
                        return final_path;
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return final_path;
    }

    @SuppressLint({"InlinedApi"})
    private static String saveShareImage(Context context, Bitmap bitmap, ExifInterface originalExif) throws IOException {
        File cacheDir = context.getCacheDir();
        StringBuilder sb = new StringBuilder(cacheDir.getAbsolutePath());
        // A separator is added only if the cache path lacks a trailing slash, to avoid a doubled
        // slash.
        if (sb.charAt(sb.length() - 1) != '/') {
            sb.append("/");
        }
        File scaledImage = new File(sb.append("share_image.jpg").toString());
        // Deleting first ensures the file starts empty, rather than carrying bytes left over from
        // an earlier share.
        scaledImage.delete();
        scaledImage.createNewFile();
        saveBitmapAsJpeg(bitmap, scaledImage);
        bitmap.recycle();
        if (originalExif != null) {
            // Opening a second ExifInterface on the newly written JPEG lets the listed tags be
            // copied into it.
            ExifInterface newExifInterface = new ExifInterface(scaledImage.getAbsolutePath());
            List<String> list = new ArrayList();
            list.add("FNumber");
            list.add("ExposureTime");
            list.add("ISOSpeedRatings");
            list.add("GPSAltitude");
            list.add("GPSAltitudeRef");
            list.add("DateTime");
            list.add("Flash");
            list.add("FocalLength");
            list.add("GPSDateStamp");
            list.add("GPSLatitude");
            list.add("GPSLatitudeRef");
            list.add("GPSLongitude");
            list.add("GPSLongitudeRef");
            list.add("GPSProcessingMethod");
            list.add("GPSTimeStamp");
            list.add("ImageLength");
            list.add("ImageWidth");
            list.add("Make");
            list.add("Model");
            list.add("Orientation");
            list.add("WhiteBalance");
            copyExifAttributes(originalExif, newExifInterface, list);
        }
        return scaledImage.getAbsolutePath();
    }

    /**
     * Copies only the named tags that exist in the source, skipping nulls, then writes them back
     * to the target in one save.
     */
    private static void copyExifAttributes(ExifInterface from, ExifInterface to, List<String> list) throws IOException {
        for (String name : list) {
            String attributeValue = from.getAttribute(name);
            if (attributeValue != null) {
                to.setAttribute(name, attributeValue);
            }
        }
        // write the copied attributes back into the target JPEG file
        to.saveAttributes();
    }

    /**
     * Depth-first, pre-order walk over every descendant, not the parent itself; a matching
     * ViewGroup is reported and then also searched, so nested matches are all reported.
     */
    public static <T extends View> void forEachChildOfType(ViewGroup parent, Class<T> viewClass, Callback<T> callback) {
        int cCount = parent.getChildCount();
        for (int j = 0; j < cCount; j++) {
            View c = parent.getChildAt(j);
            if (viewClass.isInstance(c)) {
                callback.onResult((T) c);
            }
            if (c instanceof ViewGroup) {
                forEachChildOfType((ViewGroup) c, viewClass, callback);
            }
        }
    }

    /**
     * Reports the nearest ancestor of the given type at most once, and only when the starting view
     * is itself a ViewGroup.
     */
    public static <T extends View> void findAncestorOfType(View view, Class<T> viewClass, Callback<T> callback) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            while (vg.getParent() instanceof View) {
                View parent = (View) vg.getParent();
                if (viewClass.isInstance(parent)) {
                    callback.onResult((T) parent);
                    return;
                } else if (parent instanceof ViewGroup) {
                    vg = (ViewGroup) parent;
                } else {
                    return;
                }
            }
        }
    }


    public static void animateViewToRect(View view, Rect finalRect, int msec, Rect currentRect) {
        animateViewToRectWithCallback(view, finalRect, msec, currentRect, null);
    }


    public static void animateViewToRectWithCallback(View view, Rect finalRect, int msec, Rect currentRect, Runnable runnable) {
        // Only left and top are compared, so a view already at the target origin is snapped to the
        // final size without animating.
        if (view.getLeft() == finalRect.left && view.getTop() == finalRect.top) {
            view.layout(finalRect.left, finalRect.top, finalRect.right, finalRect.bottom);
            if (runnable != null) {
                // The callback is posted rather than run inline, so it runs later even in this
                // immediate case.
                FlipboardManager.getInstance().post(runnable);
                return;
            }
            return;
        }
        // The animator is built with the view, duration, both rects and the callback; no reference
        // to it is kept here.
        new ViewAnimations.RectAnimator(view, msec, finalRect, currentRect, runnable);
    }

    public static void resetCachedState() {
        // Clears both the image loader's disk cache and the download cache.
        ImageLoader.evictDiskCache();
        DownloadCache.clearCache();
    }

    public static void assertOnUiThread(String name) {
        // Off the UI thread this only files a crash report and then returns; it never throws.
        if (!DisplayUtil.isOnUiThread()) {
            CrashReports.reportWithInfo(new RuntimeException("checkUIThread failed"), null);
        }
    }

    /**
     * Looks for a magazine target in this order: the item, the section's meta, the user's magazine
     * matching the section's toc remote id, then the first item that referred this one; the
     * section must be non-null.
     */
    public static String getMagazineTargetFor(Section s, FeedItem item) {
        String magazineTarget = null;
        if (item != null) {
            magazineTarget = item.getMagazineTarget();
        }
        if (magazineTarget == null) {
            magazineTarget = s.getMeta2().getMagazineTarget();
        }
        if (magazineTarget == null) {
            Magazine m = FlipboardManager.getInstance().getUser().getMagazine(s.tocSection.getRemoteid());
            if (m != null) {
                magazineTarget = m.magazineTarget;
            }
        }
        if (magazineTarget == null && item != null && item.hasReferredByItems()) {
            // Only the first referring item is consulted, and its value is returned even if it is
            // null.
            return ((FeedItem) item.getReferredByItems().get(0)).getMagazineTarget();
        }
        return magazineTarget;
    }

    public static void saveBitmapAsJpeg(Bitmap bm, File file) {
        try {
            OutputStream fOut = new FileOutputStream(file);
            try {
                // JPEG quality is fixed at 80; the stream is closed in the finally block, and any
                // IOException is logged rather than thrown.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            } finally {
                fOut.close();
            }
        } catch (IOException e) {
            Logger2.main.errorException(e);
        }
    }


    /**
     * Posts the message to the magazine's target through the Flap compose call and, on success,
     * shows a toast, increments the local flip count and finishes the activity with an OK result.
     */
    public static void flipIntoMagazine(final FlipboardActivity2 activity, final Magazine magazine, String navFrom, String extraMessage) {
        List<String> magazineTargets = new ArrayList();
        magazineTargets.add(magazine.magazineTarget);
        Observable<String> flipResult = FlipboardManager.getInstance().getFlapClient2().getClient().compose(extraMessage, magazine.service, navFrom, magazine.remoteid, magazineTargets, null).subscribeOn(Schedulers.io()).map(new Func1<FlapObjectResult<String>, String>() {
            @Override
            public final String call(FlapObjectResult<String> result) {
                if (result.success) {
                    return (String) result.result;
                }
                // A result with success false is turned into an error, so it reaches onError
                // instead of onNext.
                throw new RuntimeException("Flap returned false");
            }
        }).compose(ReferralSource.bindToLifecycle(activity)).observeOn(AndroidSchedulers.mainThread());
        FlipboardActivity2.ProgressBuilder progress = activity.newProgressBuilder().setTitle(R.string.sending);
        // The Sending progress can be cancelled by the user.
        progress.cancelable = true;
        flipResult.compose(progress.toTransformer()).subscribe(new BaseSubscriber<String>() {
            @Override
            public final void onCompleted() {
                // -1 is Activity.RESULT_OK, so the caller sees a successful flip.
                activity.setResult(-1);
                activity.finish();
            }

            @Override
            public final void onError(Throwable e) {
                // The error text depends on connectivity: the offline message when no network is
                // available, the generic one otherwise.
                String errorMessage = !FlipboardManager.getInstance().getNetworkManager2().isConnected() ? activity.getString(R.string.flip_error_offline) : activity.getString(R.string.flip_error_generic);
                activity.getMessageBar().show(errorMessage);
            }

            @Override
            public final void onNext(String flippedMessage) {
                Toaster.show(activity, String.format(activity.getApplicationContext().getString(R.string.flipped_into_format), new Object[]{magazine.title}));
                FlipboardManager.getInstance().getUser().adjustLocalFlipCount(true);
            }
        });
    }

    public static String buildUserAgent(String webViewString) {
        // Appends the app version to the WebView string and adds ", Android" only if the result
        // lacks "Android"; a WebView string "X (Linux)" with version v becomes "X (Linux)
        // Flipboard/v, Android".
        String userAgentString = StringFormatter.format("%s Flipboard/%s", webViewString, FlipboardManager.getInstance().getVersionName());
        if (!userAgentString.contains("Android")) {
            return userAgentString + ", Android";
        }
        return userAgentString;
    }

    public static void showColoredSnackbar(View view, Context context, int resId, Snackbar.Callback onHiddenCallback) {
        // Short duration, brand red background and the app's bold typeface on the message text.
        Snackbar snackBar = Snackbar.make(view, resId, Snackbar.LENGTH_SHORT);
        snackBar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.brand_red));
        ((TextView) snackBar.getView().findViewById(android.support.design.R.id.snackbar_text)).setTypeface(FlipboardManager.getInstance().getBoldTypeface());
        if (onHiddenCallback != null) {
            snackBar.addCallback(onHiddenCallback);
        }
        snackBar.show();
    }

    /** Tells the section items in the view whether its page is the one on screen. */
    public static void setVisibleToUser(View view, boolean visible) {
        // Recursion stops at a SectionItem, so views nested inside one are not visited.
        if (view instanceof flipboard.gui.section.item.SectionItem) {
            ((flipboard.gui.section.item.SectionItem) view).setVisibleToUser(visible);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setVisibleToUser(((ViewGroup) view).getChildAt(i), visible);
            }
        }
    }

    /** Sets the view's visibility (View.VISIBLE, INVISIBLE or GONE). */
    public static void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Pushes the metered flag down the visible path of the tree, setting it on every MeteredPage
     * passed and on the first Cache reached.
     */
    public static void propagateToChildren(View view, boolean metered) {
        View curView = view;
        // A view that is a Cache ends the loop before the MeteredPage check, so it is handled only
        // by the call after the loop.
        while (!(curView instanceof Cache)) {
            if (curView instanceof MeteredPage) {
                ((MeteredPage) curView).setMetered(metered);
            }
            if (curView instanceof ViewPager) {
                // Assumes child index equals page index; a null child ends the walk through the
                // final else branch.
                curView = ((ViewPager) curView).getChildAt(((ViewPager) curView).getCurrentItem());
            } else if (curView instanceof FlipView) {
                curView = ((FlipView) curView).getCurrentView();
            } else if (curView instanceof ViewGroup) {
                ViewGroup cur = (ViewGroup) curView;
                int n = cur.getChildCount();
                for (int i = 0; i < n; i++) {
                    propagateToChildren(cur.getChildAt(i), metered);
                }
                // Plain ViewGroups fan out to every child recursively, and this call then stops
                // without touching a Cache.
                return;
            } else {
                return;
            }
        }
        ((Cache) curView).setMetered(metered);
    }
}
