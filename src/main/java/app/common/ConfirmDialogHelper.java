/*
 * Jobs share one worker thread behind the ThreadHolder's handler, while results and dialogs go
 * through a handler on the main looper. show posts the dialog and blocks on a ResultCallback until
 * the UI side answers, so it must run on the worker and never on the UI thread. The aliases only
 * forward to submit, report or show.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.measurement.J3;

import java.util.Map;

import org.json.JSONObject;

import app.signer.CallbackRunnable;
import app.signer.TaskRunner;
import callbacks.ResultCallback;
import common.ResultHandler;
import inject.Supplier;
import logging.Logger2;
import logging.LoggerFactory;
import threads.ThreadHolder;

/**
 * The dispatcher of a JavaScript bridge: jobs run one after another on its worker thread
 * (submit), their outcome goes to the page's reporter (report), and a job that needs the user
 * blocks in show() while a dialog runs on the UI thread (CallbackRunnable kind 3).
 */
public class ConfirmDialogHelper {
    public static final Logger2 LOG = LoggerFactory.getLogger(ConfirmDialogHelper.class);

    /**
     * errorResult is what show reports when no activity can be had.
     */
    public final Enum okResult;
    public final Enum errorResult;
    public final Enum canceledResult;
    /** The worker thread, quit by the owner's detach; a job after that starts a new one. */
    public ThreadHolder handlerThread;
    /** Supplies the activity that dialogs are shown on (null: none attached). */
    public Supplier provider;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    public ConfirmDialogHelper(Enum okResult, Enum errorResult, Enum canceledResult) {
        this.okResult = okResult;
        this.errorResult = errorResult;
        this.canceledResult = canceledResult;
        this.handlerThread = new ThreadHolder("ConfirmDialogHelper");
    }

    /**
     * Runs the job on the worker thread, after the jobs submitted before it.
     */
    public final synchronized void submit(Runnable job) {
        // Being synchronized, the stopped check and the swap happen together, so jobs submitted at
        // once after a detach share one new thread.
        if (this.handlerThread.stopped) {
            this.handlerThread = new ThreadHolder("ConfirmDialogHelper");
        }
        LOG.trace(job, "submit: {}");
        // One thread's handler runs jobs in posting order and one at a time, so a job waiting in
        // show holds back every job after it.
        this.handlerThread.handler.post(job);
    }

    public final void enqueue(Runnable job) {
        submit(job);
    }

    /**
     * Hands code, message and result to the reporter on the UI thread. A Map or JSONObject result
     * goes as JSON text, a String as it is.
     */
    public final void report(Object reporter, Enum code, Object result) {
        Object data = result;
        // Converted on the calling thread; any other type, null included, passes through
        // unchanged.
        if (result instanceof Map) {
            data = new JSONObject((Map) result).toString();
        } else if (result instanceof JSONObject) {
            data = result.toString();
        }
        // The reporter runs later on the UI thread, so report returns before the page hears
        // anything.
        this.uiHandler.post(new TaskRunner(reporter, code, data, TaskRunner.KIND_REPORT, true));
    }

    public final void sendResult(Object reporter, Enum code, Object result) {
        report(reporter, code, result);
    }

    public final void postResult(Object reporter, Enum code, Object result) {
        report(reporter, code, result);
    }

    public final void reply(Object reporter, Enum code, Object result) {
        report(reporter, code, result);
    }

    /**
     * Shows what the handler shows for value on the UI thread and waits for the user. The answer
     * is in c (null when the user gave none: the caller decides what that means); b_2 holds
     * errorResult when it failed.
     */
    public final J3 show(Object value, ResultHandler handler, int flags) throws InterruptedException {
        J3 result = new J3(11, false);
        // With no provider set this check is skipped and the dialog is posted anyway; a provider
        // yielding no activity fails at once without touching the UI thread.
        if (this.provider != null && this.provider.get() == null) {
            LOG.warn("no activity to show the dialog on");
            result.b_2 = this.errorResult;
            return result;
        }
        ResultCallback callback = new ResultCallback(23);
        this.uiHandler.post(new CallbackRunnable(this, handler, value, result, callback, 3));
        Object answer = callback.await();
        // When the runnable recorded an error in b_2, the answer is not copied into the result.
        if (result.b_2 == null) {
            result.c = answer;
        }
        return result;
    }

    public final J3 confirm(Object value, ResultHandler handler, int flags) throws InterruptedException {
        return show(value, handler, flags);
    }

    public final J3 requestInput(Object value, ResultHandler handler, int flags) throws InterruptedException {
        return show(value, handler, flags);
    }

    public final J3 requestSelection(Object value, ResultHandler handler, int flags) throws InterruptedException {
        return show(value, handler, flags);
    }
}
