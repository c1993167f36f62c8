/*
 * Handles the user's cancel of generateFingerSign: it reaches the command's bridge, closes the
 * bridge's dialog, stops the sensor listening, and then reports USER_CANCEL through the command.
 */
package app.widget;

import android.os.CancellationSignal;
import android.view.View;

import app.bridge.FingerprintBridge;
import app.bridge.FingerprintSignCommand;
import app.bridge.ResultCode;

/**
 * A click listener picking its work by kind. Kind 24: the cancel button of the fingerprint
 * dialog of a FingerprintSignCommand (target): closes the dialog, stops the sensor and ends the
 * command with USER_CANCEL.
 */
public final class FingerprintCancelListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public FingerprintCancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            // Case 24 falls through to default, so every kind runs this body and target must be a
            // FingerprintSignCommand.
            case 24:
            default: {
                FingerprintSignCommand command = (FingerprintSignCommand) this.target;
                FingerprintBridge bridge = command.bridge;
                FingerprintBridge.LOG.t("generateFingerSign canceled by user");
                FingerprintDialog dialog = bridge.authHelper;
                if (dialog != null) {
                    dialog.dismiss();
                    // authHelper is cleared so the bridge keeps no dismissed dialog; a second
                    // click finds null and skips the dismiss.
                    bridge.authHelper = null;
                }
                CancellationSignal signal = bridge.cancelSignal;
                // Skips a signal that is absent or already canceled, for example by an earlier
                // click.
                if (signal != null && !signal.isCanceled()) {
                    signal.cancel();
                }
                command.finish(ResultCode.USER_CANCEL);
            }
        }
    }
}
