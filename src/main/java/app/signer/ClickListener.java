/*
 * Forwards a dialog button press to a ResultCallback as a confirm-or-not answer. Before that, it
 * hides the soft keyboard for the clicked view using the held activity.
 */
package app.signer;

import android.content.DialogInterface;
import android.view.View;

import callbacks.ResultCallback;
import app.security.KeyboardUtils;
import app.security.ViewClickListener;
import com.pelvovan.beepay.MainActivity;

public final class ClickListener extends ViewClickListener {
    public final MainActivity activity;
    public final ResultCallback callback;

    /**
     * Nothing here limits delivery to one value: each click delivers one value, so repeated clicks
     * deliver repeatedly.
     */
    public ClickListener(MainActivity mainActivity, ResultCallback resultCallback) {
        this.activity = mainActivity;
        this.callback = resultCallback;
    }

    @Override // app.security.ViewClickListener
    public final void onButtonClick(View view, int button) {
        KeyboardUtils.hideKeyboard(this.activity, view);
        // Only DialogInterface.BUTTON_POSITIVE delivers TRUE; any other button delivers
        // null, after the keyboard is hidden.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            this.callback.deliver(Boolean.TRUE);
        } else {
            this.callback.deliver(null);
        }
    }
}
