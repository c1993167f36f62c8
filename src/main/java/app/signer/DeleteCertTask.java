/*
 * Removes the certificates stored under a web company number and a certificate name. execute
 * clears the service's current and selected certificate, then validates both inputs and the
 * company number. After that it removes the matching certificates, reporting CERT_NOT_FOUND when
 * the lookup found none.
 */
package app.signer;

import android.text.TextUtils;

public final class DeleteCertTask extends SignTask {
    public final SignService manager;
    public final String webcomId;
    public final String certName;

    public DeleteCertTask(
            SignService manager,
            CertSelector s,
            JsonEventCallback callback,
            String webcomId,
            String certName) {
        super(s, callback);
        this.manager = manager;
        this.webcomId = webcomId;
        this.certName = certName;
    }

    @Override
    public final void execute() {
        SignService.LOG.debug("DeleteCert: {}, {}", this.webcomId, this.certName);

        SignService sw = this.manager;
        final String webcomId_ = SignService.normalize(this.webcomId);
        final String certName_ = SignService.normalize(this.certName);
        // These are cleared before validation, so even a rejected request leaves no certificate
        // selected.
        sw.currentCert = null;
        sw.certSelector.selectedCert = null;

        if (TextUtils.isEmpty(webcomId_) || TextUtils.isEmpty(certName_)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }
        if (!sw.webcom.comNo.equals(webcomId_)) {
            fail(ResultCode.UNAUTHORIZED_WEBCOM);
            return;
        }

        if (sw.certManager.getMyWebCerts(this.webcomId, this.certName).size() <= 0) {
            // Removal is still called when nothing was found, and the task then reports
            // CERT_NOT_FOUND instead of success.
            sw.certManager.removeCertsByComNo(webcomId_, certName_);
            fail(ResultCode.CERT_NOT_FOUND);
            return;
        }
        sw.certManager.removeCertsByComNo(webcomId_, certName_);
        succeed();
    }
}
