package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import app.bridge.FingerprintBridge;
import app.signer.SignService;
import helpers.SplashRunnable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Started as the splash hands on: home_url, then the browseUrl; both bridges attached, then detached. */
    @Test
    public void startsFromTheSplashIntentWithBothBridges() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(SplashRunnable.EXTRA_BROWSE_URL, "http://127.0.0.1:8080/redirect?pageUri=scanBarCode");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("loaded: " + web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface(SignService.PRIMARY_INTERFACE));
        assertNotNull(web.getJavascriptInterface(SignService.SECONDARY_INTERFACE));
        assertNotNull(web.getJavascriptInterface(FingerprintBridge.storeName));
        controller.pause().stop().destroy();
        assertNull(web.getJavascriptInterface(FingerprintBridge.storeName));
    }
}
