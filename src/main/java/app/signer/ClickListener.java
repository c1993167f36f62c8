package app.signer;

import android.view.View;

import callbacks.ResultCallback;
import app.security.KeyboardUtils;
import app.security.ViewClickListener;
import com.pelvovan.beepay.MainActivity;

public final class ClickListener extends ViewClickListener {
    public final MainActivity activity;
    public final ResultCallback callback;

    public ClickListener(MainActivity mainActivity, ResultCallback resultCallback) {
        this.activity = mainActivity;
        this.callback = resultCallback;
    }

    @Override // app.security.ViewClickListener
    public final void onButtonClick(View view, int button) {
        KeyboardUtils.hideKeyboard(this.activity, view);
        // -1 is DialogInterface.BUTTON_POSITIVE. Only it delivers TRUE; any other button delivers
        // null, after the keyboard is hidden.
        if (button == -1) {
            this.callback.deliver(Boolean.TRUE);
        } else {
            this.callback.deliver(null);
        }
    }
}
