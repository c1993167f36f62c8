/*
 * Pairs a one-count CountDownLatch with volatile value and delivered fields: deliver stores the
 * value and then counts down, so await returns the stored answer. await has no timeout and throws
 * InterruptedException if the waiting thread is interrupted.
 */
package callbacks;

import java.util.concurrent.CountDownLatch;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * One answer handed from the UI to a waiting worker: a dialog, a web view page ("back" when
 * WebviewActivity closes) or a permission request delivers it, and the worker blocks in await()
 * until it comes. The kind tells what the answer belongs to (4: the sign service's requests).
 */
public final class ResultCallback {
    public static final Logger2 LOG = LoggerFactory.getLogger(ResultCallback.class);

    public final int kind;
    public final CountDownLatch latch = new CountDownLatch(1);
    public volatile Object value;
    public volatile boolean delivered;

    public ResultCallback(int kind) {
        this.kind = kind;
    }

    /**
     * Only the first answer counts; later ones are ignored.
     */
    public final synchronized void deliver(Object value) {
        // The delivered flag, not value, marks an answer, so deliver(null) still counts and
        // releases the worker.
        if (this.delivered) {
            LOG.debug(value, "result already delivered, ignore: {}");
            return;
        }
        this.value = value;
        this.delivered = true;
        this.latch.countDown();
    }

    /**
     * A command from a page shown for the worker, e.g. "back".
     */
    public final void sendCommand(String command) {
        LOG.debug(command, "sendCommand: {}");
        // Goes through deliver, so a command sent after an answer is ignored.
        deliver(command);
    }

    public final Object await() throws InterruptedException {
        this.latch.await();
        return this.value;
    }

}
