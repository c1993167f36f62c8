/*
 * Runs on the provider's UI handler for an OpenBrowserTask, choosing its action from the mode set
 * at construction.
 */
package app.signer;

import android.content.Context;
import android.net.Uri;

import com.pelvovan.beepay.R;

import app.security.DialogHelper;

public final class UiRunnable implements Runnable {

    public final int mode;

    public final OpenBrowserTask owner;

    public UiRunnable(OpenBrowserTask task, int mode) {
        this.mode = mode;
        this.owner = task;
    }

    @Override
    public final void run() {
        OpenBrowserTask task = this.owner;
        // Mode 0 shows a notice dialog with the INVALID_PARAM message. Any other value, such as
        // the 1 used for a non-empty url, parses the task's url and passes it to
        // SignService.openUri.
        switch (mode) {
            case 0:
                Context context = task.provider.context;
                DialogHelper.showConfirmDialog(context, context.getString(R.string.dialog_notice_title), ResultCode.INVALID_PARAM.getMessage(), null);
                return;
            default:
                InstanceHolder.getInstance();
                SignService.openUri(task.provider, Uri.parse(task.url), null, false);
                return;
        }
    }
}
