/*
 * Shows one page in a WebView, set up like the main screen's but without native bridges. The URL
 * comes from the EXTRA_URL intent extra; onSaveInstanceState stores the WebView state and onCreate
 * restores it, loading the URL again only when there is no state or restoring fails. A refresh
 * button, a window-insets listener on the app bar and a back-press callback are wired after the
 * page starts loading, and onDestroy clears and destroys the WebView.
 */
package com.welnotix.twid.auth.webview;

import app.barcode.PaddingInsetsListener;

import app.dialog.ClickHandler;

import app.webview.BackPressCallback;

import common.PageClient;

import androidx.core.view.ViewCompat;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvovan.beepay.R;

import logging.Logger2;
import logging.LoggerFactory;

public class WebviewActivity extends AppCompatActivity {
    public static final Logger2 LOG = LoggerFactory.getLogger(WebviewActivity.class);
    /**
     * The extra key is derived from the class name, so senders must use this constant.
     */
    public static final String EXTRA_URL = WebviewActivity.class.getName() + ".url";

    public final PageClient pageClient = new PageClient(this, 1);
    public final WebChromeClient chromeClient = new WebChromeClient();

    public String url;

    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set, since both load paths below need it.
        this.url = this.getIntent().getStringExtra(EXTRA_URL);
        this.setContentView(R.layout.activity_webview);
        this.webView = this.findViewById(R.id.web_view);
        // Removes the interface that older platform WebViews add by default; this screen exposes
        // no JavaScript interfaces of its own.
        this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        this.webView.setWebViewClient(this.pageClient);
        this.webView.setWebChromeClient(this.chromeClient);
        WebSettings setting = this.webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setAllowFileAccess(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setBuiltInZoomControls(true);
        setting.setDisplayZoomControls(false);
        setting.setDomStorageEnabled(true);
        setting.setDatabaseEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Remote debugging is on only in debuggable builds, as in MainActivity.
        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (savedInstanceState != null) {
            // restoreState returns null when the bundle holds no usable WebView state; the URL is
            // then loaded from scratch.
            if (this.webView.restoreState(savedInstanceState) == null) {
                this.webView.loadUrl(this.url);
            }
        } else {
            this.webView.loadUrl(this.url);
        }
        ImageButton refreshBtn = this.findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new ClickHandler(6, this));
        View container = this.findViewById(R.id.app_bar);
        View viewToMove = this.findViewById(R.id.include);
        View bar = this.findViewById(R.id.app_bar_layout);
        PaddingInsetsListener listener = new PaddingInsetsListener(container, viewToMove, 1);
        // The listener is attached to app_bar_layout and receives the app bar and the included
        // view to adjust when insets change.
        ViewCompat.setOnApplyWindowInsetsListener(bar, listener);
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(true));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Pairs with restoreState in onCreate; the webView check allows a call before the view
            // is assigned.
            this.webView.saveState(outState);
        }
    }

    @Override
    public final void onDestroy() {
        LOG.trace("TwidAuth.WebViewActivity: onDestroy");
        if (this.webView != null) {
            LOG.trace("Destroy all view and cache files in disk.");
            // Child views and the disk cache are cleared before destroy, and the WebView is not
            // used afterwards.
            this.webView.removeAllViews();
            this.webView.clearCache(true);
            this.webView.destroy();
        }
        super.onDestroy();
    }
}
