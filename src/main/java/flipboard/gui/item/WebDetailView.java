/*
 * Hosts a WebView that shows an item's web page in a detail screen, using a phone or tablet layout
 * chosen once per process. Each constructor inflates the layout and sets up the toolbar.
 * setupWebView then configures zoom and wide-viewport settings, adds a chrome client that animates
 * the progress bar, and adds a page client that shows the loading indicator when a page starts and
 * hides it when the page finishes or fails. goBack lets the host route back presses into the web
 * history, and detaching stops any load in progress.
 */
package flipboard.gui.item;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.gui.ChromeClientBase;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.ArticleWebViewClient;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;

public final class WebDetailView extends FrameLayout implements DetailItemHost {
    private final static Logger2 log = Logger2.getLogger("webdetailview");

    /**
     * Evaluated once when the class loads, so the layout choice is fixed; the loading-indicator
     * methods query the manager again on each call.
     */
    private static final boolean isTablet = FlipboardManager.getInstance().isTablet2();
    /**
     * Stays true unless the first constructor passes false; setupWebView copies it into the page
     * client's offlineMode.
     */
    private boolean embedded = true;
    private FLToolbar toolbar;
    private final FeedItem item;

    /**
     * Stays null when the item constructor skips setupWebView, which is why goBack and
     * onDetachedFromWindow check it.
     */
    public FLWebView webView;
    final FlipboardManager service;
    ProgressBar progressBar;
    View loadingIndicator;
    /**
     * Uptime in milliseconds of the last accepted back press, used to throttle goBack.
     */
    private long lastBackPressTime;

    /**
     * Builds a view with no item and always configures the web view, leaving loading to a later
     * loadUrl call.
     */
    public WebDetailView(Activity dummyDetailActivity, boolean embedded) {
        super(dummyDetailActivity);
        this.item = null;
        this.embedded = embedded;
        this.service = FlipboardManager.getInstance();

        int layoutId = getLayoutId();
        View.inflate(getContext(), layoutId, this);
        setupToolbar();
        setupWebView();

    }

    public WebDetailView(DetailActivity activity, FeedItem item) {
        super(activity);
        this.item = item;
        service = FlipboardManager.getInstance();

        int layoutId = getLayoutId();
        View.inflate(getContext(), layoutId, this);
        setupToolbar();

        DetailActivity.setupToolbars(this, item, activity);

        // AMP items load their AMP source URL. Status items, and items without a URL, get no web
        // view setup and nothing is loaded.
        String url = item.isAMP() ? item.getSourceAMPURL() : item.getSourceURL();
        if (!item.isStatus() && url != null) {
            setupWebView();
            loadUrl(url);
        }
    }

    private int getLayoutId() {
        if (isTablet) {
            return R.layout.detail_item_web_tablet;
        }
        return R.layout.detail_item_web;
    }

    private void setupToolbar() {
        // Only the phone layout has a toolbar, so on tablets this field stays null.
        if (!isTablet) {
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private void setupWebView() {
        // The context must be an Activity for this cast; both constructors receive one.
        Activity activity = (Activity) getContext();
        webView = (FLWebView) findViewById(R.id.web_preview);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Hook up chic loading animation
        loadingIndicator = findViewById(R.id.loading_indicator_with_text);
        progressBar = (ProgressBar) findViewById(R.id.web_loading_progress);
        // The progress animation is wired only if the inflated layout contains a progress bar.
        if (progressBar != null) {
            webView.setWebChromeClient(new ChromeClientBase() {
                @Override
                public void onProgressChanged(WebView view, int progressBarProgress) {
                    int progress = progressBarProgress;
                    // A finished load animates the bar back to 0, so a completed page shows an
                    // empty bar rather than a full one.
                    if (progress == 100) {
                        progress = 0;
                    }
                    // Each update animates from the bar's current value to the new one over 200
                    // ms.
                    ObjectAnimator animation = ObjectAnimator.ofInt (progressBar, "progress", progress);
                    animation.setDuration (200);
                    animation.setInterpolator (new LinearInterpolator());
                    animation.start();
                }
            });
        }

        ArticleWebViewClient wvc = new ArticleWebViewClient(activity, item) {
            @Override
            public void onLoadResource(WebView view, String url) {
                log.debug("load resource %s", url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.debug("page started %s", url);
                super.onPageStarted(view, url, favicon);
                showLoadingIndicator();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("page finished %s", url);
                super.onPageFinished(view, url);
                // Both finishing and failing hide the indicator, so a failed load does not leave
                // it on screen.
                hideLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                log.debug("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideLoadingIndicator();
            }
        };

        // For the item constructor embedded keeps its default of true, so offlineMode is true
        // there.
        wvc.offlineMode = embedded;
        webView.setWebViewClient(wvc);

    }

    public void loadUrl(String url) {
        log.debug("load url in webdetailView %s", url);
        webView.loadUrl(url);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.stopLoading();
        }
    }

    // Navigates the web view back if it can; returns whether the back press was consumed.
    public boolean goBack() {
        final long now = SystemClock.uptimeMillis();
        // ignore back presses while in briefing mode and throttle them.
        if (!service.isBriefingPlus() && now - lastBackPressTime >= 400L) {
            // The timestamp is recorded even when there is no history. For example, after an
            // accepted press at 1000 ms, a press at 1300 ms returns false, but one at 1400 ms goes
            // through.
            lastBackPressTime = now;
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        // false tells the caller that the press was not consumed, so it should handle it itself.
        return false;
    }

    public FLWebView getWebView() {
        return webView;
    }

    void showLoadingIndicator() {
        // Must be called on the UI thread; the page client calls it from onPageStarted.
        ShareUtil.assertOnUiThread("WebDetailView:showLoadingIndicator");
        View indicator;
        // Tablets use the text indicator and phones the progress bar; an indicator that is already
        // visible is not faded in again.
        if (FlipboardManager.getInstance().isTablet2()) {
            indicator = loadingIndicator;
        } else {
            indicator = progressBar;
        }
        if (indicator != null && indicator.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            indicator.startAnimation(animation);
            indicator.setVisibility(View.VISIBLE);
        }
    }

    final void hideLoadingIndicator() {
        // Posts the work to the UI thread, so it can be called from any thread.
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    // On phones the bar is only reset to 0, not hidden.
                    progressBar.setProgress(0);
                }
                if (FlipboardManager.getInstance().isTablet2()) {
                    if (loadingIndicator != null) {
                        if (loadingIndicator.getVisibility() == View.VISIBLE) {
                            // Only a visible indicator is faded out, so repeated calls do not
                            // restart the animation.
                            Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                            loadingIndicator.startAnimation(animation);
                            int duration = (int) animation.getDuration();
                            // postpone this till after the animation is done
                            service.postDelayed(duration, new Runnable() {
                                @Override
                                public void run() {
                                    loadingIndicator.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public FeedItem getItem() {
        // Null when the view was built with the constructor that takes no item.
        return item;
    }
}
