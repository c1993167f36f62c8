/*
 * Signs a batch of text messages with the selected certificate's key through
 * CertSigner.signPkcs1Batch and replies with the signatures, combined by
 * SignatureUtils.respFromArray, plus the certificate's details. execute first rejects an empty
 * batch, an empty item or a missing certificate. It then turns each message into bytes, asks for
 * one signature per message and formats each one as hex or Base64. Every failure is reported
 * through fail with a ResultCode and ends the call; success goes through succeed with a SignedMap.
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

import org.bouncycastle.util.Arrays;

public final class SignPkcs1BatchTask extends SignTask {

    public final CertSelector signer;
    public final long flags;
    public final ArrayList<String> messages;

    public SignPkcs1BatchTask(
        CertSelector signer,
        ForwardingReporter handler,
        long flags,
        ArrayList<String> messages) {

        super(signer, handler);
        this.signer = signer;
        this.flags = flags;
        this.messages = messages;
    }

    @Override
    public final void execute() {
        CertSelector.LOG.info("signPkcs1Batch({}): {}", flags, messages);
        final ArrayList<String> messages = this.messages;
        // An empty list fails before the certificate is checked, so INVALID_PARAM wins over
        // SIGNER_NOT_SELECTED.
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
            // Bit 0x1 takes priority: flags 0x3 encode as UTF-16LE, flags 0x2 as Big5, and with
            // neither bit set the default encoding is used.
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
            CertManager.LOG.debug("signPkcs1Batch, cert: {}, flags: {}", cert, Long.toHexString(flags));
        }
        ArrayList<byte[]> sigList;
        String signature;
        // 0x100: Base64 output instead of hex, 0x400: byte-reverse the raw signature
        boolean isDER = (flags & 0x100L) == 0x100L;
        boolean needSwap = (flags & 0x400L) == 0x400L;
        // The adapter's target is the CipherParams passed to the signer; bit 0x2000 switches its
        // flag on or off before signing.
        CallbackAdapter paramsBuilder = CipherParams.createDefault();
        if ((flags & 0x2000L) == 0x2000L) {
            paramsBuilder.enableFlag();
        } else {
            paramsBuilder.disableFlag();
        }
        // A CryptoException is logged and folded into the null check below, so the caller only
        // sees SIGN_ERROR.
        try {
            sigList = CertSigner.signPkcs1Batch(cert.key, cert.encPwd, messageBuf, (CipherParams) paramsBuilder.target);

            CertManager.LOG.infoMsg("signPkcs1Batch ok");
        } catch (CryptoException e) {
            CertManager.LOG.error("signPkcs1Batch error: ", e);
            sigList = null;
        }
        if (sigList == null) {
            fail(ResultCode.SIGN_ERROR);
            return;
        }

        ArrayList<String> signatures = new ArrayList<>();
        // Worked cases: flags 0x100 give Base64, 0x400 give reversed bytes in hex, 0x500 give
        // reversed bytes in Base64, and 0 gives plain hex.
        for (byte[] sigBuf : sigList) {
            if (!needSwap && isDER) {
                String signatureIn64 = Base64.encodeToString(sigBuf, Base64.NO_WRAP);
                signatures.add(signatureIn64);
                continue;
            }
            if (needSwap) {
                sigBuf = Arrays.reverse(sigBuf);
            }
            if (!isDER) {
                String signatureIn64 = CharTable.toHex(sigBuf);
                signatures.add(signatureIn64);
            } else {
                String signatureIn64 = Base64.encodeToString(sigBuf, Base64.NO_WRAP);
                signatures.add(signatureIn64);
            }
        }
        // Each message must yield exactly one signature; a count mismatch fails the whole batch
        // rather than returning a partial list.
        if (signatures.size() != messageBuf.size()) {
            fail(ResultCode.SIGN_ERROR);
            return;
        }

        signature = SignatureUtils.respFromArray(signatures);
        String certFingerprint = null;
        // A failed certificate digest is only logged; the reply still succeeds with a null
        // fingerprint.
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
