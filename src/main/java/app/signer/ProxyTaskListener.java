/*
 * Passes each dispatched result list and callback state straight to the SignService's
 * deliverResult, together with that service's context.
 */
package app.signer;

import callbacks.ResultCallback;

import java.util.List;

public final class ProxyTaskListener extends ForwardingReporter implements ResultListener {
    public final SignService manager;

    public ProxyTaskListener(SignService manager, JsonEventCallback callback) {
        super(callback);
        this.manager = manager;
    }

    @Override
    public final void dispatch(final List data, ResultCallback state) {
        manager.deliverResult(manager.context, data, state);
    }
}
