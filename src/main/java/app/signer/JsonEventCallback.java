/*
 * One instance serves one call and names the page function; report checks that name and the
 * service's WebView, then posts the call to the WebView's thread.
 */
package app.signer;

import android.text.TextUtils;
import android.webkit.WebView;

import app.common.Reporter;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * The page's callback for one call of the sign service: the report goes to the page's JavaScript
 * function as (code, message, '', result) through CallbackRunnable kind 0.
 */
public final class JsonEventCallback implements Reporter {
    public static final Logger2 LOG = LoggerFactory.getLogger(JsonEventCallback.class);

    public final SignService service;
    public final String function;
    /** When set, an OK report makes this host the service's signer domain (selectSignerEx). */
    public String signerHost;

    public JsonEventCallback(SignService service, String function) {
        this.service = service;
        this.function = function;
    }

    @Override
    public final void report(Object result, String code, String message) {
        // "0" is the OK code as text; the domain changes before the WebView checks, so it is set
        // even when the page cannot be called back.
        if (this.signerHost != null && "0".equals(code)) {
            this.service.signerDomain = this.signerHost;
        }
        WebView webView = this.service.webView;
        // The name must match namePattern before it reaches the page's script; a null, empty or
        // non-matching name drops the report with a warning.
        if (TextUtils.isEmpty(this.function) || webView == null
                || !SignService.namePattern.matcher(this.function).matches()) {
            LOG.warn("no page callback for result {} ({})", code, this.function);
            return;
        }
        webView.post(new CallbackRunnable(this.service, result == null ? null : result.toString(),
                this.function, code, message, 0));
    }

    /** Reports code, message and the result map (as JSON text) to the page. */
    public final void postEvent(String code, String message, java.util.Map result) {
        report(result == null ? null : new org.json.JSONObject(result).toString(), code, message);
    }
}
