/*
 * Abstract handler for a PIN or password dialog that checks the typed value before passing it on.
 * A click on the positive button first runs the subclass hook validateInput, then the built-in
 * checks. If they pass, it stores the trimmed value in pin and calls onConfirm; any other button
 * calls onCancel. Each problem opens a confirm dialog that is tracked in host.dialogs. Dismissing
 * a dialog removes it from that list and calls onConfirm.
 */
package app.signer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.security.DialogHelper;
import app.security.KeyboardUtils;
import app.security.ViewClickListener;
import fido.RequestState;
import com.pelvovan.beepay.R;

public abstract class PinInputDialog extends ViewClickListener implements DialogInterface.OnDismissListener {

    public final boolean needsPassword;

    public final SignService host;

    public String pin;

    public PinInputDialog(SignService signService) {
        host = signService;
        needsPassword = false;
    }

    /**
     * defKeyType is ignored: this constructor only turns on password mode, whose minimum length is
     * read from the request at click time.
     */
    public PinInputDialog(SignService signService, int defKeyType) {
        host = signService;
        needsPassword = true;
    }

    @Override
    public final void onButtonClick(View view, int which) {
        KeyboardUtils.hideKeyboard(host.context, view);
        if (which != DialogInterface.BUTTON_POSITIVE) {
            onCancel();
            return;
        }
        if (!validateInput(view)) {
            return;
        }

        // The input is trimmed, so a value of only spaces counts as empty.
        String pin = ((EditText) view.findViewById(R.id.sign_pin_input)).getText().toString().trim();
        if ("".equals(pin)) {
            final String tip;
            if (needsPassword) {
                tip = host.context.getString(R.string.sign_err_pwd_empty);
            } else {
                tip = host.context.getString(R.string.sign_err_pin_empty);
            }
            host.dialogs.add(DialogHelper.showConfirmDialog(host.context, host.context.getString(R.string.sign_page_title), tip, this));
            return;
        }

        // Password mode also needs at least keyType characters and a matching confirmation; with
        // keyType 6, "1234" is rejected with a message naming 6.
        if (needsPassword) {
            // 确认的密码
            if (pin.length() < ((RequestState) host.requestData).keyType) {
                String tip = host.context.getString(R.string.sign_err_pwd_len, ((RequestState) host.requestData).keyType);
                host.dialogs.add(DialogHelper.showConfirmDialog(host.context, host.context.getString(R.string.sign_page_title), tip, this));
                return;
            }

            String confirm = ((EditText) view.findViewById(R.id.sign_pin_confirm)).getText().toString().trim();
            if ("".equals(confirm)) {
                String pwdEmpty = host.context.getString(R.string.sign_err_confirm_pwd_empty);
                host.dialogs.add(DialogHelper.showConfirmDialog(host.context, host.context.getString(R.string.sign_page_title), pwdEmpty, this));
                return;
            }

            if (!confirm.equals(pin)) {
                String notMatch = host.context.getString(R.string.sign_err_pwd_not_match);
                host.dialogs.add(DialogHelper.showConfirmDialog(host.context, host.context.getString(R.string.sign_page_title), notMatch, this));
                return;
            }
        }

        this.pin = pin;
        onConfirm();
    }

    public boolean validateInput(View view) {
        return true;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        host.dialogs.remove(dialog);

        // onConfirm runs on every dismiss, so pin may still be null when no valid entry was made.
        onConfirm();
    }

    public abstract void onConfirm();
    public abstract void onCancel();
}
