/*
 * Opens the sign service's PIN dialog for the chosen cert. ConfirmDialogTask gets the caller's
 * callback, so the PIN, or null on cancel, goes back through it. kind is stored but never read
 * here.
 */
package prompt;

import com.pelvovan.beepay.MainActivity;
import com.pelvovan.beepay.R;

import app.signer.ConfirmDialogTask;
import app.signer.SelectSignerExTask;
import app.signer.SignService;
import callbacks.ResultCallback;
import common.ResultHandler;
import logging.Logger2;
import logging.LoggerFactory;
import model.CertEntry;

/**
 * Asks for the PIN of the certificate a task has selected (kind 3: selectSignerEx): the PIN dialog
 * of the activity's sign service; the PIN entered (null: cancelled) goes to the callback.
 */
public final class PromptCallback implements ResultHandler {
    public static final Logger2 LOG = LoggerFactory.getLogger(PromptCallback.class);

    public final int kind;
    public final Object task;

    public PromptCallback(int kind, Object task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void onRequestResult(Object value, ResultCallback callback) {
        // Casts task whatever kind holds, so the task must be a SelectSignerExTask.
        MainActivity activity = ((SelectSignerExTask) this.task).activity;
        SignService service = activity.webBridge;
        // value must be a CertEntry, or this cast throws.
        CertEntry entry = (CertEntry) value;
        LOG.debug(entry, "ask pin for: {}");
        service.showCertDialog(activity, activity.getString(R.string.sign_pin_title), R.layout.sign_pin_dialog, entry,
                new ConfirmDialogTask(service, callback, activity, entry));
    }
}
