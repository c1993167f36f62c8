/*
 * Signs a batch of precomputed hashes, given as hex strings, with the selected certificate's key
 * and replies with the combined signatures plus certificate details. An empty list or item gives
 * INVALID_PARAM, no selected certificate gives SIGNER_NOT_SELECTED, and a signer error gives
 * SIGN_ERROR.
 */
package app.signer;

import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;

import app.cert.CertManager;
import codec.CharTable;
import crypto.CryptoException;
import crypto.CryptoUtils;
import model.CertDetail;
import app.security.SignatureUtils;
import device.keys.CertSigner;

public final class SignPkcs1HashBatchTask extends SignTask {

    public final CertSelector signer;
    public final ArrayList<String> hashes;

    public SignPkcs1HashBatchTask(
        CertSelector signer,
        ForwardingReporter reporter,
        ArrayList<String> hashes) {

        super(signer, reporter);
        this.signer = signer;
        this.hashes = hashes;
    }

    @Override
    public final void execute() {
        CertSelector.LOG.infoArg(hashes, "signPkcs1FromHashBatch: {}");
        if (hashes.isEmpty()) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }
        // An empty string anywhere in the list rejects the whole batch before any hex is parsed.
        for (String hash : hashes) {
            if (TextUtils.isEmpty(hash)) {
                fail(ResultCode.INVALID_PARAM);
                return;
            }
        }
        if (signer.selectedCert == null) {
            fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }

        final ArrayList<byte[]> hashesBytes = new ArrayList<>();
        // Indices are kept, so hashesBytes.get(i) holds the bytes of hashes.get(i). There are no
        // flags here, so no text encoding or output form is chosen.
        for (int i = 0; i < hashes.size(); i++) {
            hashesBytes.add(i, CharTable.fromHex(hashes.get(i)));
        }

        final CertDetail cert = signer.selectedCert;
        if (CertManager.LOG.isDebugEnabled()) {
            CertManager.LOG.debugArg(cert, "signPkcs1FromHashBatch, cert: {}");
        }
        ArrayList<String> signatures;
        try {
            // CertSigner returns the signatures already as strings, and respFromArray combines
            // them unchanged; no count check follows.
            signatures = CertSigner.signPkcs1WithTwca(cert.key, cert.encPwd, hashesBytes);

            CertManager.LOG.infoMsg("signPkcs1FromHashBatch: signPkcs1FromHashBatch ok");
        } catch (CryptoException e) {
            CertManager.LOG.error("signPkcs1FromHashBatch: ", e);
            signatures = null;
        }
        if (signatures == null) {
            fail(ResultCode.SIGN_ERROR);
            return;
        }

        final String out = SignatureUtils.respFromArray(signatures);
        String certFingerprint = null;
        // A digest failure leaves certFingerprint null but does not stop the reply.
        try {
            certFingerprint = CharTable.toHex(CryptoUtils.digest(cert.cert));
        } catch (CryptoException e) {
            CertSelector.LOG.error("signPkcs1FromHash calculate cert hash error: ", e);
        }

        SignedMap resp_map = new SignedMap(0);
        resp_map.setSignature(out);
        resp_map.setState(cert.state);
        resp_map.setSerialNumber(cert.sn);
        resp_map.setCommonName(cert.cn);
        resp_map.setIssuerDn(cert.issdn);
        resp_map.setSubdomainName(cert.subdn);
        resp_map.setNotAfter(cert.notAfter);
        resp_map.setNotBefore(cert.notBefore);
        resp_map.setCertB64(Base64.encodeToString(cert.cert, Base64.NO_WRAP)
);
        resp_map.setCertName(cert.certName);
        resp_map.setCertFingerprint(certFingerprint);
        succeed(resp_map);
    }
}
