/*
 * execute runs on the worker thread in a fixed order: select a cert, check its binding status and
 * stored state, ask for a password or a confirmation when needed, check or request a device lock
 * when comNo differs, load the cert with the password, then report its details. The dialog steps
 * block in ConfirmDialogHelper.confirm until the user answers. Each certDb read that throws
 * FilterException ends the request with LOAD_CERT_ERROR, and every exit but the last goes through
 * finishWith.
 */
package app.signer;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.internal.measurement.J3;
import com.pelvovan.beepay.MainActivity;

import l2.KeyStatusHolder;
import callback.DefaultCallback;
import crypto.CryptoException;
import crypto.CryptoUtils;
import app.common.ConfirmDialogHelper;
import codec.CharTable;
import lock.DeviceLockCallback;
import model.AppCertInfo;
import model.CertDetail;
import model.CertEntry;
import model.CertWithoutPwd;
import model.WebInfo;
import prompt.PromptCallback;
import app.cert.CertManager;
import model.CertState;
import app.cert.filter.FilterException;

import java.util.Map;

/**
 * Selects a signing certificate, checks its state and its password or confirmation needs, loads it
 * and reports its details. Every failure ends with a ResultCode.
 */
public final class SelectSignerExTask extends SignTask {

    public final CertSelector certService;
    /**
     * filters through keyUsage go to CertSelector.selectSigner unchanged; execute itself only logs
     * them.
     */
    public final String filters;
    public final String validTo;
    public final long flags;
    public final long keyUsage;
    /**
     * May be null; execute works on it as "" and, when empty, may ask the user for one.
     */
    public final String password;
    public final ResultListener listener;
    /**
     * Also the Context for the keyguard check; a null activity skips local authentication.
     */
    public final MainActivity activity;

    public SelectSignerExTask(CertSelector certService, app.common.Reporter dialogHandler, String filters, String validTo, long flags, long keyUsage, String password, ResultListener listener, MainActivity activity) {
        super(certService, dialogHandler);
        this.certService = certService;
        this.filters = filters;
        this.validTo = validTo;
        this.flags = flags;
        this.keyUsage = keyUsage;
        this.password = password;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void execute() throws InterruptedException {
        // The password is left out of the log.
        CertSelector.LOG.info("selectSignerEx: {}, {}, {}, {}", filters, validTo, flags, keyUsage);
        String pwd = CertSelector.nullToEmpty(password);
        // This is cleared first, so a failed selection leaves no earlier cert selected.
        certService.selectedCert = null;

        // A non-null b_2 is an error code; otherwise c holds {isSelectedCertValid, certId, pGuid}.
        J3 selectResult = CertSelector.selectSigner(certService, filters, validTo, flags, keyUsage, listener);
        // A selection error ends the request before any cert is read.
        if (selectResult.b_2 != null) {
            finishWith((ResultCode) selectResult.b_2);
            return;
        }

        // The three values are cast by position, so selectSigner must return them in this order
        // and types; the id is unboxed at once, so it must not be null.
        boolean isSelectedCertValid = (Boolean) ((Object[]) selectResult.c)[0];
        Long selectedId = (Long) ((Object[]) selectResult.c)[1];
        // certId is the unboxed copy used for every store call below.
        long certId = selectedId;
        String pGuid = (String) ((Object[]) selectResult.c)[2];
        CertState stateAfterSelectCert;

        try {
            CertManager.LOG.logValue(selectedId, "getDeviceBound: certId= {}");
            // Only certs with deviceBound == 1 also need an OK status from the bound handler, and
            // only when a handler is set.
            if (certService.certDb.certStore.getCert(certId, false).deviceBinding == 1) {
                KeyStatusHolder handler = certService.handlerCallback;
                if (handler != null) {
                    // target is cast to SignService, so the holder must wrap one; any status other
                    // than OK ends the request with that same code.
                    ResultCode code = ((SignService) handler.target).getStatus();
                    if (code != ResultCode.OK) {
                        finishWith(code);
                        return;
                    }
                }
            }
            // The state read here drives the checks below; it is read again only if loading fails.
            stateAfterSelectCert = certService.certDb.getCertState(certId);
        } catch (FilterException e) {
            // A read failure of either the row or the state reports LOAD_CERT_ERROR.
            finishWith(ResultCode.LOAD_CERT_ERROR);
            return;
        }

        // LOCKED is checked before ERASED and IRREVERSIBLE.
        if (stateAfterSelectCert == CertState.LOCKED) {
            finishWith(ResultCode.KEY_LOCKED);
            return;
        }

        boolean emptyPwd;
        try {
            // Both checks share this try, so a failed cert read in the IRREVERSIBLE branch also
            // reports LOAD_CERT_ERROR.
            if (stateAfterSelectCert == CertState.ERASED) {
                finishWith(ResultCode.KEY_ERASED);
                return;
            }
            // An irreversible key reports the bound error for any deviceBound above 0.
            if (stateAfterSelectCert == CertState.IRREVERSIBLE) {
                CertManager.LOG.logValue(selectedId, "isDeviceBound: certId= {}");
                CertManager.LOG.logValue(selectedId, "getDeviceBound: certId= {}");
                if (certService.certDb.certStore.getCert(certId, false).deviceBinding > 0) {
                    finishWith(ResultCode.BOUND_KEY_IRREVERSIBLE_ERROR);
                    return;
                }
                // A deviceBinding of 0 or below gets the not-bound variant; either way an
                // irreversible key ends the request.
                finishWith(ResultCode.NOT_BOUND_KEY_IRREVERSIBLE_ERROR);
                return;
            }
            // A password of only spaces counts as given, since isEmpty tests only for null or zero
            // length.
            emptyPwd = TextUtils.isEmpty(pwd);
        } catch (FilterException e) {
            finishWith(ResultCode.LOAD_CERT_ERROR);
            return;
        }

        ConfirmDialogHelper dialogHelper = certService.resultMapper;
        try {
            // With no password given and one required, the dialog asks for it, and c holds the
            // entry (null becomes "").
            if (emptyPwd && certService.certDb.requireKeyPwd(certService.webcom, certId)) {
                CertSelector.LOG.debug("signer cert require pwd");
                selectResult = dialogHelper.confirm(certService.strings.getCertById(certId), new PromptCallback(3, this), 0);
                if (selectResult.b_2 != null) {
                    // An error from the dialog, e.g. errorResult when no activity is attached,
                    // ends with that code.
                    finishWith((ResultCode) selectResult.b_2);
                    return;
                }
                pwd = CertSelector.nullToEmpty((String) selectResult.c);
            } else if (!isSelectedCertValid) {
                CertEntry certInfo = certService.strings.getCertById(certId);
                WebInfo deviceInfo = certService.webcom;
                // certs without a password, or of another comNo, need a confirmation
                if (certInfo instanceof CertWithoutPwd
                        || (deviceInfo != null && !deviceInfo.comNo.equals(((AppCertInfo) certInfo).appComNo))) {
                    CertSelector.LOG.debug("signer cert require confirmation");
                    // This confirmation is the one CertSelectListener answers, with TRUE for
                    // confirm and FALSE for decline.
                    selectResult = dialogHelper.confirm(certInfo, new CallbackAdapter(3, this), 0);
                    if (selectResult.b_2 != null) {
                        finishWith((ResultCode) selectResult.b_2);
                        return;
                    }

                    // A declined confirmation ends with OPERATION_CANCELED.
                    if (!(Boolean) selectResult.c) {
                        finishWith(ResultCode.OPERATION_CANCELED);
                        return;
                    }
                }
            }
        } catch (FilterException e) {
            finishWith(ResultCode.LOAD_CERT_ERROR);
            return;
        }

        Context context = activity;
        CertDetail certDetail;
        try {
            // A labelled block: break localAuth leaves local authentication and goes straight to
            // loading the cert.
            localAuth:
            {
                // Local device authentication runs only with a context, still no password, loaded
                // device info, and a stored comNo that differs from the device's.
                if (context != null && TextUtils.isEmpty(pwd)) {
                    WebInfo deviceInfo = certService.webcom;
                    if (deviceInfo != null) {
                        String deviceComNo = deviceInfo.comNo;
                        CertEntry storedInfo;
                        try {
                            // The stored record, read fresh from certStore, supplies the appComNo
                            // compared below.
                            storedInfo = certService.certDb.certStore.getCertInfo(certId);
                        } catch (FilterException e) {
                            CertManager.LOG.logError("getCertInfo error: ", e);
                            finishWith(ResultCode.LOAD_CERT_ERROR);
                            return;
                        }
                        // E.g. device comNo "A" and stored appComNo "B" run local authentication;
                        // equal values skip it and load with the empty password.
                        if (!deviceComNo.equals(((AppCertInfo) storedInfo).appComNo)) {
                            CertSelector.LOG.debug("comNo not match, execute localAuth");
                            CertEntry certInfo = certService.strings.getCertById(certId);
                            // "keyguard" is the value of Context.KEYGUARD_SERVICE.
                            KeyguardManager keyguard = (KeyguardManager) context.getSystemService("keyguard");
                            J3 setLockResult;
                            // With a secure lock, it is verified once and the task goes on to load
                            // the cert. Otherwise the user is asked to set a lock, and the loop
                            // re-checks while they agree.
                            do {
                                // isDeviceSecure exists from API 23; older versions use
                                // isKeyguardSecure.
                                if (Build.VERSION.SDK_INT >= 23 ? keyguard.isDeviceSecure() : keyguard.isKeyguardSecure()) {
                                    CertSelector.LOG.debug("invoke onVerifyDeviceLock");
                                    J3 verifyResult = dialogHelper.confirm(certInfo, new DeviceLockCallback(this), 0);
                                    CertSelector.LOG.debug("invoke onVerifyDeviceLock confirmResult = " + (Enum) verifyResult.b_2 + ", " + verifyResult.c);
                                    if (verifyResult.b_2 != null) {
                                        finishWith((ResultCode) verifyResult.b_2);
                                        return;
                                    }

                                    // A FALSE answer ends the request as cancelled; only TRUE
                                    // reaches the cert load.
                                    if (!(Boolean) verifyResult.c) {
                                        finishWith(ResultCode.OPERATION_CANCELED);
                                        return;
                                    }
                                    break localAuth;
                                }

                                CertSelector.LOG.debug("invoke onSetDeviceLock");
                                // The set-lock dialog gets a DefaultCallback on the activity; its
                                // answer decides whether the loop tests the lock again.
                                setLockResult = dialogHelper.confirm(certInfo, new DefaultCallback(activity), 0);
                                CertSelector.LOG.debug("invoke onSetDeviceLock confirmResult = " + (Enum) setLockResult.b_2 + ", " + setLockResult.c);
                                if (setLockResult.b_2 != null) {
                                    finishWith((ResultCode) setLockResult.b_2);
                                    return;
                                }
                            } while ((Boolean) setLockResult.c);

                            // This is reached only when the user declines to set a device lock.
                            CertSelector.LOG.debug("\u61c9\u8a72\u662f\u53d6\u6d88");
                            finishWith(ResultCode.OPERATION_CANCELED);
                            return;
                        }
                    }
                }
            }

            CertSelector.LOG.trace("loading cert");
            // A null result means the cert did not load. The state is read again to tell a lock or
            // an erase from a wrong password.
            certDetail = certService.certDb.getCertWithPin(certId, pwd);
            CertSelector.LOG.debugValue(certDetail, "cert: {}");
            if (certDetail == null) {
                stateAfterSelectCert = certService.certDb.getCertState(certId);
                if (stateAfterSelectCert == CertState.LOCKED) {
                    finishWith(ResultCode.KEY_LOCKED);
                } else if (stateAfterSelectCert == CertState.ERASED) {
                    finishWith(ResultCode.KEY_ERASED);
                } else {
                    finishWith(ResultCode.PASSWORD_INVALID);
                }
                return;
            }
        } catch (FilterException e) {
            finishWith(ResultCode.LOAD_CERT_ERROR);
            return;
        }

        // The cert is selected only after a successful load.
        certService.selectedCert = certDetail;
        CertSelector.LOG.trace("select signer done");
        String certHash;

        try {
            // A hash failure does not abort, and the fingerprint is then sent as null.
            certHash = CharTable.toHex(CryptoUtils.digest(certDetail.cert));
        } catch (CryptoException e) {
            CertSelector.LOG.error("signPkcs7 calculate cert hash error: ", e);
            certHash = null;
        }

        // Fields go in through the setters of CallbackAdapter, while the keys without setters are
        // put straight into its target Map.
        CallbackAdapter cb = new SignedMap(0);
        ((Map) cb.target).put("com", pGuid);
        cb.setSubdomainName(certDetail.subdn);
        cb.setSerialNumber(certDetail.sn);
        cb.setCommonName(certDetail.cn);
        cb.setIssuerDn(certDetail.issdn);
        cb.setSubjectAltName(certDetail.subjectAltName);
        cb.setNotAfter(certDetail.notAfter);
        cb.setNotBefore(certDetail.notBefore);
        // Flag 2 is Base64.NO_WRAP, which keeps the certificate on one line.
        cb.setCertB64(Base64.encodeToString(certDetail.cert, Base64.NO_WRAP));
        cb.setCertName(certDetail.certName);
        cb.setCertFingerprint(certHash);
        ((Map) cb.target).put("errTry", String.valueOf(certDetail.errTry));
        ((Map) cb.target).put("devicebound", String.valueOf(certDetail.deviceBinding));
        cb.setCertId(certDetail.id);
        // "1" when the cert has a touchIdKey, else "0".
        cb.setIsTouchId(certDetail.keyLabel != null ? "1" : "0");
        // The only success exit; every earlier path returned through finishWith.
        onCallbackReady(cb);
    }
}
