/*
 * Sets up process-wide state once at start: it installs the keystore provider and asks Google Play
 * Services to update the security provider, turns on WebView debugging in debuggable builds,
 * ensures a default java.net cookie handler exists, and clears all WebView cookies.
 */
package com.pelvovan.beepay;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import android.content.pm.ApplicationInfo;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import application.BaseApplication;

import logging.Logger2;
import logging.LoggerFactory;

import java.net.CookieHandler;
import java.net.CookieManager;

public class MyApplication extends BaseApplication {
    public static final Logger2 LOG = LoggerFactory.getLogger(MyApplication.class);

    @Override public final void onCreate() {
        super.onCreate();
        LOG.debug("onCreate");
        // the platform's "AndroidKeyStore" provider, which the process has before the app starts
        keystore.stub.AndroidKeyStoreProvider.install();

        try {
            // A missing or outdated Play Services is only logged, so startup continues with the
            // existing provider.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            LOG.warn("google play service is not available or out of date", e);
        }

        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)
                != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The default handler is set only when none exists, so one installed earlier is kept.
        if (null == CookieHandler.getDefault()) {
            CookieHandler.setDefault(new CookieManager());
        }

        CookieSyncManager.createInstance(this.getApplicationContext());
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        // Runs at every process start, so WebView cookies from a previous run are never carried
        // over.
        cookieManager.removeAllCookie();
    }

}
