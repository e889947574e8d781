/*
 * Shows a browser screen where the user types a web address or search text, loads it in an
 * embedded web view, and then flips the loaded page into a magazine with a caption. onCreate wires
 * the toolbar, the web view settings, the progress bar and the account avatar. The Enter key
 * handler turns the input into a URL and loads it, while the web clients update progress, the
 * address field and the caption panel. The magazine comes from the intent's remoteId, and the post
 * button sends the URL the web view currently shows.
 */
package flipboard.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import flipboard.gui.ChromeClientBase;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.ArticleWebViewClient;
import flipboard.util.ImageLoader;
import flipboard.util.ShareUtil;

import java.util.regex.Matcher;

import okhttp3.HttpUrl;

public class WebViewActivity extends FlipboardActivity2 {
    FLEditText captionEditText;
    LinearLayout captionLayout;
    FLEditText searchEditText;
    FLWebView webView;
    ProgressBar loadingProgress = null;
    /**
     * Target magazine, found through the intent's remoteId and passed unchanged to
     * flipIntoMagazine.
     */
    Magazine magazine = null;
    FLTextView postButton = null;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        this.searchEditText = (FLEditText) findViewById(R.id.search_edit_text);
        final FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        this.webView = (FLWebView) findViewById(R.id.choose_link_web_view);
        this.loadingProgress = (ProgressBar) findViewById(R.id.web_loading_progress);
        this.postButton = (FLTextView) findViewById(R.id.link_post_button);
        this.postButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                String caption = WebViewActivity.this.captionEditText.getText().toString();
                // Sends the web view's current URL, which can differ from the typed one after
                // redirects or link taps.
                ShareUtil.flipIntoMagazine(WebViewActivity.this, WebViewActivity.this.magazine, WebViewActivity.this.webView.getUrl(), caption);
            }
        });
        this.captionLayout = (LinearLayout) findViewById(R.id.caption_layout);
        this.captionEditText = (FLEditText) findViewById(R.id.caption_text);
        ImageView avatar = (ImageView) findViewById(R.id.account_avatar);
        TriangleView triangle = (TriangleView) findViewById(R.id.triangle);
        setToolbar(toolbar);
        String remoteId = getIntent().getStringExtra("remoteId");
        this.magazine = FlipboardManager.getInstance().getUser().getMagazine(remoteId);
        WebSettings settings = this.webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        this.webView.setWebChromeClient(new ChromeClientBase() {
            @Override // android.webkit.WebChromeClient
            public final void onProgressChanged(WebView view, int newProgress) {
                // Visibility 0 is VISIBLE. The bar reappears on each new load, because
                // onPageFinished hides it.
                if (WebViewActivity.this.loadingProgress.getVisibility() != 0) {
                    WebViewActivity.this.loadingProgress.setVisibility(0);
                }
                // Page progress runs from 0 to 100 and is multiplied by 100, so 42 becomes 4200.
                WebViewActivity.this.loadingProgress.setProgress(newProgress * 100);
            }
        });
        this.webView.setWebViewClient(new ArticleWebViewClient(this, null) {
            @Override // android.webkit.WebViewClient
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 4 is INVISIBLE, which keeps the bar's space in the layout.
                WebViewActivity.this.loadingProgress.setVisibility(4);
                // Fades the caption panel in only if it is not already visible, so later page
                // loads do not restart the animation.
                if (WebViewActivity.this.captionLayout.getVisibility() != 0) {
                    WebViewActivity.this.showCaptionLayout();
                }
                // Writes the final URL back into the address field.
                WebViewActivity.this.searchEditText.setText(WebViewActivity.this.webView.getUrl());
            }
        });
        this.searchEditText.setHintTextColor(ViewCompat.MEASURED_STATE_MASK);
        triangle.setColor(ContextCompat.getColor(this, R.color.gray_90));
        Account account = FlipboardManager.getInstance().getUser().getAccountForService("flipboard");
        if (account != null) {
            ImageLoader.newRequest(this).prepare().load(account.userInfo.getProfileImageUrl()).placeholder(R.drawable.avatar_default).into(avatar);
        }
        this.searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override // android.view.View.OnKeyListener
            public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // 66 is the Enter key. Other keys return false so they are typed normally.
                if (keyEvent.getKeyCode() != 66) {
                    return false;
                }
                String url = WebViewActivity.this.searchEditText.getText().toString();
                // Empty input consumes Enter without loading anything.
                if (url.length() == 0) {
                    return true;
                }
                Matcher m = Patterns.WEB_URL.matcher(url);
                if (m.find() && m.group().equals(url)) {
                    if (!url.contains("://")) {
                        url = "http://" + url;
                    }
                } else {
                    // Not a web address: turn the input into a search query
                    HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme("https").host("www.google.com");
                    // HttpUrl builds the query string, so the user's text goes into the q
                    // parameter with its spaces and symbols escaped.
                    urlBuilder.addPathSegment("search");
                    url = urlBuilder.addQueryParameter("q", url).build().toString();
                }
                WebViewActivity.this.webView.setVisibility(0);
                WebViewActivity.this.webView.loadUrl(url);
                WebViewActivity.this.loadingProgress.setVisibility(0);
                WebViewActivity.this.searchEditText.setText(url);
                WebViewActivity.this.showCaptionLayout();
                // The post button becomes active only after a page has been loaded from the
                // address field.
                WebViewActivity.this.postButton.setEnabled(true);
                WebViewActivity.this.postButton.setBackgroundResource(R.drawable.follow_button);
                WebViewActivity.this.postButton.setTextColor(ContextCompat.getColor(WebViewActivity.this, R.color.white));
                DisplayUtil.hideSoftKeyboard(WebViewActivity.this);
                return true;
            }
        });
    }

    final void showCaptionLayout() {
        // Fades the caption panel in from fully transparent over 300 ms after a 100 ms delay,
        // drawing it on a hardware layer during the animation.
        this.captionLayout.setAlpha(0.0f);
        this.captionLayout.setVisibility(0);
        ViewCompat.animate(this.captionLayout).alpha(1.0f).setStartDelay(100L).setDuration(300L).setInterpolator(new DecelerateInterpolator()).withLayer().start();
    }

    @Override
    public final String getScreenName() {
        return "flip_compose_web_view";
    }
}
