/*
 * execute runs once per request: it validates the inputs, reads the options, then branches on the
 * key store. The hardware branch makes or reuses a device key and posts a biometric prompt to the
 * UI thread, handing the record, public key, auth flag and signature to SignCsrCallback. The
 * software branch encrypts the password with a device-feature key, builds the CSR, stores the
 * record and reports the CSR text.
 */
package app.signer;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import com.google.android.gms.internal.measurement.ValuePair;
import com.pelvovan.beepay.MainActivity;

import crypto.CryptoException;
import device.keys.CertSigner;
import device.keys.DeviceFeatureKeyProvider;
import model.WebInfo;
import model.CertRequest;
import app.security.DeviceKeyStore;
import app.cert.filter.FilterException;

import java.security.PublicKey;
import java.security.Signature;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Makes a key pair and CSR for a user and comNo, either in the device key store (hardware option)
 * or in software. It then stores the key record and reports the CSR. Every exit ends in finishWith
 * or sendResult, except the hardware prompt path, which hands the result to SignCsrCallback.
 */
public final class MakeCsrTask extends SignTask {

    public final CertSelector certService;
    /**
     * Zero fails validation; the software branch also needs a multiple of 1024, while the hardware
     * branch never passes it on.
     */
    public final int keySize;
    public final String userName;
    public final String comNo;
    public final String password;
    public final int signType;
    public final String extraOptions;
    /**
     * Read only by the hardware branch, for the activity check, the biometric check and the
     * prompt.
     */
    public final MainActivity activity;

    /**
     * @param extraOptions options for making the key, may be null; format = json
     */
    public MakeCsrTask(CertSelector certService, ForwardingReporter dialogHandler, int keySize, String userName, String comNo, String password, int signType, String extraOptions, MainActivity activity) {
        super(certService, dialogHandler);
        this.certService = certService;
        this.keySize = keySize;
        this.userName = userName;
        this.comNo = comNo;
        this.password = password;
        this.signType = signType;
        this.extraOptions = extraOptions;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        // Both are assigned only on the path that passes validation; every other path has returned
        // before they are read.
        CertRequest dbEntity;
        KeyOptions keyOptions;
        // The password is never logged; only "***" or null shows whether one was given.
        CertSelector.LOG.info("MakeCSR: {}, {}, {}, {}, {}, {}", keySize, userName, comNo, password == null ? null : "***", signType, extraOptions);
        // 0 means the key takes no password
        int keyUsage = signType == 1
                ? 3
                : signType == 2 ? 2 : signType == 3 ? 0 : 1;

        // keyUsage comes from signType as 1→3, 2→2, 3→0, anything else→1, so only signType 3
        // leaves keyPwd null.
        String uname = CertSelector.nullToEmpty(userName);
        // ou carries comNo and uname the user name through the rest of execute.
        String ou = CertSelector.nullToEmpty(comNo);
        // A null password becomes "" unless keyUsage is 0.
        String keyPwd = keyUsage != 0 ? CertSelector.nullToEmpty(password) : null;
        String keyOption = CertSelector.nullToEmpty(extraOptions);
        // userName and comNo must both be non-empty and keySize non-zero; otherwise the request
        // ends with INVALID_PARAM.
        if (!TextUtils.isEmpty(uname) && !TextUtils.isEmpty(ou) && keySize != 0) {
            // Null extraOptions became "" above, so both null and empty text take default
            // KeyOptions instead of being parsed.
            if (!TextUtils.isEmpty(keyOption)) {
                try {
                    // Malformed JSON fails the whole request instead of falling back to default
                    // options.
                    keyOptions = KeyOptions.fromJson(keyOption);
                } catch (JSONException e) {
                    CertSelector.LOG.warn("MakeCsr options parsing error", e);
                    finishWith(ResultCode.INVALID_PARAM);
                    return;
                }
            } else {
                keyOptions = new KeyOptions();
            }

            // A failed device-id reset is logged and ignored, and key creation continues.
            try {
                // This runs before the hardware and software checks, so a request that then fails
                // validation may already have reset the device id.
                if (keyOptions.isRenewDeviceId) {
                    // Keyed by comNo first, then userName.
                    certService.certDb.certStore.resetComUserDeviceId(ou, uname);
                }
            } catch (Exception e) {
                CertSelector.LOG.error("MakeCsr resetComUserDeviceId error", e);
            }

            if (keyOptions.isHardware) {
                // A hardware key needs this check on the activity to pass, an OK biometric result
                // and a non-empty keyLabel.
                if (util.CryptoHelpers.isFragmentActivity(activity)) {
                    // Any code but OK from checkBiometric is reported as is, before the label is
                    // checked.
                    final ResultCode resultCode = CertSelector.checkBiometric(certService, activity, keyOptions.isBio);
                    if (ResultCode.OK != resultCode) {
                        finishWith(resultCode);
                        return;
                    }

                    // The label names the device key both for making a new one and for reusing an
                    // old one, so it must be set.
                    if (TextUtils.isEmpty(keyOptions.keyLabel)) {
                        finishWith(ResultCode.INVALID_PARAM);
                        return;
                    }
                } else {
                    // BiometricPrompt needs a FragmentActivity, so without one the hardware branch
                    // cannot go on.
                    finishWith(ResultCode.INVALID_PARAM);
                    return;
                }
            } else {
                // Software key sizes must be multiples of 1024, e.g. 2048 passes and 1500 fails.
                if (keySize % 1024 != 0) {
                    finishWith(ResultCode.INVALID_KEY_BITS);
                    return;
                }

                // A non-empty password is required unless keyUsage is 0.
                if (keyUsage != 0 && TextUtils.isEmpty(keyPwd)) {
                    finishWith(ResultCode.PASSWORD_INVALID);
                    return;
                }
            }

            // The record is only built in memory here; nothing is stored until insertTempKey in
            // the software branch.
            dbEntity = new CertRequest();
            WebInfo deviceInfo = certService.webcom;
            // accountId falls back to 1 when no device info is loaded.
            dbEntity.tempKeySn = deviceInfo != null ? deviceInfo.sn : 1L;
            // csrUserId holds userName while userId holds comNo.
            dbEntity.csrUserId = uname;
            dbEntity.userId = ou;
            Integer errLimit = keyOptions.errLimit;
            // Without errLimit in the options, the entity keeps its own default.
            if (errLimit != null) {
                dbEntity.errLimit = errLimit;
            }

            // eraseKey, certName and keyLabel are copied from the options unchanged, null
            // included.
            dbEntity.eraseKey = keyOptions.isEraseKey;
            dbEntity.certName = keyOptions.certName;
            // The branch below tests this field, not keyOptions, with 1 for a device key and 0 for
            // a software key.
            dbEntity.keyStore = keyOptions.isHardware ? 1 : 0;
            dbEntity.keyLabel = keyOptions.keyLabel;
            // Hardware keys never count as having a password, even when keyPwd is set.
            dbEntity.pwdSet = dbEntity.keyStore == 0 && keyPwd != null;
            // Null when keyUsage is 0, as keyPwd is.
            dbEntity.plainPwd = keyPwd;
        } else {
            finishWith(ResultCode.INVALID_PARAM);
            return;
        }

        // The hardware path returns right after posting the prompt. SignCsrCallback finishes the
        // request later.
        if (dbEntity.keyStore == 1) {
            // Only CryptoException and IllegalArgumentException are caught below; any other
            // exception propagates out of execute.
            try {
                // isUseOldKey reuses the existing key under keyLabel instead of generating a new
                // EC key.
                PublicKey publicKey = keyOptions.isUseOldKey
                        ? DeviceKeyStore.getInstance().getPublicKey(dbEntity.keyLabel)
                        : DeviceKeyStore.getInstance().generateEccCertKey(dbEntity.keyLabel, keyOptions.isBio);
                // Logged once the public key exists, whether it was made or reused.
                CertSelector.LOG.debug("MakeCsr.GenKeyStep: ok");
                // The prompt needs API 24 or higher. Older devices end with BIOMETRIC_DEVICE_CHECK
                // even if a key was just generated.
                if (Build.VERSION.SDK_INT >= 24) {
                    // Both entries are read from the map by name; the flag is unboxed, so
                    // prepareSignature must always include it.
                    HashMap prepared = DeviceKeyStore.getInstance().prepareSignature(8192L, dbEntity.keyLabel);
                    final Signature signature = (Signature) prepared.get("signature");
                    final boolean userAuthRequired = (Boolean) prepared.get("isUserAuthenticationRequired");
                    CertSelector.LOG.debugArgs("MakeCsr.PrepareSignature. signature: {}, isUserAuthenticationRequired: {}", signature != null, userAuthRequired);
                    // The callback keeps the task and the record, so the request can be finished
                    // after execute has returned.
                    final SignCsrCallback callback = new SignCsrCallback(this, dbEntity, publicKey, userAuthRequired, signature);
                    final BiometricPrompt biometricPrompt = new BiometricPrompt(activity, callback);
                    // The prompt is posted to the main looper so it runs on the UI thread. Mode 1
                    // carries the signature and mode 2 does not.
                    if (userAuthRequired) {
                        final BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
                        promptBuilder.setTitle("\u78ba\u8a8d\u60a8\u7684\u8eab\u5206\u4ee5\u9032\u884c\u6191\u8b49\u7533\u8acb");
                        promptBuilder.setNegativeButtonText("\u53d6\u6d88");
                        promptBuilder.setAllowedAuthenticators(15);
                        final BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();
                        new Handler(Looper.getMainLooper()).post(new RunnableTask(this, biometricPrompt, promptInfo, signature, 1));
                    } else {
                        final BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
                        promptBuilder.setTitle("\u78ba\u8a8d\u60a8\u7684\u8eab\u5206\u4ee5\u9032\u884c\u6191\u8b49\u7533\u8acb");
                        promptBuilder.setAllowedAuthenticators(32768);
                        final BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();
                        new Handler(Looper.getMainLooper()).post(new TaskRunner(this, biometricPrompt, promptInfo, 2));
                    }
                } else {
                    finishWith(ResultCode.BIOMETRIC_DEVICE_CHECK);
                }
            } catch (CryptoException | IllegalArgumentException e) {
                CertSelector.LOG.error("MakeCsr.GenKeyStep error: ", e);
                // A CryptoException whose message maps to a ResultCode reports that code; all
                // other failures report GEN_KEY_IN_HARDWARE_ERROR.
                if (e instanceof CryptoException) {
                    ResultCode code = ResultCode.fromCode(e.getMessage());
                    if (code != null) {
                        finishWith(code);
                        return;
                    }
                }
                finishWith(ResultCode.GEN_KEY_IN_HARDWARE_ERROR);
            }
            // Reached after posting the prompt or after finishWith, so the software steps never
            // run for a device key.
            return;
        }

        try {
            // keyManager supplies the device-feature encryption used for the key password.
            DeviceFeatureKeyProvider keyProvider = certService.keyManager;
            // The key password below is derived from device feature version 2; the temp key (and
            // the certificate imported for it) keeps that version so the password can be derived
            // again when the key is opened.
            dbEntity.deviceBinding = 2;
            // Without a password, the password key is still derived, from null.
            if (keyPwd != null) {
                dbEntity.encPwd = keyProvider.encryptWithDeviceFeature(2, keyPwd);
            } else {
                dbEntity.encPwd = keyProvider.encryptWithDeviceFeature(2, null);
            }

            String csrCn = keyOptions.csrCn;
            // The CSR common name defaults to comNo when the options give no csrCn.
            ValuePair resultPair = CertSigner.makeCsr(keySize, csrCn == null ? dbEntity.userId : csrCn, dbEntity.encPwd);
            String csr = (String) resultPair.b_2;
            if (csr == null) {
                // A missing CSR becomes a CryptoException so the outer catch reports
                // GEN_KEY_ERROR.
                throw new CryptoException("make csr fail.");
            }
            // The CSR is Base64 text, and its decoded bytes give the stored public key.
            dbEntity.keyHash = CertSigner.getCsrPublicKeyBase64(Base64.decode(csr, Base64.DEFAULT));
            dbEntity.key = (String) resultPair.c;
            CertSelector.LOG.debug("MakeCsr.GenKeyStep: ok");
            CertSelector.LOG.debugValue(csr, "csr: {}");

            // The key record is stored only after a CSR exists. A storage failure reports
            // STORE_KEY_ERROR and returns no CSR.
            try {
                certService.certDb.certStore.insertTempKey(dbEntity);
            } catch (FilterException e) {
                CertSelector.LOG.error("MakeCsr.StoreKeyStep error: ", e);
                finishWith(ResultCode.STORE_KEY_ERROR);
                return;
            }

            CertSelector.LOG.debug("MakeCsr.StoreKeyStep: ok");
            HashMap resultData = new HashMap();
            // The success result is a one-entry map under the key "csr".
            resultData.put("csr", csr);
            // The software branch's only success exit, which goes through sendResult rather than
            // finishWith.
            selector.resultMapper.sendResult(reporter, ResultCode.OK, resultData);
        } catch (SecurityException e) {
            CertSelector.LOG.error("MakeCsr.GenKeyStep error: ", e);
            finishWith(ResultCode.PHONE_PERMISSION_NOT_GRANTED);
        } catch (CryptoException | IllegalArgumentException e) {
            CertSelector.LOG.error("MakeCsr.GenKeyStep error: ", e);
            finishWith(ResultCode.GEN_KEY_ERROR);
        }
    }
}
