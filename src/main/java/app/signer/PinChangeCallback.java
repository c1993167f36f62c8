/*
 * Receives the outcome of the PIN check chain started by ChangePinTask and posts it to that task's
 * callback; an OK code is also logged.
 */
package app.signer;

import java.util.Map;

public final class PinChangeCallback extends ForwardingReporter {
    public final ChangePinTask request;
    public final SignService manager;

    public PinChangeCallback(ChangePinTask request, JsonEventCallback callback) {
        super(callback);
        this.request = request;
        this.manager = request.manager;
    }

    @Override
    public final void report(Object body, String code, String message) {
        // The cast is unchecked, so a body that is not a Map throws ClassCastException before
        // anything is posted.
        Map r = (Map) body;

        if (ResultCode.OK.equals(ResultCode.fromCode(code))) {
            SignService.LOG.logValue(false, "CertProcessDoneDefaultCall in ImportCert end, has listener: {}");
        }
        this.request.callback.postEvent(code, message, r);
    }
}
