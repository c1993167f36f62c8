/*
 * Logs out by clearing the stored loginId in the twidAuth preferences and replying with a true
 * switch JSON.
 */
package app.bridge;

import android.content.Context;

import com.google.android.gms.internal.measurement.J3;

import org.json.JSONException;

public final class LogoutCommand extends CallbackTask {
    public final FingerprintBridge bridge;

    public LogoutCommand(FingerprintBridge outer, J3 result) {
        super(outer, result);
        this.bridge = outer;
    }

    @Override
    public final void execute() throws JSONException {
        // Putting null removes the key, and publicModulus and publicExponent stay stored; apply
        // writes asynchronously, so the reply can go out before the write reaches disk.
        bridge.activity.getSharedPreferences("twidAuth", Context.MODE_PRIVATE)
                .edit()
                .putString("loginId", null)
                .apply();
        sendResult(FingerprintBridge.buildSwitchJson(bridge, true));
    }
}
