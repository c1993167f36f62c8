/*
 * Answers a ResultHandler request with a two-button dialog over activity and ignores the incoming
 * value. Every path ends in callback.deliver, which releases the worker waiting in
 * ResultCallback.await.
 */
package callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.pelvovan.beepay.R;

import callbacks.ResultCallback;
import common.ResultHandler;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * Asks the user to set a device lock (the certificate needs one): "confirm" opens the security
 * settings and answers TRUE (the task checks the lock again), "cancel" or a dismissal answers
 * FALSE.
 */
public final class DefaultCallback implements ResultHandler {
    public static final Logger2 LOG = LoggerFactory.getLogger(DefaultCallback.class);

    public final Activity activity;

    public DefaultCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRequestResult(Object value, final ResultCallback callback) {
        final Activity activity = this.activity;
        // A button press also dismisses the dialog, so the dismiss listener runs after either
        // button as well; the back key and an outside touch reach only that listener.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_notice_title)
                .setMessage(R.string.sign_set_device_lock)
                .setPositiveButton(R.string.dialogConfirm, (d, which) -> {
                    // The settings screen is started before TRUE is delivered, so the worker
                    // resumes while the user may still be in settings.
                    activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    callback.deliver(Boolean.TRUE);
                })
                .setNegativeButton(R.string.dialogCancel, (d, which) -> callback.deliver(Boolean.FALSE))
                .create();
        // Only the first answer counts, so a dismissal after a button changes nothing.
        dialog.setOnDismissListener(d -> callback.deliver(Boolean.FALSE));
        dialog.show();
    }
}
