package app.bridge;

import org.json.JSONObject;

import command.CommandTask;
import command.ResultTarget;

public abstract class CallbackTask extends CommandTask {
    public final FingerprintBridge bridge;

    public CallbackTask(FingerprintBridge fingerprintBridge, ResultTarget target) {
        super(fingerprintBridge.dispatcher, target);
        this.bridge = fingerprintBridge;
    }

    public final void sendResult(JSONObject result) {
        this.bridge.dispatcher.reply(callback, ResultCode.OK, result.toString());
    }
}
