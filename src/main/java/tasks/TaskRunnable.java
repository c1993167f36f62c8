package tasks;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Kind 27: asks the activity (target) for the permissions (arg) with request code 231, the code
 * that BarcodeCaptureActivity.onRequestPermissionsResult answers (the CAMERA permission).
 */
public final class TaskRunnable implements Runnable {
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
            case 27:
            default:
                ActivityCompat.requestPermissions((Activity) this.target, (String[]) this.arg, REQUEST_CAMERA);
        }
    }
}
