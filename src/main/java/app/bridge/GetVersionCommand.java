/*
 * Replies to getVersion with a JSON object whose version field is the fixed string 1.1.2.
 */
package app.bridge;

import com.google.android.gms.internal.measurement.J3;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetVersionCommand extends CallbackTask {
    public final FingerprintBridge bridge;

    public GetVersionCommand(FingerprintBridge outer, J3 result) {
        super(outer, result);
        this.bridge = outer;
    }

    @Override
    public final void execute() throws JSONException {
        FingerprintBridge.LOG.t("getVersion");
        // The version is a literal and is not read from the package, so it changes only when this
        // line does.
        sendResult(new JSONObject().put("version", "1.1.2"));
    }
}
