/*
 * Changes a stored key's password after a chain of checks. execute resolves the certificate id
 * from keyAlias and the upper-cased certId and refuses locked or erased keys and keys without a
 * password. If either password is empty, it asks for both through the result mapper. When the
 * certificate has a device binding, it checks that binding through the SignService, then validates
 * the old password and changes it. A FilterException from any lookup is reported as
 * CERT_NOT_FOUND, and every other early exit reports its own ResultCode; only the full path
 * reaches succeed.
 */
package app.signer;

import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.internal.measurement.J3;

import app.cert.filter.FilterException;
import model.CertDetail;
import model.CertState;
import l2.KeyStatusHolder;
import app.twid.ComponentAdapter;
import app.cert.CertManager;

public final class CheckKeyPwdTask extends SignTask {

    public final CertSelector controller;
    public final String keyAlias;
    public final String certId;
    public final String passwordA;
    public final String passwordB;
    public final PinChangeCallback callback;

    /**
     * pinChangeCallback is handed to the base class as the reporter, while the separate callback
     * argument is only stored and is never read by execute.
     */
    public CheckKeyPwdTask(CertSelector certSelector, PinChangeCallback pinChangeCallback,
                           String keyAlias, String certId, String oldPassword, String newPassword, PinChangeCallback callback) {
        super(certSelector, pinChangeCallback);
        controller = certSelector;
        this.keyAlias = keyAlias;
        this.certId = certId;
        this.passwordA = oldPassword;
        this.passwordB = newPassword;
        this.callback = callback;
    }

    @Override
    public final void execute() throws InterruptedException {
        String keyAlias = controller.nullToEmpty(this.keyAlias);
        String certId = controller.nullToEmpty(this.certId);
        String passwordA = controller.nullToEmpty(this.passwordA);
        String passwordB = controller.nullToEmpty(this.passwordB);
        if (TextUtils.isEmpty(keyAlias) || TextUtils.isEmpty(certId)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        try {
            // certId is upper-cased before the lookup, so an input such as ab12 matches a stored
            // AB12.
            long idx = controller.certDb.getCertIdByIssuerSerial(keyAlias, certId.toUpperCase());
            CertState state = controller.certDb.getCertState(idx);
            // State is checked before any password work, so a locked or erased key fails at once
            // with its own code.
            if (state == CertState.LOCKED) {
                fail(ResultCode.KEY_LOCKED);
                return;
            } else if (state == CertState.ERASED) {
                fail(ResultCode.KEY_ERASED);
                return;
            }

            CertManager.LOG.debugArg(idx, "checkKeyHasPwd: certId= {}");
            CertDetail cert = controller.certDb.certStore.getCert(idx, false);
            CertManager.LOG.debugFlag(cert.pwdSet, "hasKeyPwd: {}");
            // This check runs before any prompt, so the user is never asked for passwords when the
            // key has none to change.
            if (!cert.pwdSet) {
                fail(ResultCode.CERT_NO_PASSWORD);
                return;
            }

            // If either password is missing, both are requested together. The J3 result carries an
            // error code in b_2 or, otherwise, a Pair of old and new passwords in c.
            if (TextUtils.isEmpty(passwordA) || TextUtils.isEmpty(passwordB)) {
                CertSelector.LOG.debug("missing pwd");
                J3 ret = controller.resultMapper
                        .requestInput(null, new ComponentAdapter(3, this), 0);
                // A non-null code in b_2 ends the task with that code, and the key is not touched.
                Enum resultCode = (Enum) ret.b_2;
                if (resultCode != null) {
                    fail((ResultCode) resultCode);
                    return;
                }
                Object payload = ret.c;
                // Both halves of the pair must be non-null. A partial answer is reported as ERROR
                // rather than INVALID_PARAM.
                if (payload != null && ((Pair) payload).first != null && ((Pair) payload).second != null) {
                    passwordA = (String) ((Pair) payload).first;
                    passwordB = (String) ((Pair) payload).second;
                } else {
                    fail(ResultCode.ERROR);
                    return;
                }
            }

            CertManager.LOG.debugArg(idx, "isDeviceBound: certId= {}");
            CertManager.LOG.debugArg(idx, "getDeviceBound: certId= {}");
            // The certificate is fetched again here. A deviceBinding above zero requires
            // checkBinding to return OK before the password is tried, and a null handlerCallback
            // skips that check.
            if (controller.certDb.certStore.getCert(idx, false).deviceBinding > 0) {
                KeyStatusHolder holder = controller.handlerCallback;
                if (holder != null) {
                    ResultCode code = ((SignService) holder.target).checkBinding();
                    if (code != ResultCode.OK) {
                        fail(code);
                        return;
                    }
                }
            }

            CertManager.LOG.infoArgs("checkKeyPwd: certId= {}, forced= {}", idx, Boolean.TRUE);
            // This fetch passes true, unlike the earlier ones, and its record is what passwordA is
            // validated against.
            boolean pwdValid = controller.certDb.validateCertPwd(controller.certDb.certStore.getCert(idx, true), passwordA);
            CertManager.LOG.debugArg(pwdValid, "checkKeyPwd result: {}");
            if (!pwdValid) {
                // State is read again after a failed check, so a lock or erase that follows the
                // failed attempt is reported in place of PASSWORD_INVALID.
                state = controller.certDb.getCertState(idx);
                if (state == CertState.LOCKED) {
                    fail(ResultCode.KEY_LOCKED);
                } else if (state == CertState.ERASED) {
                    fail(ResultCode.KEY_ERASED);
                } else {
                    fail(ResultCode.PASSWORD_INVALID);
                }
                return;
            }

            // passwordA is the old password and passwordB the new one, in the order the
            // constructor received oldPassword and newPassword.
            if (!controller.certDb.changeKeyPassword(idx, passwordA, passwordB)) {
                fail(ResultCode.CHANGE_PASSWORD_ERROR);
                return;
            }

        } catch (FilterException e2) {
            CertSelector.LOG.warn("", e2);
            fail(ResultCode.CERT_NOT_FOUND);
            return;
        }
        succeed();
    }
}
