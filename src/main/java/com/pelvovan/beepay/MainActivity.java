/*
 * Hosts the app's main WebView and wires it to the native bridges before loading the home page.
 * onCreate loads a certificate store into a CertChecker, configures the WebView, attaches the
 * SignService and the FingerprintBridge as JavaScript interfaces, and starts a keep-alive timer;
 * onDestroy undoes each of these steps. Callers pass the activity to the static checkCert before
 * an HTTPS load; it answers from a cached result or starts a background check and shows a loading
 * dialog. A browse URL from the launching or new intent is loaded on the next onResume, and
 * permission results either restart a pending download or answer the stored permissionCallback.
 */
package com.pelvovan.beepay;

import app.signer.PermissionCallback;
import signer.PostExecuteHandler;
import app.signer.SignService;

import settings.TwidConfig;

import app.security.EventBusRegistry;

import common.ActivityTracker;
import common.CacheEntry;
import common.CertChecker;
import common.DownloadHandler;
import common.KeepAliveTask;
import common.PageClient;
import common.PendingDownload;

import logging.Logger2;
import logging.LoggerFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnotix.TWCANamingMembers;

import di.AuthComponent;

import java.security.KeyStore;
import java.util.HashSet;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import text.StringBuilders;

import app.bridge.FilteringWebViewClient;
import app.bridge.FingerprintBridge;

import auth.AuthClient;
import twid.SessionStore;
import callbacks.ResultCallback;
import dialogs.ConfirmDialogs;
import inject.CachedProvider;
import providers.IndexedProvider;
import app.push.PushDao;
import sign.SignServiceManager;
import threads.ThreadHolder;
import util.ActivityCallback;

public class MainActivity extends ScreenGuardActivity {
    public static final Logger2 LOG = LoggerFactory.getLogger(MainActivity.class);


    /**
     * Filled by ButterKnife.bind in onCreate, so it is null until that call returns.
     */
    @BindView(R.id.web_view) public WebView webView;

    @BindString(R.string.home_url) String homeUrl;
    @BindString(R.string.app_name) String appName;

    /**
     * Answered at most once: onRequestPermissionsResult passes it the READ_PHONE_STATE result for
     * request 1338 and then sets it to null.
     */
    public PermissionCallback permissionCallback;

    public final WebChromeClient chromeClient = new WebChromeClient();
    public final DownloadHandler downloadListener = new DownloadHandler(this);

    /**
     * Kept so a download can be started again with the same arguments once storage permission is
     * granted.
     */
    public PendingDownload pendingDownload;

    public SignService webBridge;
    public FingerprintBridge beepayClient;

    /**
     * Only one loading dialog is shown at a time; checkCert creates a new one only when this is
     * null or no longer showing.
     */
    public Dialog loadingDialog;

    /**
     * Every dialog this activity creates is added here so onDestroy can dismiss all of them before
     * the WebView is destroyed.
     */
    public final HashSet<Dialog> dialogs = new HashSet<>();
    public CertChecker certChecker;


    public final PageClient pageClient = new PageClient(this, 0);
    /**
     * Set from the intent extra in onCreate and onNewIntent, then read and cleared in onResume, so
     * each URL is loaded at most once.
     */
    public String browseUrl;
    public Timer keepAliveTimer;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("onCreate.");
        setContentView(R.layout.activity_main);
        // Adds this activity to the tracker's shared activity list.
        ActivityTracker.getInstance().activities.add(this);

        // Must run before any use of webView or homeUrl below, since both are assigned by the
        // binding.
        ButterKnife.bind(this);


        // The store is loaded from the raw resource with a password from TWCANamingMembers; either
        // failure is only logged, and CertChecker is built from whatever store results.
        KeyStore certStore = null;
        try {
            certStore = KeyStore.getInstance("BKS");
        } catch (Exception e) {
            LOG.error("certStore.getInstance", e);
        }
        try {
            TWCANamingMembers key = new TWCANamingMembers();
            key.load();
            certStore.load(this.getResources().openRawResource(R.raw.beepay), key.getM2().toCharArray());
        } catch (Exception e) {
            LOG.error("certStore.load", e);
        }
        this.certChecker = new CertChecker(certStore);

        // Removes the interface that older platform WebViews add by default, so pages reach only
        // the bridges added below.
        this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        // Replaced at 213 by the auth client's FilteringWebViewClient, which keeps pageClient as
        // its delegate.
        this.webView.setWebViewClient(this.pageClient);
        this.webView.setWebChromeClient(this.chromeClient);
        this.webView.setDownloadListener(this.downloadListener);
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
        // Remote WebView debugging is turned on only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)
                != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        boolean signInitialized;
        // Reads the singleton under the class lock; initialization runs once per process, and
        // later activities reuse the existing service.
        synchronized (SignServiceManager.class) {
            signInitialized = SignServiceManager.getInstance() != null;
        }
        if (!signInitialized) {
            SignServiceManager.initialize(this.getApplicationContext(), this.getString(R.string.firebase_database_url), this.getString(R.string.firebase_fcm_auth_key), this.getString(R.string.firebase_rsa_pubkey), this.getString(R.string.firebase_ec_pubkey));
        }

        this.webBridge = SignServiceManager.getSignService();
        SignService serviceBridge = this.webBridge;

        // attach the sign service to the web view
        WebView bridgeView = this.webView;
        SignService.LOG.infoArg(Boolean.FALSE, "attach. isTWID: {}");
        serviceBridge.activity = this;
        serviceBridge.webView = bridgeView;
        // The same SignService object is exposed under two names, and onDestroy removes both.
        bridgeView.addJavascriptInterface(serviceBridge, SignService.PRIMARY_INTERFACE);
        serviceBridge.webView.addJavascriptInterface(serviceBridge, SignService.SECONDARY_INTERFACE);
        String userAgent = serviceBridge.webView.getSettings().getUserAgentString();
        // The version suffix is appended only when the agent lacks "TWID/", so attaching to the
        // same WebView again does not append it twice.
        if (!userAgent.contains("TWID/")) {
            serviceBridge.webView.getSettings().setUserAgentString(StringBuilders.of(userAgent, " TWID/").append(((TwidConfig) serviceBridge.config).version).toString());
        }
        // Registered here and unregistered in onDestroy, so events reach the service only while
        // this activity lives.
        EventBusRegistry.register(serviceBridge);
        serviceBridge.resultCallback = new ResultCallback(4);
        serviceBridge.activityCallback = new ActivityCallback(6, this);
        serviceBridge.worker.provider = new IndexedProvider(1, serviceBridge);

        if (!AuthClient.isInitialized()) {
            AuthClient.init(this.getApplicationContext(), this.getString(R.string.firebase_rsa_pubkey), null);
        }

        // attach the auth client to the web view, reusing one already bound to it
        WebView authView = this.webView;
        WebViewClient client = this.pageClient;
        // Throws IllegalStateException if the init above did not take effect, since the steps
        // below read AuthClient's component.
        if (!AuthClient.isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        Logger2 authLog = AuthClient.LOG;
        authLog.infoArgs("attach: {}, {}", this, authView);
        FingerprintBridge authClient = null;
        WeakHashMap clients = AuthClient.clients;
        // A FingerprintBridge already bound to this WebView in the clients map is reused instead
        // of building a new one.
        if (clients.containsKey(authView)) {
            authClient = (FingerprintBridge) clients.get(authView);
            authLog.debugArg(authClient, "reuse client: {}");
        }
        if (authClient == null) {
            // Builds a new bridge from the component's providers, taking its session store and
            // push DAO from the cached providers.
            AuthComponent component = AuthClient.getComponent();
            authClient = new FingerprintBridge();
            authClient.sessionStore = (SessionStore) ((CachedProvider) component.configProvider).get();
            authClient.pushDao = (PushDao) ((CachedProvider) component.serviceProvider).get();
            authClient.clientProvider = (IndexedProvider) component.clientProvider;
            authLog.debugArg(authClient, "new client: {}");
        }
        authClient.activity = this;
        authClient.webView = authView;
        authView.addJavascriptInterface(authClient, FingerprintBridge.INTERFACE_NAME);
        String authUserAgent = authClient.webView.getSettings().getUserAgentString();
        // Same guard as for "TWID/": the fixed "TWIDAUTH/1.1.2" suffix is added only once.
        if (!authUserAgent.contains("TWIDAUTH/")) {
            WebSettings authSettings = authClient.webView.getSettings();
            authSettings.setUserAgentString(authUserAgent.concat(" TWIDAUTH/1.1.2"));
        }
        // Page events go to the filtering client first; pageClient is its delegate, or a plain
        // WebViewClient when no client was set.
        FilteringWebViewClient filteringClient = (FilteringWebViewClient) authClient.clientProvider.get();
        authClient.webViewClient = filteringClient;
        filteringClient.bridge = authClient;
        boolean hasDelegate = client != null;
        filteringClient.hasDelegate = hasDelegate;
        filteringClient.delegate = !hasDelegate ? new WebViewClient() : client;
        // From here the WebView's client is the filtering one, and onDestroy puts the delegate
        // back.
        authClient.webView.setWebViewClient(authClient.webViewClient);
        this.beepayClient = authClient;

        getOnBackPressedDispatcher().addCallback(this, new PrePageBackCallback(this));
        // Loaded only after all interfaces and clients are attached, so the first page can already
        // reach them.
        this.webView.loadUrl(this.homeUrl);


        this.browseUrl = this.getIntent().getStringExtra("com.pelvovan.beepay.browseUrl");

        LOG.debugArg(this.browseUrl, "mBrowseUrl: {}");

        LOG.info("start job.");
        this.keepAliveTimer = new Timer();
        // The first run is immediate, then every 5 * 60 * 1000 = 300000 ms, five minutes.
        this.keepAliveTimer.schedule(new KeepAliveTask(this, this.webView), 0, 5 * 60 * 1000L);
    }

    @Override public final void onDestroy() {

        LOG.debug("onDestroy");
        // Cancelled first so no further keep-alive run touches the WebView destroyed below.
        this.keepAliveTimer.cancel();

        for (Dialog dialog : this.dialogs) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        // Child views and disk cache are cleared before destroy; webView is not used after this
        // block.
        if (null != this.webView) {
            this.webView.removeAllViews();
            this.webView.clearCache(true);
            this.webView.destroy();
        }
        this.dialogs.clear();

        // detach the sign service
        SignService serviceBridge = this.webBridge;
        EventBusRegistry.unregister(serviceBridge);
        // Dialogs opened by the sign service are dismissed here too, then the set is emptied.
        HashSet bridgeDialogs = serviceBridge.dialogs;
        for (DialogInterface dialog : (HashSet<DialogInterface>) bridgeDialogs) {
            dialog.dismiss();
        }
        bridgeDialogs.clear();
        if (serviceBridge.webView != null) {
            serviceBridge.webView.removeJavascriptInterface(SignService.PRIMARY_INTERFACE);
            serviceBridge.webView.removeJavascriptInterface(SignService.SECONDARY_INTERFACE);
        }
        // Dropping both references stops the service holding this activity and its WebView after
        // destruction.
        serviceBridge.webView = null;
        serviceBridge.activity = null;
        ThreadHolder bridgeThread = serviceBridge.worker.handlerThread;
        // The stopped flag makes quitting the worker thread happen only once, even when a later
        // activity detaches the same service.
        if (!bridgeThread.stopped) {
            bridgeThread.thread.quit();
            bridgeThread.stopped = true;
        }
        serviceBridge.pendingRequest = null;

        // detach the auth client and restore the original web view client
        FingerprintBridge authClient = this.beepayClient;
        // The original client is restored only when a filtering client was installed; with no
        // delegate the WebView is left without a client.
        if (authClient.webView != null) {
            authClient.webView.removeJavascriptInterface(FingerprintBridge.INTERFACE_NAME);
            FilteringWebViewClient filteringClient = authClient.webViewClient;
            if (filteringClient != null) {
                if (filteringClient.hasDelegate) {
                    authClient.webView.setWebViewClient(filteringClient.delegate);
                } else {
                    authClient.webView.setWebViewClient(null);
                }
            }
        }
        authClient.webView = null;
        authClient.activity = null;
        // The dispatcher thread is quit once, guarded by the same stopped flag as the sign worker.
        ThreadHolder clientThread = authClient.dispatcher.handlerThread;
        if (!clientThread.stopped) {
            clientThread.thread.quit();
            clientThread.stopped = true;
        }
        super.onDestroy();
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LOG.debug("onNewIntent");

        // Only stored here; onResume, which follows a new intent, does the load.
        this.browseUrl = intent.getStringExtra("com.pelvovan.beepay.browseUrl");
        LOG.debugArg(this.browseUrl, "mBrowseUrl: {}");
    }


    @Override public final void onPause() {
        LOG.debug("onPause");
        super.onPause();
    }

    @Override public final void onResume() {
        super.onResume();
        LOG.debug("onResume");

        //open browse url, only one on the app's own host (scheme and authority of home_url)
        if (null != this.webView && null != this.browseUrl) {
            Uri browse = Uri.parse(this.browseUrl);
            Uri home = Uri.parse(this.homeUrl);
            if (home.getScheme().equalsIgnoreCase(browse.getScheme()) && home.getAuthority().equalsIgnoreCase(browse.getAuthority())) {
                this.webView.loadUrl(this.browseUrl);
            }
            // Cleared whether or not it was loaded, so a rejected URL is not retried on the next
            // resume.
            this.browseUrl = null;
        }
    }

    @Override public final void onStop() {
        LOG.debug("onStop");
        super.onStop();
    }

    //start cert check
    public static boolean checkCert(final MainActivity instance,
            final String url) {
        // Returns true when the load may go ahead and false when it must wait for a pending check
        // or was rejected.
        boolean allowed = true;

        Uri uri = Uri.parse(url);

        // Non-HTTPS URLs are never checked and always allowed.
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            LOG.debugArg(url, "check cert, url= {}");

            CertChecker checker = instance.certChecker;
            String host = uri.getHost();
            int port = uri.getPort();
            // Receives the result of the background check for this URL and URI.
            PostExecuteHandler postExecutor = new PostExecuteHandler(instance, url, uri, 2);
            CertChecker.LOG.debugArgs("checkCert for {}:{}", host, port);
            // Throws IllegalArgumentException for an HTTPS URL without a host.
            if (TextUtils.isEmpty(host)) {
                throw new IllegalArgumentException("checkCert missing argument");
            }
            // With no explicit port getPort returns -1, so the connection uses 443; an explicit
            // 8443 is used as given.
            int connectPort = port > 0 ? port : 443;
            String cacheKey = port == 443 ? host : host + ":" + port;
            ConcurrentHashMap cache = checker.cache;
            CacheEntry entry;
            final Boolean run;
            // a cached result stays valid for five minutes, otherwise the check runs in the background
            if (cache.containsKey(cacheKey) && (entry = (CacheEntry) cache.get(cacheKey)).expiresAt > System.currentTimeMillis()) {
                CertChecker.LOG.infoArg(entry.valid, "cached result: {}");
                run = entry.valid;
            } else {
                // The check runs on the shared thread pool and reports through postExecutor later,
                // so this call cannot wait for it.
                new CertCheckTask(checker, host, connectPort, cacheKey, postExecutor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                run = null;
            }

            if (null == run) {

                // While the check is pending a non-cancelable, transparent loading dialog is
                // shown, unless one is already showing.
                if (instance.loadingDialog == null || !instance.loadingDialog.isShowing()) {
                    Dialog dialog = new Dialog( instance);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow()
                            .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.loading);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    Drawable loadResource = ((ImageView) dialog.findViewById(R.id.loading_logo)).getDrawable();
                    // Starts the logo animation only when the drawable is an AnimationDrawable.
                    if (loadResource != null && loadResource instanceof AnimationDrawable) {
                        ((AnimationDrawable) loadResource).start();
                    }
                    instance.loadingDialog = dialog;
                    instance.dialogs.add(dialog);

                }
                // A pending check always refuses the current load; a cached true leaves allowed as
                // true.
                allowed = false;
            } else if (!run) {
                // A cached failure shows the trust dialog for this URI and refuses the load.
                instance.showCertError(uri);
                allowed = false;
            }
        }
        return allowed;
    }

    public final void showCertError(final Uri uri) {
        final String title = this.getString(R.string.cert_dialog_title);
        final String message = this.getString(R.string.cert_dialog_message);
        final String positive = this.getString(R.string.cert_dialog_trust);
        final String negative = this.getString(R.string.cert_dialog_cancel);

        // The listener gets the URI so the chosen button can act on the rejected address.
        CertTrustClickListener buttonListener = new CertTrustClickListener(this, uri);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        ConfirmDialogs.show(builder, title, positive, negative, buttonListener);
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 1337 is handled as the storage permission for downloads, and 1338 as
        // READ_PHONE_STATE; other codes go to the superclass.
        if (requestCode == 1337) {

            LOG.infoArg(this.pendingDownload, "finish request permission, check download: {}");
            if (pendingDownload != null) {
                for (int i = 0; i < permissions.length; i++) {
                    if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[i])) {
                        // 0 is PackageManager.PERMISSION_GRANTED; the saved download is then
                        // started again with its original arguments.
                        if (grantResults[i] == 0) {
                            LOG.debug("restart download");
                            this.downloadListener.onDownloadStart(this.pendingDownload.url, this.pendingDownload.userAgent, this.pendingDownload.contentDisposition, this.pendingDownload.mimeType, this.pendingDownload.contentLength);
                        }
                    }
                }
            }

        } else if (requestCode == 1338) {
            // Returns at the first granted READ_PHONE_STATE entry; if none is found the callback
            // receives false.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(android.Manifest.permission.READ_PHONE_STATE) && grantResults[i] == 0) {
                    LOG.debug("permission READ PHONE STATE granted");
                    if (null != this.permissionCallback) {
                        this.permissionCallback.onReceiveValue(true);
                        this.permissionCallback = null;
                    }
                    return;
                }
            }
            LOG.debug("permission READ PHONE STATE denied");
            if (null != this.permissionCallback) {
                this.permissionCallback.onReceiveValue(false);
                this.permissionCallback = null;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
