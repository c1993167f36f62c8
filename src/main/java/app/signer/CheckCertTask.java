/*
 * Looks up the caller's certificate by company number and name, then reports its details or a
 * ResultCode through succeed and fail. Inputs are normalized by SignService and must match the
 * service's current webcom before the database is read. The query order decides which usable
 * certificate is picked. When none is found, a stored temporary key changes the failure to
 * EXISTENT_KEY. An expired certificate counts as not found; a valid one has its details packed
 * into a CallbackAdapter.
 */
package app.signer;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import app.cert.CertManager;
import app.cert.filter.CertDatabase;
import app.cert.filter.FilterException;
import model.CertDetail;
import model.CertState;
import codec.CharTable;
import crypto.CryptoException;
import crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public final class CheckCertTask extends SignTask {
    public final String certName;
    public final String comNo;
    public final SignService owner;

    public CheckCertTask(SignService browserService, CertSelector certSelector, JsonEventCallback jsonEventCallback, String comNo, String certName) {
        super(Objects.requireNonNull(certSelector), jsonEventCallback);
        this.owner = browserService;
        this.comNo = comNo;
        this.certName = certName;
    }

    @Override // app.signer.SignTask
    public final void execute() {
        CertDetail certDetail;
        SignService.LOG.info("CheckCert: {}, {}", this.comNo, this.certName);
        SignService browserService = this.owner;
        String normalizedComNo = SignService.normalize(this.comNo);
        String normalizedCertName = SignService.normalize(this.certName);
        // Either value normalizing to empty stops with INVALID_PARAM before any lookup.
        if (TextUtils.isEmpty(normalizedComNo) || TextUtils.isEmpty(normalizedCertName)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }
        // webcom must already be loaded. A company number that differs from its comNo gives
        // UNAUTHORIZED_WEBCOM, so only that company's certificates can be checked.
        if (!browserService.webcom.comNo.equals(normalizedComNo)) {
            fail(ResultCode.UNAUTHORIZED_WEBCOM);
            return;
        }
        CertManager certManager = browserService.certManager;
        // Certificates in any of these five states are excluded from the search.
        CertState[] states = {CertState.DELETED, CertState.NOCERT, CertState.REVOKED, CertState.LOCKED, CertState.ERASED};
        CertDatabase certDatabase = certManager.certStore;
        certDatabase.getClass();
        CertDatabase.LOG.trace("getMyWebCertId: {}, {}", normalizedComNo, normalizedCertName);
        // Matches type 1 rows for this company whose cn starts with the name or whose userid
        // equals the name in stored form. For example, name "AB" also matches cn "ABC". Ordering
        // by "nta desc" puts the largest nta first.
        String str = "type=1 and (cn like ? or userid=?) and comno=? and state not in " + CertDatabase.toSqlStateList(Arrays.asList(states));
        String[] strArr = {normalizedCertName + "%", CertDatabase.toStoredUserId(normalizedCertName), normalizedComNo};
        Cursor query = certDatabase.db.query("certs_with_app", new String[]{"_id"}, str, strArr, null, null, "nta desc");
        ArrayList arrayList = new ArrayList();
        while (query.moveToNext()) {
            arrayList.add(Long.valueOf(query.getLong(0)));
        }
        query.close();
        // Only the first id is used; any further matches are ignored.
        if (!arrayList.isEmpty()) {
            Long certId = (Long) arrayList.get(0);
            try {
                certDetail = certDatabase.getCert(certId, false);
            } catch (FilterException e) {
                CertManager.LOG.error("", e);
                // A store error here is not turned into a ResultCode; it escapes as an
                // AssertionError.
                throw new AssertionError(e);
            }
        } else {
            certDetail = null;
        }
        // When no certificate matches, a temporary key stored for this company and name gives
        // EXISTENT_KEY; otherwise the result is CERT_NOT_FOUND.
        if (certDetail == null) {
            CertManager certManager2 = browserService.certManager;
            long comId = browserService.webcom.sn;
            certManager2.getClass();
            boolean keyExists = true;
            try {
                if (certManager2.certStore.getTempKey(comId, normalizedComNo, normalizedCertName, null, false) == null) {
                    keyExists = false;
                }
            } catch (FilterException e) {
                CertManager.LOG.warn("", e);
                keyExists = false;
            }
            if (keyExists) {
                fail(ResultCode.EXISTENT_KEY);
                return;
            } else {
                fail(ResultCode.CERT_NOT_FOUND);
                return;
            }
        }
        // Expiry is checked only against the device clock, and a certificate past notAfter is
        // reported as not found.
        if (new Date().getTime() > certDetail.notAfter.getTime()) {
            fail(ResultCode.CERT_NOT_FOUND);
            return;
        }
        // If hashing fails, the error is logged and the fingerprint is sent as null; the task
        // still succeeds.
        String thumbprint = null;
        try {
            byte[] digest = CryptoUtils.digest(certDetail.cert);
            thumbprint = CharTable.toHex(digest);
        } catch (CryptoException e) {
            SignService.LOG.error("check cert error: ", e);
        }
        CallbackAdapter callbackAdapter = new CallbackAdapter(0);
        callbackAdapter.setSubdomainName(certDetail.subdn);
        callbackAdapter.setSerialNumber(certDetail.sn);
        callbackAdapter.setCertId(certDetail.id);
        callbackAdapter.setCommonName(certDetail.cn);
        callbackAdapter.setUserId(certDetail.userId);
        callbackAdapter.setIssuerDn(certDetail.issdn);
        callbackAdapter.setNotBefore(certDetail.notBefore);
        callbackAdapter.setNotAfter(certDetail.notAfter);
        // NO_WRAP keeps the Base64 certificate on a single line.
        byte[] encoded = certDetail.cert;
        callbackAdapter.setCertB64(Base64.encodeToString(encoded, Base64.NO_WRAP));
        callbackAdapter.setKeyUsage(certDetail.certKeyUsage);
        callbackAdapter.setCertFingerprint(thumbprint);
        ((Map) callbackAdapter.target).put("errTry", String.valueOf(certDetail.errTry));
        ((Map) callbackAdapter.target).put("errLimit", String.valueOf(Math.max(certDetail.errLimit, 0)));
        // isTouchId is "1" exactly when a biometric item is attached. The errLimit written above
        // never goes below zero, so -1 is sent as "0".
        callbackAdapter.setIsTouchId(certDetail.bioItem != null ? "1" : "0");
        succeed(callbackAdapter);
    }
}
