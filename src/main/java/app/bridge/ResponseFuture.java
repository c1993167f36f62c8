package app.bridge;

import android.util.Pair;

import U2.v_2;
import U2.w_2;
import U2.z_2;

import logging.Logger2;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future over an enqueued call. The queue holds at most one (response, error) pair.
 */
public final class ResponseFuture implements Future<z_2> {
    public static final Logger2 LOG = logging.LoggerFactory.getLogger(ResponseFuture.class);
    public final ArrayBlockingQueue<Pair<z_2, Throwable>> responses = new ArrayBlockingQueue<>(1);
    public final w_2 call;

    public ResponseFuture(w_2 call) {
        this.call = call;
        // Marks the call executed under the call's own lock, so wrapping the same call twice
        // throws.
        synchronized (call) {
            if (call.e)
                throw new IllegalStateException("Already Executed");
            call.e = true;
        }
        Object callStackTrace = b3.h_2.a.i();
        call.b_2.c = callStackTrace;
        // Enqueues asynchronously. The constructor returns before any response exists.
        call.a.a.i(new v_2(call, this));
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean executed;
        synchronized (call) {
            executed = call.e;
        }
        // not executed yet
        if (!executed)
            return false;
        // cancel unless already canceled
        if (!call.b_2.d)
            call.a();
        return true;
    }

    @Override
    public final boolean isCancelled() {
        return call.b_2.d;
    }

    @Override
    public final boolean isDone() {
        return false;
    }

    @Override
    public final z_2 get() throws InterruptedException, ExecutionException {
        // Blocks until a result arrives, then puts it back so every later get() sees the same
        // pair.
        Pair<z_2, Throwable> response = responses.take();
        responses.offer(response);
        // A failure is rethrown wrapped, never returned as null.
        if (response.second != null)
            throw new ExecutionException(response.second);
        return response.first;
    }

    @Override
    public final z_2 get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A null poll means the wait ran out.
        Pair<z_2, Throwable> response = responses.poll(timeout, unit);
        if (response == null)
            throw new TimeoutException();
        responses.offer(response);
        if (response.second != null)
            throw new ExecutionException(response.second);
        return response.first;
    }
}
