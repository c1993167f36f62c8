/*
 * Signs a hash supplied as text with the selected certificate's stored key, with no biometric
 * step, and completes the task with the signature plus the certificate's details. execute checks
 * the input and the selection first, decodes the hash through CharTable and signs it with
 * CertSigner. It then builds a SignedMap; each failure ends the task with a ResultCode and
 * returns.
 */
package app.signer;

import android.text.TextUtils;
import android.util.Base64;

import model.CertDetail;
import codec.CharTable;
import crypto.CryptoException;
import crypto.CryptoUtils;
import logging.Logger2;
import device.keys.CertSigner;
import app.cert.CertManager;

import java.util.Arrays;

public final class PkcsSignTask extends SignTask {
    public final CertSelector signer;
    public final String data;

    public PkcsSignTask(CertSelector signer, ForwardingReporter output, String data) {
        super(signer, output);
        this.signer = signer;
        this.data = data;
    }

    @Override
    public final void execute() {
        CertSelector.LOG.debugValue(data, "signPkcs1FromHash: {}");
        String signPkcs1 = null;
        // nullToEmpty makes a null hash fail the same way as an empty one, with INVALID_PARAM.
        String plainTextHash = CertSelector.nullToEmpty(data);
        if (TextUtils.isEmpty(plainTextHash)) {
            this.fail(ResultCode.INVALID_PARAM);
            return;
        }

        if (this.signer.selectedCert == null) {
            this.fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }

        byte[] plainTextBytes = CharTable.decode(plainTextHash);
        CertDetail certDetail = this.signer.selectedCert;
        // getClass() only forces a NullPointerException when certDb is null.
        this.signer.certDb.getClass();
        Logger2 certLog = CertManager.LOG;
        if (certLog.isTraceEnabled()) {
            certLog.traceValue(certDetail, "signPkcs1FromHash, cert: {}");
        }
        try {
            // The single hash goes in as a one-element list together with the key and its
            // encrypted password, and the first result is the signature. A CryptoException leaves
            // it null, which then becomes SIGN_ERROR.
            signPkcs1 = (String) CertSigner.signPkcs1WithTwca(certDetail.key, certDetail.encPwd, Arrays.asList(new byte[][]{plainTextBytes})).get(0);
            certLog.debug("signPkcs1FromHash: signPkcs1FromHash ok");
        } catch (CryptoException e) {
            certLog.error("signPkcs1FromHash: ", e);
            signPkcs1 = null;
        }
        if (signPkcs1 == null) {
            this.fail(ResultCode.SIGN_ERROR);
            return;
        }

        // If the digest fails, the signature is still returned, with a null fingerprint.
        String thumbprint = null;
        try {
            thumbprint = CharTable.encode(CryptoUtils.digest(this.signer.selectedCert.cert));
        } catch (CryptoException e) {
            CertSelector.LOG.error("signPkcs1FromHash calculate cert hash error: ", e);
        }

        SignedMap signed = new SignedMap(0);
        signed.setSignature(signPkcs1);
        signed.setSerialNumber(this.signer.selectedCert.sn);
        signed.setSubdomainName(this.signer.selectedCert.subdn);
        signed.setIssuerDn(this.signer.selectedCert.issdn);
        signed.setNotBefore(this.signer.selectedCert.notBefore);
        signed.setNotAfter(this.signer.selectedCert.notAfter);
        signed.setState(this.signer.selectedCert.state);
        signed.setCommonName(this.signer.selectedCert.cn);
        signed.setCertB64(Base64.encodeToString(this.signer.selectedCert.cert, Base64.NO_WRAP));
        signed.setCertName(this.signer.selectedCert.certName);
        signed.setCertFingerprint(thumbprint);


        complete(signed);
    }
}
