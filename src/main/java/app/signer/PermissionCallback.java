/*
 * Turns a yes/no answer into the Boolean passed to the callback, confirming any yes against the
 * real READ_PHONE_STATE grant.
 */
package app.signer;

import android.content.pm.PackageManager;
import android.os.Process;
import android.webkit.ValueCallback;

import callbacks.ResultCallback;
import app.twid.ComponentAdapter;

public final class PermissionCallback implements ValueCallback {
    public final ComponentAdapter owner;
    public final ResultCallback callback;

    public PermissionCallback(ComponentAdapter componentAdapter, ResultCallback resultCallback) {
        this.owner = componentAdapter;
        this.callback = resultCallback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        Boolean answer;
        Boolean granted = (Boolean) value;
        // A null answer is delivered as FALSE.
        if (granted == null) {
            answer = Boolean.FALSE;
        } else {
            // A TRUE answer becomes FALSE unless this process holds READ_PHONE_STATE, and FALSE
            // passes through. owner.target must be a SignService.
            answer = (granted.booleanValue() && ((SignService) this.owner.target).activity.checkPermission("android.permission.READ_PHONE_STATE", Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) ? Boolean.FALSE : granted;
        }
        this.callback.deliver(answer);
    }
}
