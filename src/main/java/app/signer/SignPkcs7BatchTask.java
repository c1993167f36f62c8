/*
 * Signs a batch of text messages through CertSigner.signPkcs7Batch, passing the selected
 * certificate along with its key and password. It replies with the Base64 signatures, combined
 * into one string, plus the certificate's details. Validation, text encoding by flag bits 0x1 and
 * 0x2, and the 0x2000 option follow the same steps as the PKCS#1 batch task.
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
import device.keys.CipherParams;

public final class SignPkcs7BatchTask extends SignTask {

    public final CertSelector signer;
    public final long flags;
    public final ArrayList<String> messages;

    public SignPkcs7BatchTask(
        CertSelector signer,
        ForwardingReporter reporter,
        long flags,
        ArrayList<String> messages) {

        super(signer, reporter);
        this.signer = signer;
        this.flags = flags;
        this.messages = messages;
    }

    @Override
    public final void execute() {
        CertSelector.LOG.info("signPkcs7Batch({}): {}", flags, messages);
        final ArrayList<String> messages = this.messages;
        // An empty list fails with INVALID_PARAM before the certificate is checked.
        if (messages.isEmpty()) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }
        
        for (String msg : messages) {
          if (TextUtils.isEmpty(msg)) {
              fail(ResultCode.INVALID_PARAM);
              return;
          }
        }

        if (signer.selectedCert == null) {
            fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }

        ArrayList<byte[]> messageBuf = new ArrayList<>();
        for (String msg : messages) {
            // Bit 0x1 wins when both encoding bits are set: flags 0x3 yield UTF-16LE bytes, 0x2
            // yields Big5, and 0 yields the default encoding.
            if ((flags & 1L) == 1L) {
                messageBuf.add(CharTable.toUtf16LeBytes(msg));
            } else if ((flags & 2L) == 2L) {
                messageBuf.add(CharTable.toBig5Bytes(msg));
            } else {
                messageBuf.add(CharTable.encodeDefault(msg));
            }
        }

        final CertDetail cert = signer.selectedCert;
        if (CertManager.LOG.isDebugEnabled()) {
            CertManager.LOG.debug("signPkcs7Batch, cert: {}, flags: {}", cert, Long.toHexString(flags));
        }
        // The adapter's target is the CipherParams handed to signPkcs7Batch, so detached and the
        // 0x2000 flag must be set on it before the call.
        CallbackAdapter paramsBuilder = CipherParams.createDefault();
        // Here 0x400 asks for a detached signature, unlike the PKCS#1 batch, which reverses
        // the output bytes itself.
        if ((flags & 0x400L) == 0x400L) {
            ((CipherParams) paramsBuilder.target).detached = true;
        }
        if ((flags & 0x2000L) == 0x2000L) {
            paramsBuilder.enableFlag();
        } else {
            paramsBuilder.disableFlag();
        }
        ArrayList<byte[]> sigList;
        // A CryptoException turns into a null list, which the next check reports as SIGN_ERROR.
        try {
            sigList = CertSigner.signPkcs7Batch(cert.key, cert.encPwd, cert.cert, messageBuf, (CipherParams) paramsBuilder.target);
            CertManager.LOG.infoMsg("signPkcs7Batch ok");
        } catch (CryptoException e) {
            CertManager.LOG.error("signPkcs7Batch error: ", e);
            sigList = null;
        }
        if (sigList == null) {
            fail(ResultCode.SIGN_ERROR);
            return;
        }

        ArrayList<String> signatures = new ArrayList<>();
        // No flag bit changes the output form here: every signature is Base64 without line breaks.
        for (byte[] b : sigList) {
            String sigInB64 = Base64.encodeToString(b, Base64.NO_WRAP);
            signatures.add(sigInB64);
        }
        // Each message must produce exactly one signature, or the whole batch fails with
        // SIGN_ERROR.
        if (signatures.size() != messageBuf.size()) {
            fail(ResultCode.SIGN_ERROR);
            return;
        }

        String signature = SignatureUtils.respFromArray(signatures);
        String certFingerprint = null;
        // A digest error is logged and leaves the fingerprint null; the reply still succeeds.
        try {
            certFingerprint = CharTable.toHex(CryptoUtils.digest(cert.cert));
        } catch (CryptoException e) {
            CertSelector.LOG.error("signPkcs7 calculate cert hash error: ", e);
        }

        SignedMap resp_map = new SignedMap(0);
        resp_map.setSignature(signature);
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
