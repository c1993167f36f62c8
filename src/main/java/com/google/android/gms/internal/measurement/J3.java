/*
 * Overloads one class with four roles chosen by kind. a, b_2 and c mean something different in
 * each role, and a method of another kind fails at its cast. For barcodes, the factory copies its
 * BarcodeTracker holder and its overlay into every tracker it makes, and each tracker owns one
 * GraphicBounds. All trackers edit the holder's shared pending collection of (format, raw value)
 * pairs, and a snapshot of it goes to the activity on the UI thread.
 */
package com.google.android.gms.internal.measurement;

import android.util.Pair;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.welnotix.twid.auth.barcode.GraphicOverlay;

import java.util.ArrayList;

import app.barcode.BarcodeScanFragment;
import app.barcode.BarcodeTracker;
import app.barcode.BarcodeType;
import app.barcode.GraphicBounds;
import app.bridge.FingerprintBridge;
import app.bridge.ScanBarcodeCommand;
import app.common.Reporter;
import app.common.Result;
import app.ui.UiThread;
import callbacks.ResultCallback;
import common.ResultHandler;
import logging.Logger2;
import logging.LoggerFactory;
import scan.BarcodeCallback;

/**
 * The app's own class despite its package: several small classes merged into one, picking the
 * behaviour by kind.
 * <ul>
 * <li>11: the outcome of a step the user takes (ConfirmDialogHelper.show): b_2 holds a failure
 * code, c the answer.</li>
 * <li>14: the barcode tracking of the scan screen. Built by BarcodeTracker (a = the tracker
 * holder, b_2 = the overlay) it is the factory that makes one tracker (also kind 14, c = its
 * graphic) per barcode in view; each tracker hands the codes in view to the activity
 * (scan.BarcodeCallback.onBarcodesDetected) on the UI thread.</li>
 * <li>16: shows the scan screen for ScanBarcodeCommand (a): adds a BarcodeScanFragment (type c)
 * to MainActivity, which answers the waiting callback.</li>
 * <li>17: the reply target of a fingerprint bridge job: hands code, label and JSON to the
 * JavaScript function c through FingerprintBridge (a).postCallback.</li>
 * </ul>
 */
public class J3 extends Tracker<Barcode> implements Reporter, ResultHandler, MultiProcessor.Factory<Barcode> {
    public static final Logger2 LOG = LoggerFactory.getLogger(J3.class);

    public final int kind;
    public Object a;
    public Object b_2;
    public Object c;

    public J3(int kind, Object value) {
        this.kind = kind;
        // Kind 14 trackers are built here with the BarcodeTracker holder as a; the caller fills in
        // b_2 and c.
        this.a = value;
    }

    public J3(Object owner, int kind, Object arg) {
        this.kind = kind;
        this.a = owner;
        this.c = arg;
    }

    /** Kind 11 holding a failure code. */
    public J3(Result code) {
        this.kind = 11;
        this.b_2 = code;
    }

    // kind 17

    @Override
    public final void report(Object result, String code, String message) {
        FingerprintBridge bridge = (FingerprintBridge) this.a;
        // The result's toString is passed as the JSON text, and a null result stays null.
        bridge.postCallback((String) this.c, code, message, result == null ? null : result.toString());
    }

    // kind 16

    @Override
    public final void onRequestResult(Object value, ResultCallback callback) {
        ScanBarcodeCommand command = (ScanBarcodeCommand) this.a;
        BarcodeScanFragment fragment = new BarcodeScanFragment();
        fragment.barcodeType = (BarcodeType) this.c;
        fragment.requestType = command.format;
        fragment.prompt = command.hint;
        // The fragment owns the callback from here on. This method returns at once, and the worker
        // keeps waiting until the fragment answers.
        fragment.callback = callback;
        // Added without a back stack entry; the fragment starts the capture activity and removes
        // itself when the scan ends.
        command.bridge.activity.getFragmentManager().beginTransaction().disallowAddToBackStack()
                .add(fragment, command.callbackId).commit();
    }

    // kind 14: factory

    @Override
    public final Tracker<Barcode> create(Barcode barcode) {
        // The tracker shares the factory's holder and overlay but gets its own graphic, so
        // removing one tracker's graphic leaves the others drawn.
        J3 tracker = new J3(14, this.a);
        tracker.b_2 = this.b_2;
        GraphicBounds graphic = new GraphicBounds();
        graphic.overlay = (GraphicOverlay) this.b_2;
        tracker.c = graphic;
        return tracker;
    }

    // kind 14: tracker

    @Override
    public final void onNewItem(int id, Barcode item) {
        GraphicBounds graphic = (GraphicBounds) this.c;
        // The graphic keeps the latest Barcode so that forget can later remove the matching pair.
        graphic.barcode = item;
        ((GraphicOverlay) this.b_2).add(graphic);
        deliver(null, item);
    }

    @Override
    public final void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        GraphicBounds graphic = (GraphicBounds) this.c;
        Barcode previous = graphic.barcode;
        // The graphic takes the new barcode before the overlay is redrawn; postInvalidate, unlike
        // invalidate, may be called off the UI thread.
        graphic.barcode = item;
        ((GraphicOverlay) this.b_2).postInvalidate();
        // previous lets deliver swap the old pair for the new one: when the raw value changes from
        // "A" to "B", (f, "A") is removed and (f, "B") is added.
        deliver(previous, item);
    }

    @Override
    public final void onMissing(Detector.Detections<Barcode> detections) {
        // A code leaving the view and the tracker ending are cleaned up the same way.
        forget();
    }

    @Override
    public final void onDone() {
        forget();
    }

    /** Drops this tracker's code from the codes in view and its graphic from the overlay. */
    public final void forget() {
        GraphicBounds graphic = (GraphicBounds) this.c;
        Barcode last = graphic.barcode;
        // A tracker whose code never arrived has no barcode, so only its graphic is removed. A
        // removal is not posted to the activity; it shows only in the next snapshot that a tracker
        // sends.
        if (last != null) {
            ((BarcodeTracker) this.a).pending.remove(new Pair<>(last.format, last.rawValue));
        }
        ((GraphicOverlay) this.b_2).remove(graphic);
    }

    /** Hands the codes in view, this one among them, to the activity on the UI thread. */
    public final void deliver(Barcode previous, Barcode item) {
        BarcodeTracker holder = (BarcodeTracker) this.a;
        if (previous != null) {
            holder.pending.remove(new Pair<>(previous.format, previous.rawValue));
        }
        // A code without raw text is not added, though the earlier pair was already removed above.
        if (item == null || item.rawValue == null) {
            return;
        }
        holder.pending.add(new Pair<>(item.format, item.rawValue));
        // Copied here so later edits to pending do not change the list the UI-thread callback
        // reads.
        final ArrayList<Pair<Integer, String>> codes = new ArrayList<>(holder.pending);
        LOG.debug(codes, "barcodes in view: {}");
        // Captured in a final local so the posted lambda uses the activity held now.
        final BarcodeCallback callback = holder.activity;
        UiThread.post(() -> callback.onBarcodesDetected(codes));
    }
}
