/*
 * Routes what an article WebView does on navigation, resource loads and errors.
 * shouldOverrideUrlLoading decides for each URL whether the page navigates itself or the tap goes
 * elsewhere: the two bridge schemes go to overridable hooks, and other URLs go to a mail composer,
 * the app URL handler, the video player or another app. shouldInterceptRequest can answer resource
 * requests from the download or image caches, and it counts the bytes it serves in ItemPreloader's
 * stats. In offline mode it can also blank requests to ad hosts. Context must be a
 * FlipboardActivity2 wherever toasts, sign-out or video playback cast it.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.activities.FlipboardActivity2;
import flipboard.gui.FLWebView;
import flipboard.gui.Toaster;
import flipboard.io.AdBlocker;
import flipboard.model.FeedItem;
import flipboard.app.R;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemPreloader;
import flipboard.toolbox.DisplayUtil;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class ArticleWebViewClient extends WebViewClient {
	public static final Logger2 log = Logger2.getLogger("FLWebViewClient");

	/**
	 * Matches a YouTube watch URL with a v parameter, or a Vimeo URL ending in digits. It is used
	 * with find(), so the match may sit anywhere in the string.
	 */
	private static final Pattern YOUTUBE_VIMEO_PATTERN = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");

    // for checking if a request is a flipmag url, which actually means we want to cache it while online
    private static final Pattern FLIPMAG_SCRIPT_PATTERN = Pattern.compile("flipmag-.*.js");

    /**
     * When true, shouldInterceptRequest answers requests to hosts the AdBlocker blocks with a
     * blank response. It does not by itself turn on cache serving, which follows live connectivity
     * and config.
     */
    public boolean offlineMode = false;

	protected Context context;
    private boolean showErrorDialogs;
    private final FeedItem feedItem;

    /**
     * Both config flags are read once in the constructor, so a config change after construction
     * does not reach an existing client.
     */
    private final boolean allowPreloadedContent;
    private final boolean allowImageSharing;

    public ArticleWebViewClient(Context c, FeedItem feedItem) {
    	context = c;
        // Error toasts start enabled; onReceivedError and the mailto branch both check this flag.
        showErrorDialogs = true;
        this.feedItem = feedItem;

        allowPreloadedContent = ConfigAccessor.getConfig().AllowUsingPreloadedArticleContent;
        allowImageSharing = ConfigAccessor.getConfig().AllowSharingImageData;
	}
    
    public final void setOfflineMode(boolean value) {
    	offlineMode = value;
    }
    
    /**
     * Returning true keeps the WebView from loading the URL, and false lets it navigate. Branches
     * are tried in order, so a flipmag: or flipboard: URL never reaches the generic URL handler.
     * Only URLs rejected by every earlier branch are offered to outside apps.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result;
        if (url.startsWith("file://")) {
            result = true;

        } else {
            Uri uri = Uri.parse(url);

            // Schemes the view does not load are consumed in both cases. Those in the external set
            // open in another app, and any other scheme is dropped silently.
            if (!FLWebView.HANDLED_SCHEMES.contains(uri.getScheme())) {
                if (FLWebView.EXTERNAL_SCHEMES.contains(uri.getScheme())) {

                    DisplayUtil.openExternal(context, uri);
                }
                result = true;

            } else if (url.startsWith("flipmag:")) { // special flipmag commands
                // The bridge is marked ready before the hook runs. The hook's boolean result is
                // ignored and the URL is consumed either way.
                DisplayUtil.evaluateJs(view, "FLBridge.setReady(true);");

                try {
                    handleFlipmagUrl(url.substring("flipmag:".length()), uri, view);

                } catch (UnsupportedEncodingException e) {
                    Logger2.main.errorException(e);
                }
                result = true;
            } else if (url.startsWith("flipboard:")) { // calls to flipboard from the page
                DisplayUtil.evaluateJs(view, "FLBridge.setReady(true);");

                try {
                    handleFlipboardUrl(url.substring("flipboard:".length()), uri, view);

                } catch (UnsupportedEncodingException e) {
                    Logger2.main.errorException(e);
                }
                result = true;

            } else if (url.startsWith("mailto:")) { // for mailto
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setType("text/html");
                i.setData(Uri.parse(url));

                if (DisplayUtil.canHandleIntent(context, i)) {
                    context.startActivity(i);
                } else if (showErrorDialogs){
                    Toaster.showError((FlipboardActivity2)context,
                            context.getString(R.string.activity_to_resolve_email_intent_not_found));
                }
                result = true;
            } else if (FlipboardUrlHandler.handleUrl(context, uri, "detail", null)) {
                result = true;

            } else if (YOUTUBE_VIMEO_PATTERN.matcher(url).find()) {
                String sectionId = null;

                if (feedItem != null) {
                    sectionId = feedItem.getSectionID();
                }

                // The section ID stays null when there is no feed item.
                VideoPlayer.playVideo((FlipboardActivity2) context, sectionId, url, "detail");

                result = true;

            } else { // open other links in another app
                // Last resort is a view intent that excludes config-blacklisted apps. If none can
                // be built or starting it throws, false is returned and the WebView loads the URL
                // itself.
                Intent intent = DisplayUtil
                        .buildViewIntent(context,
                                url,
                                FlipboardManager.getInstance().appContext.getString(
                                        R.string.view_with_app),
                                ConfigAccessor.getConfig().WebViewAppIntentBlacklist);

                if (intent != null) {
                    try {
                        context.startActivity(intent);
                        result = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }

                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);

        // Each subresource load and each page start is reported to the network manager's web
        // request log.
        FlipboardManager.getInstance().getNetworkManager2().logWebRequest(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        FlipboardManager.getInstance().getNetworkManager2().logWebRequest(url);
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    	log.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);
		if (showErrorDialogs) {
			// Loading about:blank replaces the WebView's own error page. The toast then says
			// whether the device is offline or the request should be retried later.
			view.loadUrl("about:blank");
			
			if (!FlipboardManager.getInstance().getNetworkManager2().isConnected()) {
				Toaster.showError((FlipboardActivity2) context, context.getResources().getString(
						R.string.network_not_available));
    		} else {
				Toaster.showError((FlipboardActivity2) context, context.getResources().getString(
						R.string.please_try_again_later));
    		}

		}
    }

    /**
     * Hook for handling flipmag urls
     */
    public boolean handleFlipmagUrl(String fragment, Uri uri, WebView view) throws UnsupportedEncodingException {
        // The default hook claims nothing; a subclass can override it to act on the text after
        // flipmag:.
        return false;
    }

    /**
     * Hook for handling flipboard urls
     */
    public boolean handleFlipboardUrl(String fragment, Uri uri, WebView view) throws UnsupportedEncodingException {
        boolean result;

        // fragment is the URL after the flipboard: prefix. A sign-out request signs the user out
        // from the current activity.
        if ("request-app-sign-out".equals(fragment)) {
            FlipboardManager.getInstance().signOut((FlipboardActivity2) context);
            result = true;

        } else {
            // Any other fragment goes to the shared URL handler. The navigation source is taken
            // from the from query parameter when present and non-empty, otherwise
            // articleDetailView.
            result = FlipboardUrlHandler.handleUrl(context, uri, ((uri != null && !TextUtils.isEmpty(uri.getQueryParameter("from"))) ? uri.getQueryParameter("from") : "articleDetailView"), null);
        }

        return result;
    }

    /**
     * Returns the response the WebView uses instead of fetching, or falls back to super, whose
     * null means a normal network load. Offline-mode ad blocking is checked first. Cache lookup
     * follows only when the device is offline, when preloaded content is allowed, or for image
     * URLs with image sharing on. Any throwable while reading caches is reported and treated as a
     * miss.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        WebResourceResponse response;

        HttpUrl parsedUri = null;

        try {
            // HttpUrl.parse gives null for non-http(s) URLs, and a thrown failure is reported.
            // Either way parsedUri stays null, so the ad check and the cache lookup are both
            // skipped.
            parsedUri = HttpUrl.parse(url);
        } catch (Throwable t) {
            CrashReports.reportWithInfo(t, null);
        }

        if (offlineMode && parsedUri != null && AdBlocker.isBlockedHost(parsedUri.host())) {
            response = AdBlocker.blankResponse();
        } else {
            // Connectivity is read fresh on every request.
            boolean offline = !FlipboardManager.getInstance().getNetworkManager2().isConnected();
            boolean isImageRequest = allowImageSharing && parsedUri != null && isImageUrl(parsedUri);

            if (offline || allowPreloadedContent || isImageRequest) {
                byte[] data = null;
                String mime = null;
                String encoding = null;
                response = null;

                // save n serve stuff for offline mode if we can get it
                try {
                    if (parsedUri != null) {
                        List<String> parsedPaths = parsedUri.pathSegments();
                        if (parsedPaths != null && !parsedPaths.isEmpty()) {
                            // Only the last path segment is tested against the flipmag script
                            // pattern.
                            String lastToken = parsedPaths.get(parsedPaths.size() - 1);
                            // look for flipmag scripts
                            if (FLIPMAG_SCRIPT_PATTERN.matcher(lastToken).matches()) {
                                // Online, each matching script URL is remembered in preferences.
                                // Offline, the request is redirected to the last remembered URL,
                                // so a cached script can be served even when the page asks for
                                // another one. If nothing is stored, the original URL is kept.
                                if (FlipboardManager.getInstance().getNetworkManager2().isConnected()) {
                                    // cache the most recent url
                                    FlipboardManager.getInstance().getPreferences().edit().putString("latest_flipmag_url", parsedUri.toString()).apply();
                                } else {
                                    // when offline, override to use latest url instead
                                    FlipboardManager.getInstance();
                                    String cachedUrl = FlipboardManager.getInstance().getPreferences().getString("latest_flipmag_url", parsedUri.toString());
                                    parsedUri = HttpUrl.parse(cachedUrl);
                                }
                            }
                        }
                    }

                    //加载网页数据。
                    if (parsedUri != null) {

                        Pair pair;

                        // Images come from the image loader and everything else from the download
                        // cache. Both yield a pair of bytes and an okhttp MediaType.
                        if (isImageUrl(parsedUri)) {
                            pair = ImageLoader.newRequest(context).load(parsedUri.toString()).getBytesWithMime();

                        } else {
                            pair = DownloadCache.getBytesAndMediaType(parsedUri.toString());
                        }
                        // for convenience, grab whatever data we have
                        if (pair != null) {
                            data = (byte[]) pair.first;

                            // mime type is the type and subtype of the media type
                            MediaType type = (MediaType) pair.second;

                            if (type != null) {
                                // The mime string is built as type/subtype, e.g. text and html
                                // give text/html. Any charset parameter is kept out of it and goes
                                // into encoding instead.
                                mime = type.type();

                                String subtype = type.subtype();

                                if (mime != null && subtype != null) {
                                    mime = mime + "/" + subtype;
                                }
                            }

                            MediaType mediaType = (MediaType) pair.second;
                            Charset defaultCharset = null;
                            Charset resultCharset = null;

                            if (mediaType != null) {
                                // With a null default, encoding stays null when the media type
                                // names no charset.
                                resultCharset = mediaType.charset(defaultCharset);
                            }

                            if (resultCharset != null) {
                                encoding = resultCharset.name();
                            }
                        }

                        // A response is built only for non-empty data with a known mime. Otherwise
                        // response stays null and the request falls through to super.
                        if (data != null && mime != null && data.length > 0) {
                            // update stats
                            AtomicInteger count;
                            AtomicLong bytes;

                            // The stats bucket is picked in order: images first, then magazine
                            // items, then RSS items, else articles. Each served response adds one
                            // to the count and its length to the byte total.
                            if (mime.startsWith("image")) {
                                //图片缓存
                                count = ItemPreloader.shareImageCount;
                                bytes = ItemPreloader.shareImageBytes;
                            } else if (feedItem != null && feedItem.isFlipmagItem()) {
                                count = ItemPreloader.magazineUseCount;
                                bytes = ItemPreloader.magazineUseBytes;

                            } else if (feedItem != null && feedItem.isRssItem()) {
                                count = ItemPreloader.rssUseCount;
                                bytes = ItemPreloader.rssUseBytes;

                            } else {
                                count = ItemPreloader.articleUseCount;
                                bytes = ItemPreloader.articleUseBytes;
                            }

                            count.incrementAndGet();
                            bytes.addAndGet(data.length);

                            response = new WebResourceResponse(mime, encoding, new ByteArrayInputStream(data));
                        }
                    }
                } catch (Throwable t) {
                    CrashReports.reportWithInfo(t, null);
                    response = null;
                }
            } else {
                response = null;
            }

            if (response == null) {
                response = super.shouldInterceptRequest(view, url);
            }
        }

        return response;
    }

    private static boolean isImageUrl(HttpUrl parsedUrl) {
        // Tests the ending of the encoded path, case-sensitively and without requiring a dot. So
        // /a/pic.png matches, while /a/PIC.PNG does not, and a query string is never looked at.
        String path = parsedUrl.encodedPath();
        return path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("gif");
    }
}
