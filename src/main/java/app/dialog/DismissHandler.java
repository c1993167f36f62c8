/*
 * Reacts to a dialog closing, choosing its action by kind: 0 for BrowserPickerDialog, 1 for
 * ChoiceDialog, and any other value for a DialogFragment.
 */
package app.dialog;

import app.signer.SignService;

import callback.Callback;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public final class DismissHandler implements DialogInterface.OnDismissListener {

    public final int kind;
    public final View.OnCreateContextMenuListener target;

    public DismissHandler(View.OnCreateContextMenuListener target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                BrowserPickerDialog picker = (BrowserPickerDialog) target;
                // Only a dismiss with no earlier outcome counts as a cancel, and the flag is set
                // so later events see it as handled.
                if (!picker.selectionMade) {
                    picker.selectionMade = true;
                    if (picker.listener != null) {
                        SignService.LOG.t("DeployDelegate: cancel select browser");
                    }
                }
                break;
            }
            case 1: {
                ChoiceDialog choice = (ChoiceDialog) target;
                if (!choice.selectionMade) {
                    choice.selectionMade = true;
                    // A choice closed this way, by the cancel button with nothing selected or by
                    // back, reports null to the delegate callback.
                    Callback listener = choice.listener;
                    if (listener != null) {
                        ((Callback) listener.delegate).onResult(null);
                    }
                }
                break;
            }
            default: {
                DialogFragment dialogFragment = (DialogFragment) target;
                Dialog d = dialogFragment.getDialog();
                // The fragment's dialog may already be gone, so its own onDismiss is called only
                // while getDialog still returns one.
                if (d != null) {
                    dialogFragment.onDismiss(d);
                }
            }
        }
    }
}
