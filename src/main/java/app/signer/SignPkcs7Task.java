/*
 * Signs one text message with the selected certificate and replies with a Base64 signature plus
 * the certificate's details. When keyStore is 1, execute gets a java.security.Signature from
 * DeviceKeyStore and checks biometric readiness. It then posts a BiometricPrompt to the main
 * looper, hands the message bytes and Signature to a BiometricCallback, and returns without
 * calling succeed. For other key stores it signs through CertSigner.signPkcs7Batch with a one-item
 * list and replies at once, building the reply with resultOf.
 */
package app.signer;

import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import com.pelvovan.beepay.MainActivity;

import app.cert.CertManager;
import codec.CharTable;
import crypto.CryptoException;
import crypto.CryptoUtils;
import model.CertDetail;
import app.security.DeviceKeyStore;
import failures.ErrorReporter;
import device.keys.CertSigner;
import device.keys.CipherParams;

import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;

public final class SignPkcs7Task extends SignTask {

    public final CertSelector signer;
    public final String message;
    public final long flags;
    public final MainActivity activity;

    public SignPkcs7Task(
        CertSelector signer,
        ForwardingReporter reporter,
        String message,
        long flags,
        MainActivity activity) {

        super(signer, reporter);
        this.signer = signer;
        this.message = message;
        this.flags = flags;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        CertSelector.LOG.infoArg(message, "signPkcs7: {}");
        // A null message becomes empty and then fails the check below with INVALID_PARAM, the same
        // as an empty one.
        String messageNonnull = CertSelector.nullToEmpty(message);
        if (TextUtils.isEmpty(messageNonnull)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }
        if (signer.selectedCert == null) {
            fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }

        // flag bits 0x1 and 0x2 select how the message text is turned into bytes
        byte[] messageBuf;
        if ((flags & 1L) == 1L) {
            messageBuf = CharTable.toUtf16LeBytes(messageNonnull);
        } else if ((flags & 2L) == 2L) {
            messageBuf = CharTable.toBig5Bytes(messageNonnull);
        } else {
            messageBuf = CharTable.encodeDefault(messageNonnull);
        }
        final CertDetail cert = signer.selectedCert;
        // keyStore 1 takes the device-key path; any other value falls through to the signing
        // below.
        if (cert.keyStore == 1) {
            try {
                // Without an activity no BiometricPrompt can be built, so this fails with
                // INVALID_PARAM before touching the key store.
                if (activity == null) {
                    fail(ResultCode.INVALID_PARAM);
                    return;
                }

                // Devices below Android 7.0 (API 24) are rejected with BIOMETRIC_DEVICE_CHECK.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    fail(ResultCode.BIOMETRIC_DEVICE_CHECK);
                    return;
                }

                // The returned map's "signature" entry is the Signature to use, and its
                // "isUserAuthenticationRequired" entry decides which prompt is shown. A
                // CryptoException or IllegalArgumentException from here lands in the catch below.
                HashMap<String, Object> keyResult = DeviceKeyStore.getInstance().prepareSignature(flags, signer.selectedCert.keyLabel);
                Signature sig = (Signature)keyResult.get("signature");
                boolean isUserAuthenticationRequired = (Boolean)keyResult.get("isUserAuthenticationRequired");
                // Any result other than OK from the biometric check is passed on unchanged.
                ResultCode resultCode = CertSelector.checkBiometric(signer, activity, isUserAuthenticationRequired);
                if (ResultCode.OK != resultCode) {
                    fail(resultCode);
                    return;
                }

                // The callback gets this task, the authentication flag, the message bytes and the
                // Signature; execute itself produces no signature on this path.
                BiometricCallback callback = new BiometricCallback(this, isUserAuthenticationRequired, messageBuf, sig, 0);
                final BiometricPrompt biometricPrompt = new BiometricPrompt(activity, callback);

                // When authentication is required, the prompt has a negative button and its
                // runnable also gets the Signature. Otherwise neither is given, and a different
                // authenticator set is allowed.
                if (isUserAuthenticationRequired) {
                    final BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
                    promptBuilder.setTitle("\u78ba\u8a8d\u60a8\u7684\u8eab\u5206\u4ee5\u9032\u884c\u6191\u8b49\u4f5c\u696d");
                    promptBuilder.setNegativeButtonText("\u53d6\u6d88");
                    promptBuilder.setAllowedAuthenticators(15);
                    final BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();
                    // The prompt is posted to the main looper because BiometricPrompt must be
                    // shown from the main thread; execute then returns with nothing sent yet.
                    ErrorReporter.newHandler(Looper.getMainLooper()).post(new RunnableTask(this, biometricPrompt, promptInfo, sig, 0));
                } else {
                    final BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
                    promptBuilder.setTitle("\u78ba\u8a8d\u60a8\u7684\u8eab\u5206\u4ee5\u9032\u884c\u6191\u8b49\u4f5c\u696d");
                    promptBuilder.setAllowedAuthenticators(32768);
                    final BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();
                    ErrorReporter.newHandler(Looper.getMainLooper()).post(new TaskRunner(this, biometricPrompt, promptInfo, 0));
                }
                return;
            } catch (CryptoException | IllegalArgumentException e) {
                CertSelector.LOG.error("MakeCsr.GenKeyStep error: ", e);
                // A CryptoException's message is used as a result code through
                // ResultCode.fromCode; an IllegalArgumentException always maps to SIGN_ERROR.
                if (e instanceof CryptoException) {
                    String code = ((CryptoException)e).getMessage();
                    fail(ResultCode.fromCode(code));
                } else {
                    fail(ResultCode.SIGN_ERROR);
                }
                return;
            }
        }

        if (CertManager.LOG.isDebugEnabled()) {
            CertManager.LOG.debug("signPkcs7, cert: {}, flags: {}", cert, Long.toHexString(flags));
        }
        // The CipherParams target gets detached and the 0x2000 flag before the call;
        // signPkcs7Batch then receives a one-element list, and element 0 is its signature.
        CallbackAdapter paramsBuilder = CipherParams.createDefault();
        // Bit 0x400 asks for a detached signature. The PKCS#1 batch handles this bit differently.
        if ((flags & 0x400L) == 0x400L) {
            ((CipherParams) paramsBuilder.target).detached = true;
        }
        if ((flags & 0x2000L) == 0x2000L) {
            paramsBuilder.enableFlag();
        } else {
            paramsBuilder.disableFlag();
        }

        String pkcs7Sig;
        try {
            byte[] sigBuf = (byte[]) CertSigner.signPkcs7Batch(cert.key, cert.encPwd, cert.cert,
                    Arrays.asList(new byte[][]{messageBuf}), (CipherParams) paramsBuilder.target).get(0);
            CertManager.LOG.infoMsg("signPkcs7: signPkcs7 ok");
            pkcs7Sig = Base64.encodeToString(sigBuf, Base64.NO_WRAP);
        } catch (CryptoException e) {
            CertManager.LOG.error("signPkcs7: ", e);
            pkcs7Sig = null;
        }
        if (pkcs7Sig == null) {
            fail(ResultCode.SIGN_ERROR);
            return;
        }

        succeed(resultOf(pkcs7Sig, cert, "signPkcs7"));
    }

    /**
     * The reply of a signing job (job names it in the log): the signature with the details of the
     * certificate. SignPkcs1Task replies with it too.
     */
    public static SignedMap resultOf(String pkcs7Sig, CertDetail cert, String job) {
        // If the certificate digest fails, the reply is still built and certFingerprint stays
        // null.
        String certFingerprint = null;
        try {
            certFingerprint = CharTable.toHex(CryptoUtils.digest(cert.cert));
        } catch (CryptoException e) {
            CertSelector.LOG.error(job + " calculate cert hash error: ", e);
        }

        SignedMap resp_map = new SignedMap(0);
        resp_map.setSignature(pkcs7Sig);
        resp_map.setState(cert.state);
        resp_map.setSerialNumber(cert.sn);
        resp_map.setCommonName(cert.cn);
        resp_map.setIssuerDn(cert.issdn);
        resp_map.setSubdomainName(cert.subdn);
        resp_map.setNotAfter(cert.notAfter);
        resp_map.setNotBefore(cert.notBefore);
        resp_map.setCertB64(Base64.encodeToString(cert.cert, Base64.NO_WRAP));
        resp_map.setCertName(cert.certName);
        resp_map.setCertFingerprint(certFingerprint);
        return resp_map;
    }
}
