package app.dispatch;

import app.barcode.BarcodeScanFragment;

/**
 * Hands a result to its receiver on the thread that runs it. Kind 29: the scanned codes (an array
 * of Pair(BarcodeType, code)) to the callback of the BarcodeScanFragment (target).
 */
public final class DeliveryTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    /** The boolean only selects this argument order; its value is not read. */
    public DeliveryTask(Object target, Object value, int kind, boolean unused) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 29:
            default:
                ((BarcodeScanFragment) this.target).callback.deliver(this.value);
        }
    }
}
