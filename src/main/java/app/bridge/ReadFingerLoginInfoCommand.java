/*
 * Reads the saved fingerprint login from the twidAuth preferences and replies with it only when
 * all three stored values are present.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.internal.measurement.J3;

import org.json.JSONException;

public final class ReadFingerLoginInfoCommand extends CallbackTask {
    public final FingerprintBridge bridge;

    public ReadFingerLoginInfoCommand(FingerprintBridge outer, J3 result) {
        super(outer, result);
        this.bridge = outer;
    }

    @Override
    public final void execute() throws JSONException {
        FingerprintBridge.LOG.t("readFingerLoginInfo");
        SharedPreferences prefs = bridge.activity.getSharedPreferences("twidAuth", Context.MODE_PRIVATE);
        String loginId = prefs.getString("loginId", null);
        String publicModulus = prefs.getString("publicModulus", null);
        String publicExponent = prefs.getString("publicExponent", null);
        // Null and empty strings both count as missing. If any of the three is missing, the reply
        // is the false switch JSON alone, so a partial record, such as one left after
        // LogoutCommand clears only loginId, is never sent.
        if (TextUtils.isEmpty(loginId) || TextUtils.isEmpty(publicModulus) || TextUtils.isEmpty(publicExponent)) {
            sendResult(FingerprintBridge.buildSwitchJson(bridge, false));
        } else {
            // The true branch adds the three stored strings onto the JSON object that
            // buildSwitchJson returns.
            sendResult(FingerprintBridge.buildSwitchJson(bridge, true)
                    .put("loginId", loginId)
                    .put("publicModulus", publicModulus)
                    .put("publicExponent", publicExponent)
            );
        }
    }
}
