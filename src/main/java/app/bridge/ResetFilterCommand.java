/*
 * Clears every URL filter registered on the bridge by SetFilterCommand and replies with success.
 */
package app.bridge;

import com.google.android.gms.internal.measurement.J3;

public final class ResetFilterCommand extends CallbackTask {
    public final FingerprintBridge bridge;

    public ResetFilterCommand(FingerprintBridge outer, J3 result) {
        super(outer, result);
        this.bridge = outer;
    }

    @Override
    public final void execute() {
        FingerprintBridge.LOG.t("resetFilterCallback");
        bridge.filterCallbacks.clear();
        sendSuccess();
    }
}
