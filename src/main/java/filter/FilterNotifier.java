/*
 * A Runnable for the UI thread that builds a JavaScript call from its fields and runs it in the
 * bridge's web view. It does nothing when the bridge has no web view.
 */
package filter;

import app.bridge.FingerprintBridge;

import org.json.JSONObject;

/**
 * Posted to the web view: hands a filtered response to the page's JavaScript function as
 * fn(url, status, contentType, body).
 */
public final class FilterNotifier implements Runnable {
    public final FingerprintBridge bridge;
    public final String url;
    public final String body;
    public final String callbackFn;
    public final int httpStatus;
    public final String contentType;

    public FilterNotifier(FingerprintBridge bridge, String url, String body, String callbackFn, int httpStatus, String contentType) {
        this.bridge = bridge;
        this.url = url;
        this.body = body;
        this.callbackFn = callbackFn;
        this.httpStatus = httpStatus;
        this.contentType = contentType;
    }

    @Override
    public final void run() {
        if (this.bridge.webView == null) {
            return;
        }
        String jsCmd = this.callbackFn + "(" + JSONObject.quote(this.url) + "," + this.httpStatus + ","
                + JSONObject.quote(this.contentType) + "," + JSONObject.quote(this.body) + ")";
        FingerprintBridge.LOG.trace(this.callbackFn, "js filter callback: {}");
        // The null callback means the function's return value is ignored.
        this.bridge.webView.evaluateJavascript(jsCmd, null);
    }
}
