/*
 * Receives BiometricPrompt outcomes and turns each one into a result on the task it was built
 * with, choosing the branch by mode. On success, the signing modes get a Signature either from the
 * prompt's CryptoObject or from the one passed in. They sign payload through CertManager and
 * complete the task with a SignedMap built from the selected certificate. The decrypt mode opens
 * payload with a stored key handle and succeeds with the index and the text. Errors fail the task
 * with a ResultCode, while failed single attempts are at most logged.
 */
package app.signer;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;
import app.security.DeviceKeyStore;
import codec.CharTable;
import crypto.CryptoException;
import crypto.CryptoUtils;
import app.cert.CertManager;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.AbstractMap;

/**
 * Finishes a biometric step. Mode 0 signs via signPkcs7Hw for SignPkcs7Task, mode 1 decrypts a
 * stored item for BiometricSignTask, and any other mode signs via signPkcs1Hw for
 * SignPkcs1Task. The task must match the mode, or the casts fail.
 */
public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    /**
     * Holds a Signature in the signing modes and a Long key handle in mode 1; the success handler
     * casts it to match.
     */
    public final Object signature;
    public final byte[] payload;
    public final SignTask task;
    /**
     * When true, the signing branches ignore the signature field and take the Signature from the
     * prompt's CryptoObject instead.
     */
    public boolean useHardwareKey;

    /**
     * Used for the signing modes, with mode stored as given, so the caller must pair 0 with a
     * SignPkcs7Task and any value other than 0 or 1 with a SignPkcs1Task.
     */
    public BiometricCallback(final SignTask signTask, final boolean hardware, final byte[] payload, final Signature signature, final int mode) {
        this.mode = mode;
        this.task = signTask;
        this.useHardwareKey = hardware;
        this.payload = payload;
        this.signature = signature;
    }

    /**
     * Sets up the decrypt mode: keyHandle is kept in the signature field and the hardware flag
     * starts off.
     */
    public BiometricCallback(final BiometricSignTask biometricSignTask, final Long keyHandle, final byte[] payload) {
        this.mode = 1;
        this.task = biometricSignTask;
        this.signature = keyHandle;
        this.payload = payload;
        this.useHardwareKey = false;
    }

    @Override
    public final void onAuthenticationError(final int errorCode, final CharSequence errString) {
        // In the signing modes, codes 13 and 10 count as cancellation and every other code is
        // reported as SIGN_ERROR.
        switch (mode) {
            default: {
                CertSelector.LOG.warn("onAuthenticationError. errorCode: {}, errString: {}", errorCode, errString);
                final SignPkcs1Task hardwareTask = (SignPkcs1Task) this.task;
                ResultCode code = ResultCode.SIGN_ERROR;
                if (errorCode == 13 || errorCode == 10) {
                    code = ResultCode.OPERATION_CANCELED;
                }
                hardwareTask.fail(code);
                return;
            }
            case 1: {
                CertSelector.LOG.errorFormat("Authentication error: {}, {}", errorCode, errString);
                if (errorCode == 13 || errorCode == 10) {
                    // In mode 1, codes 13 and 10 do not fail the task here; instead a
                    // DispatchRunnable holding this callback is posted to the main thread after
                    // 300 ms.
                    new Handler(Looper.getMainLooper()).postDelayed(new DispatchRunnable(0, this), 300L);
                    return;
                }
                // Any other error code fails the decrypt task with BIOMETRIC_AUTH_FAIL.
                final BiometricSignTask biometricTask = (BiometricSignTask) this.task;
                if (errorCode == 7 || errorCode == 9) {
                    biometricTask.fail(ResultCode.BIOMETRIC_AUTH_FAIL);
                    return;
                }
                biometricTask.fail(ResultCode.BIOMETRIC_AUTH_FAIL);
                return;
            }
            case 0: {
                CertSelector.LOG.warn("onAuthenticationError. errorCode: {}, errString: {}", errorCode, errString);
                final SignPkcs7Task pkcs7Task = (SignPkcs7Task) this.task;
                ResultCode code = ResultCode.SIGN_ERROR;
                if (errorCode == 13 || errorCode == 10) {
                    code = ResultCode.OPERATION_CANCELED;
                }
                pkcs7Task.fail(code);
            }
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // Only modes 0 and 2 log a failed attempt, and no task is failed here; mode 1 and values
        // above 2 do nothing.
        switch (this.mode) {
            case 0:
                CertSelector.LOG.info("onAuthenticationFailed.");
                break;
            case 2:
                CertSelector.LOG.info("onAuthenticationFailed.");
                break;
        }
    }

    @Override
    public final void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult authenticationResult) {
        String sigB64 = null;
        final byte[] payload = this.payload;
        // In mode 1 this Object is cast to long, which unboxes the stored Long and throws if it is
        // null.
        final Object signature = this.signature;
        switch (this.mode) {
            case 0: {
                final SignPkcs7Task pkcs7Task = (SignPkcs7Task) this.task;
                CertSelector.LOG.info("onAuthenticationSucceeded.");
                try {
                    // With the hardware flag set, the prompt's CryptoObject supplies the
                    // Signature; otherwise the one given to the constructor is used. Any exception
                    // in this block fails the task with SIGN_ERROR.
                    if (this.useHardwareKey) {
                        final Signature cryptoSignature = authenticationResult.getCryptoObject().getSignature();
                        // getClass() only forces a NullPointerException when certDb is null; its
                        // result is discarded.
                        pkcs7Task.signer.certDb.getClass();
                        sigB64 = CertManager.signPkcs7Hw(cryptoSignature, pkcs7Task.signer.selectedCert, payload, pkcs7Task.flags);
                    } else {
                        pkcs7Task.signer.certDb.getClass();
                        sigB64 = CertManager.signPkcs7Hw((Signature) signature, pkcs7Task.signer.selectedCert, payload, pkcs7Task.flags);
                    }
                    CertSelector.LOG.debugValue(sigB64, "sig_b64: {}");
                } catch (Exception e) {
                    CertSelector.LOG.error("sign pkcs1 with hardware error: ", e);
                    pkcs7Task.fail(ResultCode.SIGN_ERROR);
                    return;
                }
                // A digest failure is only logged, so the task still completes, with a null
                // fingerprint.
                String thumbprint = null;
                try {
                    thumbprint = CharTable.encode(CryptoUtils.digest(pkcs7Task.signer.selectedCert.cert));
                } catch (CryptoException e2) {
                    CertSelector.LOG.error("signPkcs1 calculate cert hash error: ", e2);
                }
                // Filled from the selected certificate, with the certificate bytes added as Base64
                // without line breaks.
                final SignedMap signed = new SignedMap(0);
                signed.setSignature(sigB64);
                signed.setSerialNumber(pkcs7Task.signer.selectedCert.sn);
                signed.setSubdomainName(pkcs7Task.signer.selectedCert.subdn);
                signed.setIssuerDn(pkcs7Task.signer.selectedCert.issdn);
                signed.setNotBefore(pkcs7Task.signer.selectedCert.notBefore);
                signed.setNotAfter(pkcs7Task.signer.selectedCert.notAfter);
                signed.setState(pkcs7Task.signer.selectedCert.state);
                signed.setCommonName(pkcs7Task.signer.selectedCert.cn);
                signed.setCertB64(Base64.encodeToString(pkcs7Task.signer.selectedCert.cert, Base64.NO_WRAP));
                signed.setCertName(pkcs7Task.signer.selectedCert.certName);
                signed.setCertFingerprint(thumbprint);
                pkcs7Task.complete(signed);
                break;
            }
            case 1: {
                final BiometricSignTask biometricTask = (BiometricSignTask) this.task;
                this.useHardwareKey = true;
                try {
                    // The decrypted bytes are read as UTF-8 and returned under item, with the
                    // task's keyId under idx. Any exception, including a null handle, fails the
                    // task with BIOMETRIC_LOAD_NOT_ALLOWED.
                    final byte[] decrypt = DeviceKeyStore.getInstance().decryptAes((long) signature, payload);
                    final AbstractMap resultMap = new ResultMap();
                    resultMap.put("idx", biometricTask.keyId);
                    final String s = new String(decrypt, StandardCharsets.UTF_8);
                    resultMap.put("item", s);
                    biometricTask.succeed(resultMap);

                    return;
                } catch (Exception e3) {
                    CertSelector.LOG.error("", e3);
                    biometricTask.fail(ResultCode.BIOMETRIC_LOAD_NOT_ALLOWED);
                    return;
                }
            }
            default: {
                // Same flow as mode 0, but signs through signPkcs1Hw, which takes no certificate.
                final SignPkcs1Task hardwareTask = (SignPkcs1Task) this.task;
                try {
                    if (this.useHardwareKey) {
                        final Signature cryptoSignature = authenticationResult.getCryptoObject().getSignature();
                        hardwareTask.signer.certDb.getClass();
                        sigB64 = CertManager.signPkcs1Hw(cryptoSignature, payload, hardwareTask.flags);
                    } else {
                        hardwareTask.signer.certDb.getClass();
                        sigB64 = CertManager.signPkcs1Hw((Signature) signature, payload, hardwareTask.flags);
                    }
                    CertSelector.LOG.debugValue(sigB64, "sig_b64: {}");
                } catch (Exception e) {
                    CertSelector.LOG.error("sign pkcs1 with hardware error: ", e);
                    hardwareTask.fail(ResultCode.SIGN_ERROR);
                    return;
                }
                // As in mode 0, a hash error leaves the fingerprint null without failing the task.
                String thumbprint = null;
                try {
                    thumbprint = CharTable.encode(CryptoUtils.digest(hardwareTask.signer.selectedCert.cert));
                } catch (CryptoException e5) {
                    CertSelector.LOG.error("signPkcs1 calculate cert hash error: ", e5);
                }
                final SignedMap signed = new SignedMap(0);
                signed.setSignature(sigB64);
                signed.setSerialNumber(hardwareTask.signer.selectedCert.sn);
                signed.setSubdomainName(hardwareTask.signer.selectedCert.subdn);
                signed.setIssuerDn(hardwareTask.signer.selectedCert.issdn);
                signed.setNotBefore(hardwareTask.signer.selectedCert.notBefore);
                signed.setNotAfter(hardwareTask.signer.selectedCert.notAfter);
                signed.setState(hardwareTask.signer.selectedCert.state);
                signed.setCommonName(hardwareTask.signer.selectedCert.cn);
                signed.setCertB64(Base64.encodeToString(hardwareTask.signer.selectedCert.cert, Base64.NO_WRAP));
                signed.setCertName(hardwareTask.signer.selectedCert.certName);
                signed.setCertFingerprint(thumbprint);
                hardwareTask.complete(signed);
                break;
            }
        }
    }

    /**
     * Picks the branch in all three callbacks; set by the constructors and never changed
     * afterwards.
     */
    public final int mode;
}
