/*
 * Reloads the WebView of the MainActivity held in a TargetHolder whenever the dialog it listens to
 * is dismissed. The stored action code is switched on, but every value reaches the same reload.
 */
package com.pelvovan.beepay;

import helpers.TargetHolder;

import android.content.DialogInterface;

public final class ReloadOnDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final TargetHolder target;

    public ReloadOnDismissListener(TargetHolder target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (action) {
            case 0:
            case 1:
            case 2:
            default:
                final TargetHolder holder = target;
                ((MainActivity) holder.target).webView.reload();
                break;
        }
    }
}
