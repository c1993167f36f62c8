/*
 * Fragment that launches BarcodeCaptureActivity for a result and reports the outcome through a
 * callback on the UI thread. onCreate registers the fragment for application activity lifecycle
 * events, so onActivityCreated can catch the capture activity and mark it as controlled. It then
 * starts the capture with request code 1. onActivityResult turns the returned type and strings
 * into pairs for a TaskRunnable, or posts a CallbackRunnable on failure or cancel. Each
 * request-code-1 path ends in finishCapture, whose stopped flag tells onDestroy whether an outcome
 * was already reported.
 */
package app.barcode;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.welnotix.twid.auth.barcode.BarcodeCaptureActivity;

import callbacks.ResultCallback;

import tasks.TaskRunnable;

import logging.Logger2;
import logging.LoggerFactory;

import app.ui.UiThread;

public class BarcodeScanFragment extends Fragment implements Application.ActivityLifecycleCallbacks {

    public static final Logger2 LOG = LoggerFactory.getLogger(BarcodeScanFragment.class);

    /**
     * Sent as EXTRA_NUMBER; like barcodeType, callback and prompt, it must be set before onCreate
     * runs.
     */
    public int requestType;

    public BarcodeType barcodeType;

    public ResultCallback callback;

    public boolean stopped;

    public String prompt;

    public BarcodeCaptureActivity captureActivity;

    public BarcodeScanFragment() {
    }

    /**
     * Sets stopped before removing the fragment, so the onDestroy that follows the removal posts
     * no mode 0 callback. A capture activity that is still alive loses control and is finished
     * first.
     */
    public final void finishCapture() {
        LOG.debug("stop");
        this.stopped = true;
        if (this.captureActivity != null && !this.captureActivity.isDestroyed()) {
            this.captureActivity.hasController = false;
            this.captureActivity.finish();
            captureActivity = null;
        }
        // The removal is committed rather than run at once; getActivity() must still return the
        // host here.
        this.getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only one capture activity is controlled at a time: a held one that is still alive loses
        // control and is finished before the new one is adopted.
        if (activity instanceof BarcodeCaptureActivity) {
            if (captureActivity != null && !captureActivity.isDestroyed()) {
                captureActivity.hasController = false;
                captureActivity.finish();
            }
            this.captureActivity = (BarcodeCaptureActivity) activity;
            captureActivity.hasController = true;
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {

    }

    @Override
    public final void onActivityPaused(Activity activity) {

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches startActivityForResult in onCreate; any other code is only logged
        // and leaves the fragment in place.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                LOG.debug("on capture barcode ok");
                if (data != null) {
                    // fromLabel returns null for an unknown or missing label, so type may be null
                    // in the pairs below.
                    BarcodeType type = BarcodeType.fromLabel(data.getStringExtra(BarcodeCaptureActivity.EXTRA_TYPE));
                    String[] result = data.getStringArrayExtra(BarcodeCaptureActivity.EXTRA_RESULT);
                    LOG.debugFormat("return barcode type: {}, result: {}", type, result);

                    // An OK result with no result array is reported with mode 1, the same as
                    // missing data.
                    if (result == null) {
                        UiThread.post(new CallbackRunnable(this, 1));
                        finishCapture();
                        return;
                    }

                    // Example: type QRCODE with result {"a", "b"} gives the pairs (QRCODE, "a")
                    // and (QRCODE, "b").
                    @SuppressWarnings("unchecked")
                    Pair<Object, Object>[] codes = new Pair[result.length];
                    for (int i = 0; i< result.length; i++) {
                        codes[i] = new Pair<Object, Object>(type, result[i]);
                    }
                    // finishCapture then sets stopped, so the later onDestroy posts no second
                    // callback.
                    UiThread.post(new TaskRunnable(this, codes, 29, false));
                    finishCapture();
                } else {
                    LOG.warn("no data on ok result");
                    UiThread.post(new CallbackRunnable(this, 1));
                    finishCapture();
                }
            } else {
                LOG.debug("on capture barcode canceled");
                UiThread.post(new CallbackRunnable(this, 2));
                finishCapture();
            }
        } else {
            LOG.warnFormat(resultCode, "unexpected result: {}");
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {

    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityStarted(Activity activity) {

    }

    @Override
    public final void onActivityStopped(Activity activity) {

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no callback there is no one to report to, so the fragment removes itself without
        // starting a capture. Past this check barcodeType must be non-null, because its label is
        // read.
        if (this.callback == null) {
            LOG.info("BarcodeController starts without callback, abort");
            finishCapture();
            return;
        }
        Integer number = this.requestType;
        BarcodeType type = this.barcodeType;
        LOG.debugFormat("start activity, type: {}, number: {}", type, number);

        this.stopped = false;
        // Registration must come before the capture starts, so onActivityCreated sees the capture
        // activity; onDestroy undoes it.
        getActivity().getApplication().registerActivityLifecycleCallbacks(this);

        startActivityForResult(new Intent(getActivity(), BarcodeCaptureActivity.class)
                .putExtra(BarcodeCaptureActivity.EXTRA_TYPE, type.label)
                .putExtra(BarcodeCaptureActivity.EXTRA_NUMBER, this.requestType)
                .putExtra(BarcodeCaptureActivity.EXTRA_HINT, this.prompt),
                1);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Finishes a capture activity that is still running when the fragment goes away, so it is
        // not left without a controller.
        if (captureActivity != null && !captureActivity.isDestroyed()) {
            captureActivity.hasController = false;
            captureActivity.finish();
            captureActivity = null;
        }
        getActivity().getApplication().unregisterActivityLifecycleCallbacks(this);

        // Destroyed before the capture was stopped.
        if (!this.stopped && this.callback != null) {
            // Mode 0 reports a capture that ended with no result; stopped is false only if
            // finishCapture never ran.
            UiThread.post(new CallbackRunnable(this, 0));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        LOG.info("BarcodeController host activity resumed");
    }

    public BarcodeScanFragment(int variant) {
    }
}
