/*
 * Answers a checkTouchID request with the switch JSON built from whether the bridge reports
 * fingerprint use as available.
 */
package app.bridge;

import com.google.android.gms.internal.measurement.J3;

import org.json.JSONException;

public final class CheckTouchIdCommand extends CallbackTask {
    public final FingerprintBridge bridge;

    public CheckTouchIdCommand(FingerprintBridge outer, J3 result) {
        super(outer, result);
        this.bridge = outer;
    }

    @Override
    public final void execute() throws JSONException {
        FingerprintBridge.LOG.t("checkTouchID");
        try {
            sendResult(FingerprintBridge.buildSwitchJson(bridge, bridge.isFingerprintAvailable()));
        } catch (Exception e) {
            FingerprintBridge.LOG.s("checkTouchID fail", e);
            sendResult(FingerprintBridge.buildSwitchJson(bridge, false));
        }
    }
}
