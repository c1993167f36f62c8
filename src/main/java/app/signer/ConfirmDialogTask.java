/*
 * Handles the confirm and cancel steps of two PIN dialogs, chosen by mode. In mode 0 it collects
 * the PIN for one certificate and reopens the PIN dialog while no PIN was given. In mode 1
 * validateInput first stores the old PIN in value. onConfirm then delivers the old and new PIN as
 * a Pair, or shows the PIN change dialog again if either is missing. Cancelling in either mode
 * delivers null.
 */
package app.signer;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import callbacks.ResultCallback;
import model.CertEntry;
import app.security.DialogHelper;
import com.pelvovan.beepay.MainActivity;
import com.pelvovan.beepay.R;

import java.util.HashSet;

public final class ConfirmDialogTask extends PinInputDialog {
    // 0: PIN prompt for a certificate, 1: prompt for a text value together with a PIN
    public final int mode;
    public final SignService owner;
    public final ResultCallback resultCallback;
    /**
     * Holds the MainActivity in mode 0, and in mode 1 the trimmed old PIN once validateInput
     * accepts it; it starts null in mode 1.
     */
    public Object value;
    /**
     * Holds the CertEntry in mode 0 and the PinChangeCallback in mode 1; onConfirm casts it
     * according to mode.
     */
    public final Object callback;

    public ConfirmDialogTask(SignService browserService, ResultCallback resultCallback, MainActivity mainActivity, CertEntry certEntry) {
        super(browserService);
        this.mode = 0;
        this.owner = browserService;
        this.resultCallback = resultCallback;
        this.value = mainActivity;
        this.callback = certEntry;
    }

    public ConfirmDialogTask(PinChangeCallback pinChangeCallback, ResultCallback resultCallback) {
        super(pinChangeCallback.manager, 0);
        this.mode = 1;
        this.callback = pinChangeCallback;
        this.resultCallback = resultCallback;
        this.owner = pinChangeCallback.manager;
    }

    @Override // app.signer.PinInputDialog
    public final void onCancel() {
        this.resultCallback.deliver(null);
    }

    @Override // app.signer.PinInputDialog
    public final void onConfirm() {
        switch (this.mode) {
            case 0: {
                if (this.pin != null) {
                    this.resultCallback.deliver(this.pin);
                } else {
                    MainActivity mainActivity = (MainActivity) this.value;
                    CertEntry certEntry = (CertEntry) this.callback;
                    // The replacement dialog gets a new task with the same activity, entry and
                    // resultCallback, so the user is asked again.
                    this.owner.showCertDialog(mainActivity, mainActivity.getString(R.string.sign_pin_title), R.layout.sign_pin_dialog, certEntry, new ConfirmDialogTask(this.owner, this.resultCallback, mainActivity, certEntry));
                }
                return;
            }
            default: {
                String str = (String) this.value;
                if (str == null || this.pin == null) {
                    PinChangeCallback pinChangeCallback = (PinChangeCallback) this.callback;
                    HashSet hashSet = pinChangeCallback.manager.dialogs;
                    SignService browserService = pinChangeCallback.manager;
                    // The reopened dialog is recorded in manager.dialogs. Its new task starts with
                    // value null, so the old PIN must be entered again.
                    hashSet.add(DialogHelper.showInflatedDialog(browserService.activity, browserService.activity.getString(R.string.sign_pin_change_title), R.layout.sign_pin_change, new ConfirmDialogTask(pinChangeCallback, this.resultCallback)));
                    return;
                }
                this.resultCallback.deliver(new Pair<>((String) this.value, this.pin));
                return;
            }
        }
    }

    @Override // app.signer.PinInputDialog
    public boolean validateInput(View view) {
        switch (this.mode) {
            case 1: {
                EditText editText = (EditText) view.findViewById(R.id.sign_pin_old);
                String trim = editText.getText().toString().trim();
                // A blank or all-space old PIN shows a notice with this task as listener and
                // rejects the input.
                if ("".equals(trim)) {
                    SignService browserService = this.owner;
                    String string = browserService.activity.getString(R.string.sign_err_old_pin_empty);
                    Context context = browserService.activity;
                    DialogHelper.showConfirmDialog(context, context.getString(R.string.dialog_notice_title), string, this);
                    return false;
                }
                this.value = trim;
                return true;
            }
            default:
                // Mode 0 leaves PIN checks to PinInputDialog; mode 1 checks only the old-PIN field
                // here.
                return super.validateInput(view);
        }
    }
}
