/*
 * A one-method contract: the implementer gets a value to present and the callback that receives
 * the user's answer.
 */
package common;

import callbacks.ResultCallback;

/**
 * Shows something to the user on the UI thread (a dialog, a list, a page) for a worker that
 * waits; the answer goes to the callback.
 */
public interface ResultHandler {
    void onRequestResult(Object value, ResultCallback callback);
}
