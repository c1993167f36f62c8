/*
 * Forwards a single answer to its ResultCallback, so that callback's rule that the first answer
 * wins governs repeated onResult calls.
 */
package callback;

import callbacks.ResultCallback;

/**
 * A dialog's answer: onResult hands it to the waiting worker. delegate is the Callback that gets
 * the answer (this one unless another is set).
 */
public final class Callback {
    public final ResultCallback target;
    public Object delegate;

    public Callback(ResultCallback target) {
        this.target = target;
        this.delegate = this;
    }

    public final void onResult(Object value) {
        this.target.deliver(value);
    }
}
