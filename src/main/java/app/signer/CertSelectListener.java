/*
 * The dialog calls these on the UI thread, and each click or cancel delivers at once to the
 * ResultCallback the worker waits on.
 */
package app.signer;

import android.content.DialogInterface;

import callbacks.ResultCallback;

import com.pelvovan.beepay.MainActivity;

/**
 * The answer of the certificate confirmation (CallbackAdapter kind 3) for the waiting worker:
 * the positive button confirms (TRUE), the negative one declines (FALSE); a cancel (back) gives
 * no answer, which the worker takes as cancelled.
 */
public final class CertSelectListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final ResultCallback callback;

    public CertSelectListener(MainActivity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button but the positive one, the neutral included, counts as declined.
        this.callback.deliver(which == DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // null rather than FALSE keeps a cancel apart from a decline.
        this.callback.deliver(null);
    }
}
