/*
 * Holds tracking state for the capture screen: a J3 handler built with 14 and this tracker, which
 * gets the box overlay through its b_2 field, plus the owning capture activity and a set of
 * pending items.
 */
package app.barcode;

import com.google.android.gms.internal.measurement.J3;
import com.welnotix.twid.auth.barcode.BarcodeCaptureActivity;
import com.welnotix.twid.auth.barcode.GraphicOverlay;

import logging.Logger2;
import logging.LoggerFactory;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BarcodeTracker {

    public static final Logger2 LOG = LoggerFactory.getLogger(BarcodeTracker.class);

    public final J3 handler = new J3(14, this);

    public final BarcodeCaptureActivity activity;

    /**
     * Backed by a ConcurrentHashMap, so threads may add and remove entries without extra locking;
     * null elements are rejected.
     */
    public final Set pending = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public BarcodeTracker(GraphicOverlay boxOverlay,
                   BarcodeCaptureActivity activity) {
        this.handler.b_2 = boxOverlay;
        this.activity = activity;
    }

}
