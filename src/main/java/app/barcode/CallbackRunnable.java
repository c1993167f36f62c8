/*
 * Runnable that BarcodeScanFragment posts to report an outcome without a result: mode 0 for
 * destroyed, 1 for no result, 2 for canceled.
 */
package app.barcode;

public final class CallbackRunnable implements Runnable {

    public final int mode;

    public final BarcodeScanFragment fragment;

    public CallbackRunnable(BarcodeScanFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // All branches deliver null, so the mode does not change what the callback receives; the
        // callback must be non-null.
        switch (this.mode) {
            case 0:
                this.fragment.callback.deliver(null);
                break;
            case 1:
                this.fragment.callback.deliver(null);
                break;
            default:
                this.fragment.callback.deliver(null);
        }
    }
}
