/*
 * Signs one message as PKCS#1 for the selected certificate and reports the encoded signature.
 * execute normalises and encodes the text, then takes one of two paths. A key-store certificate
 * goes to signWithHardwareKey, which prepares a Signature and posts a biometric prompt, so its
 * result arrives later through BiometricCallback. Any other certificate is signed on the spot by
 * CertSigner, then optionally reversed and encoded before complete. Each early failure calls fail
 * with one code and returns.
 */
package app.signer;

import android.os.Build;
import android.os.Looper;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import com.pelvovan.beepay.MainActivity;

import app.cert.CertManager;
import app.security.DeviceKeyStore;
import codec.CharTable;
import crypto.CryptoException;
import device.keys.CertSigner;
import device.keys.CipherParams;
import model.CertDetail;

import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Signs one message as PKCS#1 with the selected certificate. A software key is its key set
 * (CertDetail.key, opened by encPwd); a key in the key store (keyStore 1) signs after the biometric
 * prompt, through BiometricCallback's PKCS#1 mode. Flags as in the other signing tasks: 0x1/0x2 the
 * text encoding, 0x100 Base64 instead of hex, 0x400 reversed signature bytes, 0x2000 SHA-256.
 */
public final class SignPkcs1Task extends SignTask {

    public final CertSelector signer;
    public final String message;
    public final long flags;
    public final MainActivity activity;

    public SignPkcs1Task(CertSelector signer, ForwardingReporter reporter, String message, long flags, MainActivity activity) {
        super(signer, reporter);
        this.signer = signer;
        this.message = message;
        this.flags = flags;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        CertSelector.LOG.infoArg(message, "signPkcs1: {}");
        // A message of "null" counts as empty here and fails as INVALID_PARAM.
        String messageNonnull = CertSelector.nullToEmpty(message);
        if (TextUtils.isEmpty(messageNonnull)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }
        final CertDetail cert = signer.selectedCert;
        if (cert == null) {
            fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }

        byte[] messageBuf;
        // Bit 0x1 is tested first, so flags 0x3 encode as UTF-16LE, not Big5.
        if ((flags & 1L) == 1L) {
            messageBuf = CharTable.toUtf16LeBytes(messageNonnull);
        } else if ((flags & 2L) == 2L) {
            messageBuf = CharTable.toBig5Bytes(messageNonnull);
        } else {
            messageBuf = CharTable.encodeDefault(messageNonnull);
        }

        // Returns without reporting here: the hardware path reports by itself once the prompt is
        // answered.
        if (cert.keyStore == 1) {
            signWithHardwareKey(cert, messageBuf);
            return;
        }

        if (CertManager.LOG.isDebugEnabled()) {
            CertManager.LOG.debug("signPkcs1, cert: {}, flags: {}", cert, Long.toHexString(flags));
        }
        CallbackAdapter paramsBuilder = CipherParams.createDefault();
        // Only bit 0x2000 goes into the cipher parameters; the other flags act on the message and
        // on the output in this method.
        if ((flags & 0x2000L) == 0x2000L) {
            paramsBuilder.enableFlag();
        } else {
            paramsBuilder.disableFlag();
        }
        byte[] sigBuf;
        try {
            // The batch signer is reused with a one-element list, so element 0 is this message's
            // signature.
            ArrayList sigList = CertSigner.signPkcs1Batch(cert.key, cert.encPwd,
                    Arrays.asList(new byte[][]{messageBuf}), (CipherParams) paramsBuilder.target);
            sigBuf = (byte[]) sigList.get(0);
            CertManager.LOG.infoMsg("signPkcs1: signPkcs1 ok");
        } catch (CryptoException e) {
            CertManager.LOG.error("signPkcs1: ", e);
            fail(ResultCode.SIGN_ERROR);
            return;
        }
        // Reversal happens before encoding: signature bytes 01 02 03 give hex "030201".
        if ((flags & 0x400L) == 0x400L) {
            sigBuf = org.bouncycastle.util.Arrays.reverse(sigBuf);
        }
        // NO_WRAP keeps the Base64 result on one line, with no line breaks inside it.
        String signature = (flags & 0x100L) == 0x100L
                ? Base64.encodeToString(sigBuf, Base64.NO_WRAP)
                : CharTable.toHex(sigBuf);
        complete(SignPkcs7Task.resultOf(signature, signer.selectedCert, "signPkcs1"));
    }

    /**
     * Prepares the key store Signature and posts the prompt; BiometricCallback (mode 2) signs and
     * reports after the user's answer.
     */
    public final void signWithHardwareKey(CertDetail cert, byte[] messageBuf) {
        // The prompt needs the activity as its host, so without one nothing is prepared.
        if (activity == null) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }
        // Devices below Android N are refused before the key store is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            fail(ResultCode.BIOMETRIC_DEVICE_CHECK);
            return;
        }
        try {
            HashMap keyResult = DeviceKeyStore.getInstance().prepareSignature(flags, cert.keyLabel);
            Signature sig = (Signature) keyResult.get("signature");
            // A missing or non-Boolean entry throws here and ends in the catch below as
            // SIGN_ERROR, because it is not a CryptoException.
            boolean isUserAuthenticationRequired = (Boolean) keyResult.get("isUserAuthenticationRequired");
            ResultCode resultCode = CertSelector.checkBiometric(signer, activity, isUserAuthenticationRequired);
            if (ResultCode.OK != resultCode) {
                fail(resultCode);
                return;
            }
            BiometricCallback callback = new BiometricCallback(this, isUserAuthenticationRequired, messageBuf, sig, 2);
            BiometricPrompt biometricPrompt = new BiometricPrompt(activity, callback);
            BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("\u78ba\u8a8d\u60a8\u7684\u8eab\u5206\u4ee5\u9032\u884c\u6191\u8b49\u4f5c\u696d");
            // BiometricPrompt has to be started on the main thread, while this method runs on the
            // worker, so the start is posted.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // When user authentication is required, the prompt gets a negative button and
            // RunnableTask receives the Signature. Otherwise TaskRunner starts it in mode 3
            // without the Signature.
            if (isUserAuthenticationRequired) {
                promptBuilder.setNegativeButtonText("\u53d6\u6d88").setAllowedAuthenticators(15);
                mainHandler.post(new RunnableTask(this, biometricPrompt, promptBuilder.build(), sig, 2));
            } else {
                promptBuilder.setAllowedAuthenticators(32768);
                mainHandler.post(new TaskRunner(this, biometricPrompt, promptBuilder.build(), 3));
            }
        } catch (Exception e) {
            // DeviceKeyStore reports key store failures as CryptoException with the code as text.
            CertSelector.LOG.error("signPkcs1 prepare hardware key error: ", e);
            // fromCode may find no code for the message; in that case, and for any other
            // exception, the page gets SIGN_ERROR.
            ResultCode code = e instanceof CryptoException ? ResultCode.fromCode(e.getMessage()) : null;
            fail(code != null ? code : ResultCode.SIGN_ERROR);
        }
    }
}
