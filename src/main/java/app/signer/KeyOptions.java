/*
 * Parses a JSON options string into a mutable holder of key and certificate settings. Any boolean
 * key absent from the JSON defaults to false, and any absent string key or errLimit defaults to
 * null.
 */
package app.signer;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyOptions {

    public String csrCn;
    public String certName;
    public Integer errLimit;
    public boolean isEraseKey;
    public boolean isHardware;
    public String keyLabel;
    public boolean isUseOldKey;
    public boolean isBio;
    public boolean isRenewDeviceId;

    public static KeyOptions fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        KeyOptions opts = new KeyOptions();
        obj.optBoolean("isDeviceBinding", false);
        // A missing or negative errLimit ends as null, so the default -1 and a value such as -5
        // both become null, while 0 and 3 are kept as given.
        opts.errLimit = obj.optInt("errLimit", -1);
        if (opts.errLimit < 0) {
            opts.errLimit = null;
        }
        opts.isEraseKey = obj.optBoolean("isEraseKey", false);
        // optString with a null fallback leaves absent strings as null rather than empty.
        opts.csrCn = obj.optString("csrCn", null);
        opts.certName = obj.optString("certName", null);
        opts.isHardware = obj.optBoolean("isHardware", false);
        opts.keyLabel = obj.optString("keyLabel", null);
        opts.isUseOldKey = obj.optBoolean("isUseOldKey", false);
        opts.isBio = obj.optBoolean("isBio", false);
        opts.isRenewDeviceId = obj.optBoolean("isRenewDeviceId", false);
        return opts;
    }
}
