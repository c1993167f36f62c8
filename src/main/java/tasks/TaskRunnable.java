/*
 * A Runnable that can be posted for either of two UI steps. kind chooses the step, and run casts
 * the untyped target and arg to whatever that kind needs.
 */
package tasks;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import app.barcode.BarcodeScanFragment;

/**
 * A step run on the thread that runs it; kind picks the step. Kind 27: asks the activity (target)
 * for the permissions (arg) with request code 231, the code that
 * BarcodeCaptureActivity.onRequestPermissionsResult answers (the CAMERA permission). Kind 29:
 * hands the scanned codes (arg, an array of Pair(BarcodeType, code)) to the callback of the
 * BarcodeScanFragment (target).
 */
public final class TaskRunnable implements Runnable {
    /**
     * Changing this value breaks the match with the request code that the permission answer is
     * checked against.
     */
    public static final int REQUEST_CAMERA = 231;

    public final int kind;
    public final Object target;
    public final Object arg;

    /** The boolean only selects this argument order; its value is not read. */
    public TaskRunnable(Object target, Object arg, int kind, boolean unused) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 29:
                ((BarcodeScanFragment) this.target).callback.deliver(this.arg);
                return;
            case 27:
            default:
                // Every kind other than 29 lands here, not only 27, and casts target to Activity
                // and arg to String[].
                ActivityCompat.requestPermissions((Activity) this.target, (String[]) this.arg, REQUEST_CAMERA);
        }
    }
}
