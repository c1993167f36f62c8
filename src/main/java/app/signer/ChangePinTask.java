/*
 * Starts a PIN change for the web company whose number matches the service's own. execute
 * normalizes every input and rejects an empty company id, old PIN or new PIN. It then checks the
 * id against webcom.comNo and hands the work to a CheckKeyPwdTask queued on the selector's
 * resultMapper. This task never calls succeed itself: the outcome reaches the caller later through
 * a PinChangeCallback that forwards to the callback stored here.
 */
package app.signer;

import android.text.TextUtils;

public final class ChangePinTask extends SignTask {
    public final SignService manager;
    public final String webcomId;
    public final String oldPin;
    public final String newPin;
    public final String confirmPin;
    public final String token;
    /**
     * This is kept apart from the baseCallback given to super, and it is the one that receives the
     * final result.
     */
    public final JsonEventCallback callback;

    public ChangePinTask(
            SignService manager,
            CertSelector s,
            JsonEventCallback baseCallback,
            String webcomId,
            String oldPin,
            String newPin,
            String confirmPin,
            String token,
            JsonEventCallback callback) {
        super(s, baseCallback);
        this.manager = manager;
        this.webcomId = webcomId;
        this.oldPin = oldPin;
        this.newPin = newPin;
        this.confirmPin = confirmPin;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void execute() {
        // PINs and the token are masked so they never reach the log
        SignService.LOG.trace("ChangePIN: {}, {}, {}, {}, {}",
                this.webcomId, "***", "***", "***", "***");

        SignService sw = this.manager;
        final String webcomId_ = SignService.normalize(this.webcomId);
        final String oldPin_ = SignService.normalize(this.oldPin);
        final String newPin_ = SignService.normalize(this.newPin);
        final String confirmPin_ = SignService.normalize(this.confirmPin);
        final String token_ = SignService.normalize(this.token);

        if (TextUtils.isEmpty(webcomId_)
                || TextUtils.isEmpty(oldPin_)
                || TextUtils.isEmpty(newPin_)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }
        // The normalized id must equal comNo exactly; any other value gives UNAUTHORIZED_WEBCOM.
        if (!sw.webcom.comNo.equals(webcomId_)) {
            fail(ResultCode.UNAUTHORIZED_WEBCOM);
            return;
        }

        CertSelector selector = sw.certSelector;
        PinChangeCallback chainCallback = new PinChangeCallback(this, this.callback);
        // The same PinChangeCallback fills two parameters, and the PINs go in the order confirm,
        // token, old, new.
        CheckKeyPwdTask task = new CheckKeyPwdTask(
                selector,
                chainCallback,
                confirmPin_,
                token_,
                oldPin_,
                newPin_,
                chainCallback);
        selector.resultMapper.enqueue(task);
    }
}
