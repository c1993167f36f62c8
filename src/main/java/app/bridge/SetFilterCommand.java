/*
 * Registers a filter string under a scheme-less URL key in the bridge's filterCallbacks map; a
 * later call with the same key replaces the earlier filter.
 */
package app.bridge;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.internal.measurement.J3;

public final class SetFilterCommand extends CallbackTask {
    public final FingerprintBridge bridge;
    public final String url;
    public final String filter;

    public SetFilterCommand(FingerprintBridge outer, J3 result, String url, String filter) {
        super(outer, result);
        this.bridge = outer;
        this.url = url;
        this.filter = filter;
    }

    @Override
    public final void execute() {
        FingerprintBridge.LOG.b("setFilterCallback: {}, {}", url, filter);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filter)) {
            sendCode(ResultCode.INVALID_PARAM);
            return;
        }
        Uri uri = Uri.parse(url);
        // scheme-less, start with "//"
        String urlKey = uri.getSchemeSpecificPart();
        // add in case url not start with "//"
        if (!urlKey.startsWith("//"))
            urlKey = "//" + urlKey;
        FingerprintBridge.LOG.g(urlKey, "schemeless url: {}");
        // This checks the original scheme-specific part, since urlKey is never empty after the
        // prefix; 'https:' has an empty part and is rejected.
        if (TextUtils.isEmpty(uri.getSchemeSpecificPart())) {
            sendCode(ResultCode.INVALID_PARAM);
            return;
        }
        bridge.filterCallbacks.put(urlKey, filter);
        sendSuccess();
    }
}
