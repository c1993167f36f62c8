/*
 * Has one method, so a lambda can serve as the callback.
 */
package scan;

import android.util.Pair;

import java.util.Collection;

/**
 * Receives the barcodes in view, each as (format, raw value), on the UI thread.
 */
public interface BarcodeCallback {
    void onBarcodesDetected(Collection<Pair<Integer, String>> codes);
}
