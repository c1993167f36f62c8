/*
 * One static single-thread executor runs every dispatched job in the order it was dispatched, one
 * at a time, so jobs never overlap.
 */
package dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Runs jobs off the UI thread, one after another, so that answers handed from the UI
 * (e.g. DispatchRunnable kind 29) never block it.
 */
public final class Dispatcher {
    public static final Logger2 LOG = LoggerFactory.getLogger(Dispatcher.class);
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void dispatch(Runnable job) {
        LOG.trace(job, "dispatch: {}");
        // execute returns at once and the job runs later on the worker thread. If a job throws,
        // the executor replaces its thread and later jobs still run.
        executor.execute(job);
    }
}
