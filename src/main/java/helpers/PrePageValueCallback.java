/*
 * Receives the result of evaluating appClickPrePage() in the web view and decides how a back press
 * ends.
 */
package helpers;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pelvovan.beepay.MainActivity;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * The page's answer to appClickPrePage(). "true" means the page went back itself; any other
 * answer (also "null" when the page has no such function) goes back in the web view's history,
 * or leaves the app at the first page.
 */
public final class PrePageValueCallback implements ValueCallback<String> {
    public static final Logger2 LOG = LoggerFactory.getLogger(PrePageValueCallback.class);

    public final MainActivity activity;

    public PrePageValueCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String value) {
        LOG.debug(value, "appClickPrePage: {}");
        // The result arrives as JSON, so a boolean true comes as true and the string "true" comes
        // quoted; both count as handled.
        if ("true".equals(value) || "\"true\"".equals(value)) {
            return;
        }
        // The web view is read now rather than at construction, and it may be null, in which case
        // the app goes to the background.
        WebView webView = this.activity.webView;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // moveTaskToBack(true) puts the whole task behind other apps and keeps the activity
            // alive instead of finishing it.
            this.activity.moveTaskToBack(true);
        }
    }
}
