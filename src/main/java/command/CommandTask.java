/*
 * run wraps the subclass's execute and turns any exception that escapes it into a dispatcher code.
 * Every ending, whether it comes from execute, from a UI callback or from run's catch, passes
 * through the synchronized reply, so endings may arrive from different threads.
 */
package command;

import app.common.ConfirmDialogHelper;
import app.common.Reporter;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * A job of a bridge: the fingerprint bridge's, and (as SignTask, which reports by its own means)
 * the sign service's. The bridge's dispatcher runs it on its worker thread (off the UI thread);
 * it ends in one reply to its target: a code alone (sendCode/finish), OK alone (sendSuccess) or
 * OK with JSON (CallbackTask.sendResult). An exception out of execute ends the job with the
 * dispatcher's error code (an interruption with its canceled code). Only the first reply counts:
 * a later one (e.g. the platform's cancel error after the dialog's own cancel) is dropped.
 */
public abstract class CommandTask implements Runnable {
    public static final Logger2 LOG = LoggerFactory.getLogger(CommandTask.class);

    public final ConfirmDialogHelper dispatcher;
    public final Reporter callback;
    public boolean finished;

    public CommandTask(ConfirmDialogHelper dispatcher, Reporter callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    public abstract void execute() throws Exception;

    @Override
    public final void run() {
        try {
            execute();
        } catch (InterruptedException e) {
            LOG.warn("command interrupted", e);
            // Restores the interrupt flag that catching cleared, so code further up the worker
            // thread still sees the interruption.
            Thread.currentThread().interrupt();
            // If execute already replied before the interruption, reply drops this canceled code.
            sendCode(this.dispatcher.canceledResult);
        } catch (Exception e) {
            LOG.error("command error", e);
            sendCode(this.dispatcher.errorResult);
        }
    }

    /** Hands code and JSON text (or null) to the target, once. */
    public final synchronized void reply(Enum code, String json) {
        // finished is read and written only inside this synchronized method, so two threads
        // replying at once cannot both get past the check.
        if (this.finished) {
            LOG.debug(code, "already replied, drop: {}");
            return;
        }
        this.finished = true;
        this.dispatcher.reply(this.callback, code, json);
    }

    public final void sendCode(Enum code) {
        reply(code, null);
    }

    public final void finish(Enum code) {
        sendCode(code);
    }

    /**
     * okResult, like the error and canceled codes, comes from the dispatcher, so each bridge
     * supplies its own set of codes.
     */
    public final void sendSuccess() {
        sendCode(this.dispatcher.okResult);
    }
}
