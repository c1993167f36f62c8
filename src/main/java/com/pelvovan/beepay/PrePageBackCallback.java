/*
 * Passes the system back gesture to the web page. The callback is registered as always enabled and
 * runs the page's appClickPrePage() in the activity's WebView, handing the script result to
 * PrePageValueCallback.
 */
package com.pelvovan.beepay;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import helpers.PrePageValueCallback;

public final class PrePageBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public PrePageBackCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        // onBackPressCallback
        final MainActivity activity = this.activity;
        WebView webView = activity.webView;
        // Because the callback stays enabled, a back press with no WebView yet is consumed without
        // doing anything.
        if (webView != null) {
            webView.evaluateJavascript("javascript:appClickPrePage()", new PrePageValueCallback(activity));
        }
    }
}
