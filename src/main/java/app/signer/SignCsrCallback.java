/*
 * Finishes CSR creation for MakeCsrTask once a BiometricPrompt completes. On success it builds the
 * request info from the user id and public key and signs it with a Signature. It then builds the
 * CSR, records the key hash on the request, stores the request as a temporary key and sends the
 * CSR in Base64. Errors from the prompt, from signing or from storage end the task through fail
 * with a ResultCode.
 */
package app.signer;

import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import java.io.IOException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;

import app.security.DeviceKeyStore;
import app.cert.filter.FilterException;
import crypto.CryptoException;
import device.keys.CertSigner;
import model.CertRequest;

public final class SignCsrCallback extends BiometricPrompt.AuthenticationCallback {
	public final MakeCsrTask task;
	public final CertRequest csrInfo;
	public final PublicKey publicKey;
	public final boolean useCryptoObject;
	public final Signature signature;

	public SignCsrCallback(MakeCsrTask task, CertRequest csrInfo, PublicKey publicKey, boolean useCryptoObject, Signature signature) {
		this.task = task;
		this.csrInfo = csrInfo;
		this.publicKey = publicKey;
		this.useCryptoObject = useCryptoObject;
		this.signature = signature;
	}

	@Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        CertSelector.LOG.debug("onAuthenticationError. errorCode: {}, errString: {}", errorCode, errString);
        MakeCsrTask upper = this.task;
        // Codes 13 and 10 are reported as OPERATION_CANCELED; every other prompt error is reported
        // as GEN_KEY_IN_HARDWARE_ERROR.
        if (13 == errorCode || 10 == errorCode)
            upper.fail(ResultCode.OPERATION_CANCELED);
        else
            upper.fail(ResultCode.GEN_KEY_IN_HARDWARE_ERROR);
    }

    @Override
    public final void onAuthenticationFailed() {
        // A rejected attempt is only logged and does not end the task, which keeps waiting for a
        // later success or error callback.
        CertSelector.LOG.verbose("onAuthenticationFailed.");
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        CertRequest csrInfo = this.csrInfo;
        MakeCsrTask upper = this.task;

        String csrB64;
        try {
            CertificationRequestInfo csrInfo2 = CertSigner
                    .buildCsrInfo(csrInfo.userId, this.publicKey);
            byte[] encodedCsrInfo = CertSigner.encodeCsrInfo(csrInfo2);

            byte[] signature;
            // With useCryptoObject set, the Signature comes from the result's crypto object;
            // otherwise the Signature given to the constructor is used.
            if (this.useCryptoObject) {
                DeviceKeyStore st = DeviceKeyStore.getInstance();
                Signature signature2 = result.getCryptoObject().getSignature();
                signature = st.signData(signature2, encodedCsrInfo);
            } else {
                DeviceKeyStore st = DeviceKeyStore.getInstance();
                Signature signature2 = this.signature;
                signature = st.signData(signature2, encodedCsrInfo);
            }
            CertSelector.LOG.debugValue(Base64.encodeToString(signature, Base64.NO_WRAP), "signedData: {}");
            ASN1Object csr = CertSigner.buildCertificationRequest(csrInfo2, signature);
            // keyHash is set on the shared request before insertTempKey below, so the stored
            // record carries it.
            csrInfo.keyHash = CertSigner
                    .getCsrPublicKeyBase64(csr.getEncoded());
            csrB64 = Base64.encodeToString(csr.getEncoded(), Base64.NO_WRAP);
            if (csrB64 == null) {
                throw new CryptoException("make csr fail.");
            }
            CertSelector.LOG.debugValue(csrB64, "csr: {}");

		} catch (IOException | CryptoException | IllegalArgumentException ex) {
			CertSelector.LOG.error("MakeCsr.SignCsrStep error: ", ex);
			if (ex instanceof CryptoException) {
				// A CryptoException whose message matches a known result code is reported as that
				// code. Any other failure in this block becomes GEN_KEY_IN_HARDWARE_ERROR.
				ResultCode resultCode = ResultCode.fromCode(ex.getMessage());
				if (resultCode != null) {
                    upper.fail(resultCode);
					return;
				}
			}
            upper.fail(ResultCode.GEN_KEY_IN_HARDWARE_ERROR);
			return;
		}
		CertSelector.LOG.notice("MakeCsr.SignCsrStep: ok");

        try {
            // The key is stored only after signing has succeeded, so a failed signature leaves no
            // temporary key behind, and the CSR is sent only once storing also succeeds.
            upper.certService.certDb.certStore.insertTempKey(csrInfo);
        } catch (FilterException ex) {
			CertSelector.LOG.error("MakeCsr.StoreKeyStep error: ", ex);
			upper.fail(ResultCode.STORE_KEY_ERROR);
			return;
		}
		CertSelector.LOG.notice("MakeCsr.StoreKeyStep: ok");

        final Map<String, Object> adapter = new HashMap<>();
        adapter.put("csr", csrB64);
        upper.selector.resultMapper.sendResult(upper.reporter, ResultCode.OK, adapter);

    }

}
