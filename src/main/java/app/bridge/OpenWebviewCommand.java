/*
 * Handles openWebview by checking the URL's scheme, then asking the bridge dispatcher to show a
 * view and mapping the outcome of show to a reply.
 */
package app.bridge;

import android.net.Uri;

import com.google.android.gms.internal.measurement.J3;

import app.signer.CallbackAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenWebviewCommand extends CallbackTask {
    public final FingerprintBridge bridge;
    public final String url;
    public final String extra;

    public OpenWebviewCommand(FingerprintBridge outer, J3 result, String url, String extra) {
        super(outer, result);
        this.bridge = outer;
        this.url = url;
        this.extra = extra;
    }

    @Override
    public final void execute() throws InterruptedException, JSONException {
        FingerprintBridge.LOG.g(url, "openWebview. url: {}");
        try {
            Uri targeturi = Uri.parse(url);
            // Only http and https pass. A scheme-less string such as 'example.com/x' gives a null
            // scheme and is rejected too, and any parse exception is answered the same way.
            if (!"http".equals(targeturi.getScheme()) && !"https".equals(targeturi.getScheme())) {
                sendCode(ResultCode.INVALID_PARAM);
                return;
            }
        } catch (Exception e) {
            sendCode(ResultCode.INVALID_PARAM);
            return;
        }
        // In the holder returned by show, a non-null b_2 error code takes precedence over any
        // result, and a null c with no error code means ERROR.
        J3 showResult = bridge.dispatcher.show("", new CallbackAdapter(23, this), 0);
        if ((ResultCode) showResult.b_2 != null) {
            sendCode((ResultCode) showResult.b_2);
        } else if (showResult.c == null) {
            sendCode(ResultCode.ERROR);
        } else {
            FingerprintBridge.LOG.g(showResult.c, "result: {}");
            // The reply reports success only; the result in c is logged and not sent back.
            sendResult(new JSONObject().put("type", "success"));
        }
    }
}
