package app.bridge;

import android.util.Pair;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import logging.Logger2;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future over an enqueued call. The queue holds at most one (response, error) pair, put there by
 * the call's callback.
 */
public final class ResponseFuture implements Future<Response>, Callback {
    public static final Logger2 LOG = logging.LoggerFactory.getLogger(ResponseFuture.class);
    public final ArrayBlockingQueue<Pair<Response, Throwable>> responses = new ArrayBlockingQueue<>(1);
    public final Call call;

    public ResponseFuture(Call call) {
        this.call = call;
        // Enqueues asynchronously with this future as the callback; the call throws
        // "Already Executed" when the same call is wrapped twice. The constructor returns before
        // any response exists.
        call.enqueue(this);
    }

    @Override
    public final void onResponse(Call call, Response response) {
        responses.offer(new Pair<Response, Throwable>(response, null));
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        responses.offer(new Pair<Response, Throwable>(null, e));
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // not executed yet
        if (!call.isExecuted())
            return false;
        // cancel unless already canceled
        if (!call.isCanceled())
            call.cancel();
        return true;
    }

    @Override
    public final boolean isCancelled() {
        return call.isCanceled();
    }

    @Override
    public final boolean isDone() {
        return false;
    }

    @Override
    public final Response get() throws InterruptedException, ExecutionException {
        // Blocks until a result arrives, then puts it back so every later get() sees the same
        // pair.
        Pair<Response, Throwable> response = responses.take();
        responses.offer(response);
        // A failure is rethrown wrapped, never returned as null.
        if (response.second != null)
            throw new ExecutionException(response.second);
        return response.first;
    }

    @Override
    public final Response get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A null poll means the wait ran out.
        Pair<Response, Throwable> response = responses.poll(timeout, unit);
        if (response == null)
            throw new TimeoutException();
        responses.offer(response);
        if (response.second != null)
            throw new ExecutionException(response.second);
        return response.first;
    }
}
