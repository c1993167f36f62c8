/*
 * execute checks the normalized inputs, makes sure comNo is the service's web company, then hands
 * storage to CertManager; each path ends in exactly one fail or succeed.
 */
package app.signer;

import android.text.TextUtils;

import app.cert.filter.FilterException;
import crypto.CryptoException;

/**
 * Stores the certificate that the CA issued for a CSR of MakeCSR with its temporary key, the one
 * of the page's web company; CertManager.importCert tells the code of a refusal.
 */
public final class ImportCertTask extends SignTask {
    public final SignService manager;
    public final String comNo;
    public final String userName;
    public final String cert;
    public final String password;

    public ImportCertTask(
            SignService manager,
            CertSelector s,
            JsonEventCallback callback,
            String comNo,
            String userName,
            String cert,
            String password) {
        super(s, callback);
        this.manager = manager;
        this.comNo = comNo;
        this.userName = userName;
        this.cert = cert;
        this.password = password;
    }

    @Override
    public final void execute() {
        // The password is never logged
        SignService.LOG.info("ImportCert: {}, {}", this.comNo, this.userName);

        SignService sw = this.manager;
        final String comNo_ = SignService.normalize(this.comNo);
        final String userName_ = SignService.normalize(this.userName);
        final String cert_ = SignService.normalize(this.cert);
        if (TextUtils.isEmpty(comNo_) || TextUtils.isEmpty(userName_) || TextUtils.isEmpty(cert_)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }
        // sw.webcom must be loaded before this runs, since it is read without a null check; a
        // different comNo fails before anything is stored.
        if (!sw.webcom.comNo.equals(comNo_)) {
            fail(ResultCode.UNAUTHORIZED_WEBCOM);
            return;
        }

        try {
            // The password is passed on without an emptiness check, so an empty one still reaches
            // importCert.
            sw.certManager.importCert(sw.webcom.sn, comNo_, userName_, cert_, SignService.normalize(this.password));
        } catch (CryptoException e) {
            SignService.LOG.error("ImportCert error: ", e);
            // The exception message is tried as a result code; one that matches reports that code,
            // anything else IMPORT_CERT_ERROR.
            ResultCode code = ResultCode.fromCode(e.getMessage());
            fail(code != null ? code : ResultCode.IMPORT_CERT_ERROR);
            return;
        } catch (FilterException e) {
            SignService.LOG.error("ImportCert.StoreCertStep error: ", e);
            // Storage failures keep their own code, apart from refusals of the certificate.
            fail(ResultCode.STORE_CERT_ERROR);
            return;
        }
        succeed();
    }
}
