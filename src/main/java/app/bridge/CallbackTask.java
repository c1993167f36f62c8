/*
 * Base for bridge commands that run on the bridge's dispatcher and answer their reporter with an
 * OK code carrying a JSON string.
 */
package app.bridge;

import org.json.JSONObject;

import app.common.Reporter;
import command.CommandTask;

public abstract class CallbackTask extends CommandTask {
    public final FingerprintBridge bridge;

    public CallbackTask(FingerprintBridge fingerprintBridge, Reporter target) {
        super(fingerprintBridge.dispatcher, target);
        this.bridge = fingerprintBridge;
    }

    public final void sendResult(JSONObject result) {
        reply(ResultCode.OK, result.toString());
    }
}
