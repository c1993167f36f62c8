/*
 * Replies to queryPushID with the device type GP plus the vendor and push id held in the bridge's
 * session store.
 */
package app.bridge;

import com.google.android.gms.internal.measurement.J3;

import twid.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class QueryPushIdCommand extends CallbackTask {
    public final FingerprintBridge bridge;

    public QueryPushIdCommand(FingerprintBridge outer, J3 result) {
        super(outer, result);
        this.bridge = outer;
    }

    @Override
    public final void execute() throws JSONException {
        FingerprintBridge.LOG.t("queryPushID");
        SessionStore deviceInfo = bridge.sessionStore;
        // A null pushId becomes JSON null so the key stays present, whereas put with a null vendor
        // would drop that key.
        sendResult(new JSONObject()
                .put("deviceType", "GP")
                .put("vendor", deviceInfo.vendor)
                .put("pushId", deviceInfo.pushId == null ? JSONObject.NULL : deviceInfo.pushId));
    }
}
