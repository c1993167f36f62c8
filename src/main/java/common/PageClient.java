/*
 * Decides for each navigation whether the web view loads it. Both overloads end in the String one,
 * which parses the URL's scheme. For http and https, kind 0 asks MainActivity.checkCert: a true
 * answer makes the method return false so the view loads the page, and a false answer stops the
 * navigation. Other kinds let the view load the page. Every other scheme is sent to the system as
 * ACTION_VIEW and returns true, so the view never loads it.
 */
package common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvovan.beepay.MainActivity;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * The web view client of the app's pages. Kind 0 serves MainActivity: an https page is loaded
 * only after MainActivity.checkCert has accepted its host. Kind 1 serves WebviewActivity.
 * Both load http(s) pages in the web view and hand other schemes (tel:, mailto: ...) to the
 * system.
 */
public final class PageClient extends WebViewClient {
    public static final Logger2 LOG = LoggerFactory.getLogger(PageClient.class);

    public final Activity activity;
    public final int kind;

    public PageClient(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The newer callback is folded into the String form, so both callback paths follow the
        // same rules.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        LOG.debug(url, "shouldOverrideUrlLoading: {}");
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // equalsIgnoreCase also copes with a null scheme: for a scheme-less text such as "foo"
        // both tests fail and the URL goes to the intent branch.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // Kind 0 casts activity to MainActivity, which throws ClassCastException if it is
            // another activity.
            if (this.kind == 0) {
                // the check loads the page itself once the host is accepted
                return !MainActivity.checkCert((MainActivity) this.activity, url);
            }
            return false;
        }
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            LOG.warn(url, "no activity for: {}");
        }
        // Returns true even when no activity took the intent; only a warning is logged, and the
        // web view still doesn't try the URL.
        return true;
    }
}
