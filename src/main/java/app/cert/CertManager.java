/*
 * Manages stored certificates and their key passwords, and signs digests with a hardware-backed
 * Signature. A password check turns the user password into a key password through pinEncoder and
 * confirms it by loading the key with CertSigner. Depending on the cert's cache mode, the
 * confirmed key password is kept on the cert (encPwd) or in pwdCache. Each try is recorded through
 * certStore.updateCertErrorTry, and changes to certs, passwords and deleted keys are posted on
 * EventBusRegistry.bus. pwdCache is shared by validation, password change and lookup, and
 * onEventMainThread clears it when a RecordBase event is delivered.
 */
package app.cert;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.welnotix.crypto.twcalib;

import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.bouncycastle.util.Arrays;
import org.greenrobot.eventbus.ThreadMode;

import common.AliasFactory;
import app.signer.CallbackAdapter;
import app.signer.ResultCode;
import migration.DeviceBoundTransfer;
import app.cert.filter.CertDatabase;
import app.cert.filter.FilterException;
import model.AppCertInfo;
import model.CertDetail;
import model.CertEntry;
import model.CertRequest;
import model.CertWithoutPwd;
import model.WebInfo;
import model.CertState;
import app.security.RecordBase;
import app.security.EventBusRegistry;
import device.keys.CertSigner;
import device.keys.CipherParams;
import device.keys.CertKeyHolder;
import device.keys.HashConfigurator;
import device.keys.DeviceFeatureKeyProvider;
import device.keys.HashTypeConfigurator;
import org.greenrobot.eventbus.Subscribe;
import logging.Logger2;
import logging.LoggerFactory;
import crypto.CryptoException;
import util.IntUtils;
import codec.CharTable;
import text.FormatUtils;

public final class CertManager {
    public static final Logger2 logger = LoggerFactory.getLogger(CertManager.class);
    /** The same logger under the name the signing tasks use. */
    public static final Logger2 LOG = logger;
    /**
     * Maps a cert id (Long) to its key password for certs in cache mode 3. Entries are written
     * only for ids above 0. A null value means nothing is remembered, so resolveCertPwd then asks
     * for a typed password.
     */
    public HashMap pwdCache;
    /**
     * Holds every cert and temp key this class reads or changes, including through raw queries on
     * its db.
     */
    public CertDatabase certStore;
    /**
     * Cast to DeviceFeatureKeyProvider at each use, where it turns a typed password, or null for
     * an unset one, into the key password that CertSigner takes.
     */
    public CertKeyHolder pinEncoder;

    /**
     * Signs digest with rawSigner and encodes the result according to options. Bit 1024 reverses
     * the signature bytes, and bit 256 picks Base64 (NO_WRAP) over hex. For example, 0x500 gives
     * reversed bytes in Base64, 0x400 gives reversed hex and 0 gives hex in signing order. A
     * CryptoException is logged and rethrown.
     */
    public static String signPkcs1Hw(Signature rawSigner, byte[] digest, long options) throws CryptoException {
        Logger2 log = logger;
        if (log.isDebugEnabled()) {
            log.debug(Long.toHexString(options), "signPkcs1Hw, flags: {}");
        }

        boolean littleEndian;
        if ((options & 1024L) == 1024L) {
            littleEndian = true;
        } else {
            littleEndian = false;
        }

        boolean base64Output;
        if ((options & 256L) == 256L) {
            base64Output = true;
        } else {
            base64Output = false;
        }

        boolean outputHex;
        if (!base64Output) {
            outputHex = true;
        } else {
            outputHex = false;
        }

        CallbackAdapter builder = CipherParams.createDefault();
        if ((options & 8192L) == 8192L) {
            builder.enableFlag();
        } else {
            builder.disableFlag();
        }

        byte[] signed;
        try {
            signed = CertSigner.signWithHardware(rawSigner, digest);
        } catch (CryptoException e) {
            log.error("signPkcs1Hw: ", e);
            throw e;
        }

        log.info("signPkcs1Hw: signPkcs1Hw ok");
        // Base64 without reversal returns at once. Every other case goes through the optional
        // reversal below and then makes the same Base64-or-hex choice.
        if (!littleEndian && base64Output) {
            return Base64.encodeToString(signed, Base64.NO_WRAP);
        } else {
            log.tracePair("littleEndian: {}, outputHex: {}", littleEndian, outputHex);
            if (littleEndian) {
                signed = Arrays.reverse(signed);
            }

            return base64Output ? Base64.encodeToString(signed, Base64.NO_WRAP) : CharTable.toHex(signed);
        }
    }

    /**
     * Unlike signPkcs1Hw, a signing failure returns null instead of throwing. Here bit 1024 sets
     * params.detached rather than reversing bytes. The result is always Base64 with NO_WRAP.
     */
    public static String signPkcs7Hw(Signature rawSigner, CertDetail cert, byte[] digest, long options) {
        Logger2 log = logger;
        if (log.isDebugEnabled()) {
            log.debugPair("signPkcs7HW, cert: {}, flags: {}", cert, Long.toHexString(options));
        }

        CallbackAdapter builder = CipherParams.createDefault();
        // Bit 1024 means a detached signature here, set directly on the params that go to
        // signPkcs7Hardware.
        if ((options & 1024L) == 1024L) {
            ((CipherParams) builder.target).detached = true;
        }

        // Bit 8192 switches the builder flag on or off before its params are handed to the signer.
        if ((options & 8192L) == 8192L) {
            builder.enableFlag();
        } else {
            builder.disableFlag();
        }

        byte[] signed;
        try {
            // cert.cert supplies the DER certificate bytes that go with the signature.
            signed = CertSigner.signPkcs7Hardware(rawSigner, cert.cert, digest, (CipherParams) builder.target);
        } catch (CryptoException e) {
            log.error("signPkcs7HW: ", e);
            return null;
        }

        log.info("signPkcs7HW: signPkcs7 ok");
        return Base64.encodeToString(signed, Base64.NO_WRAP);
    }

    /**
     * Signs the fixed "testCertificate" bytes through signPkcs1Batch with data and publicKey, then
     * hands the test bytes, that fresh Base64 signature and the given signature to the TWCA
     * library's PKCS1Verify, where 0 counts as a match. A missing TWCA component or library throws
     * IllegalStateException, and a failing setHashType throws CryptoException carrying its code.
     */
    public static boolean verifyTestSignature(String signature, String data, String publicKey) throws CryptoException {
        byte[] testData = CharTable.toBytes("testCertificate");
        CipherParams params = (CipherParams) CipherParams.createDefault().target;
        // Hash algorithm 1 is used for the batch signing and again for lib.setHashType, so both
        // sides hash the same way.
        params.hashAlgorithm = 1;
        String signed = Base64.encodeToString((byte[]) CertSigner.signPkcs1Batch(data, publicKey,
                java.util.Arrays.asList(new byte[][]{testData}), params).get(0), Base64.NO_WRAP);
        HashConfigurator engine = CertSigner.twcaComponent;
        if (engine == null) {
            throw new IllegalStateException("\u7f3a\u5c11TWCA\u884c\u52d5\u5b89\u63a7\u5143\u4ef6");
        }
        HashTypeConfigurator twcaEngine = (HashTypeConfigurator) engine;
        twcalib lib = twcaEngine.twcaLib;
        if (lib == null) {
            throw new IllegalStateException("twca lib \u672a\u521d\u59cb\u5316");
        }
        // A nonzero result is the library's error code and stops the check before verifying.
        int setHashType = lib.setHashType(params.hashAlgorithm);
        if (setHashType != 0) {
            throw new CryptoException("twca lib setHashType \u5931\u6557", setHashType);
        }
        // ResetKey runs only on a match, while applyHashType runs on both the match and the
        // mismatch path.
        if (lib.PKCS1Verify(testData, signed, signature) == 0) {
            lib.ResetKey();
            twcaEngine.applyHashType();
            return true;
        }
        twcaEngine.applyHashType();
        return false;
    }

    /**
     * Validates oldPwd first, which also counts a try and sets cert.encPwd. A null newPwd removes
     * the password. Returns false on a wrong old password, a changePin failure or a store failure.
     * PwdChangedEvent is posted only when the row update succeeds.
     */
    public final boolean changeKeyPassword(long certId, String oldPwd, String newPwd) throws FilterException {
        Logger2 log = logger;
        log.debug(certId, "changeKeyPwd: certId= {}");
        CertDatabase store = this.certStore;
        // Loads the full cert, because changePin needs cert.key and validateCertPwd fills
        // cert.encPwd with the old key password.
        CertDetail cert = store.getCert(certId, true);
        if (!this.validateCertPwd(cert, oldPwd)) {
            log.info("changeKeyPwd: invalid pwd");
            return false;
        } else {
            // The cache mode is read before any field changes so it can be re-encoded into
            // pwdCached below.
            int pwdType = AliasFactory.cacheModeOf(cert.pwdCached);
            if (cert.encPwd == null) {
                throw new IllegalArgumentException("changeKeyPwd: missing cert kpp");
            } else {
                CertKeyHolder holder = this.pinEncoder;
                String newKeyPwd;
                if (newPwd != null) {
                    // The new key password is always derived with device-feature version 2,
                    // whatever the cert's current deviceBinding. A null newPwd yields the key
                    // password for an unset password.
                    newKeyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithDeviceFeature(2, newPwd);
                } else {
                    newKeyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithDeviceFeature(2, null);
                }

                try {
                    // Re-encrypts the key from the old key password to the new one. On failure
                    // nothing has been written yet, so the cert row is unchanged.
                    cert.key = CertSigner.changePin(cert.key, cert.encPwd, newKeyPwd);
                } catch (CryptoException e) {
                    log.error("changeKeyPwd changePin error: ", e);
                    log.info("changeKeyPwd: failed change pwd");
                    return false;
                }

                long cachedId = cert.id;
                HashMap cache = this.pwdCache;
                // Overwrites any remembered key password with null, so a later resolveCertPwd
                // can't use the old one.
                if (cachedId > 0L) {
                    cache.put(cachedId, null);
                }

                if (newPwd == null) {
                    cert.pwdSet = false;
                    cert.plainPwd = null;
                    // pwdCached is rebuilt from the mode captured before the change, and mode 0 is
                    // stored as 0.
                    if (pwdType != 0) {
                        cert.pwdCached = IntUtils.decode(pwdType);
                    } else {
                        cert.pwdCached = 0;
                    }

                    cert.encPwd = newKeyPwd;
                } else {
                    cert.pwdSet = true;
                    if (pwdType != 0) {
                        cert.pwdCached = IntUtils.decode(pwdType);
                    } else {
                        cert.pwdCached = 0;
                    }

                    cert.encPwd = newKeyPwd;
                    // Marks the cert as bound to version 2, matching how newKeyPwd was derived.
                    cert.deviceBinding = 2;
                    // Mode 2 keeps the plain password on the cert. Mode 3 keeps the new key
                    // password in pwdCache for ids above 0. Any other mode keeps neither.
                    if (AliasFactory.cacheModeOf(cert.pwdCached) == 2) {
                        cert.plainPwd = newPwd;
                    } else if (AliasFactory.cacheModeOf(cert.pwdCached) == 3) {
                        long id = cert.id;
                        if (id > 0L) {
                            cache.put(id, newKeyPwd);
                        }

                        cert.plainPwd = null;
                    } else {
                        cert.plainPwd = null;
                    }
                }

                boolean updated;
                try {
                    // patternPwd is cleared with every stored password change.
                    cert.patternPwd = null;
                    updated = store.updateCert(cert);
                } catch (FilterException e) {
                    log.error("changeKeyPwd updateCert error: ", e);
                    return false;
                }

                log.debug(updated, "changeKeyPwd result: {}");
                // The event is posted only after the row update reports success.
                if (updated) {
                    PwdChangedEvent event = new PwdChangedEvent();
                    EventBusRegistry.bus.post(event);
                }

                return updated;
            }
        }
    }

    /**
     * LOCKED and ERASED certs fail at once, and no try is counted for them. An unset password
     * always passes with the default key password. A set password passes only if pwd opens the key
     * through CertSigner.loadKey, and unlike resolveCertPwd no remembered password is used. On
     * success cert.encPwd holds the key password, and mode-3 certs also get it cached.
     */
    public final boolean validateCertPwd(CertDetail cert, String pwd) {
        int state = cert.state;
        if (state != CertState.LOCKED.value && state != CertState.ERASED.value) {
            Logger2 log = logger;
            log.debug(cert, "validKeyPwd: {}");
            boolean pwdSet = cert.pwdSet;
            boolean valid = false;
            CertKeyHolder holder = this.pinEncoder;
            if (!pwdSet) {
                log.warn("password is not set");
                String keyPwd;
                // Device-bound certs derive the key password from their deviceBinding version, and
                // others use the fixed fallbackIdV1.
                if (cert.usesDeviceKey()) {
                    int keyVersion = cert.deviceBinding;
                    keyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithDeviceFeature(keyVersion, null);
                } else {
                    keyPwd = ((DeviceFeatureKeyProvider) holder).fallbackIdV1;
                }

                cert.encPwd = keyPwd;
                valid = true;
            } else if (pwd != null) {
                String keyPwd;
                if (cert.usesDeviceKey()) {
                    int keyVersion = cert.deviceBinding;
                    keyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithDeviceFeature(keyVersion, pwd);
                } else {
                    keyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithKey(pwd);
                }

                boolean pinOk;
                try {
                    pinOk = CertSigner.loadKey(cert.key, keyPwd);
                } catch (CryptoException e) {
                    log.error("checkKeyPwd checkPin error: ", e);
                    pinOk = false;
                }

                if (pinOk) {
                    if (cert.id > 0L && AliasFactory.cacheModeOf(cert.pwdCached) == 3) {
                        this.pwdCache.put(cert.id, keyPwd);
                    }

                    cert.encPwd = keyPwd;
                    valid = true;
                }
            }

            // Re-reads the state just before updateCertErrorTry, which may change cert.state.
            // CertChangedEvent is posted only when that call returns true and the state moved.
            state = cert.state;
            if (this.certStore.updateCertErrorTry(cert, valid) && state != cert.state) {
                CertChangedEvent event = new CertChangedEvent();
                EventBusRegistry.bus.post(event);
            }

            return valid;
        } else {
            return false;
        }
    }

    /**
     * Returns null when checkPwdAndUpdate rejects pwd. A cert not bound to version 2 is moved
     * over: after transferV1ToV2 returns non-null, the password is set to the same value through
     * changeKeyPassword, which rebinds to version 2. The cert is then reloaded and checked again
     * so its encPwd matches the new key. Any exception during the move is logged, and the cert is
     * returned as first loaded.
     */
    public final CertDetail getCertWithPin(long certId, String pwd) throws FilterException {
        Logger2 log = logger;
        log.debug(certId, "getCert with pin: certId= {}");
        CertDatabase store = this.certStore;
        CertDetail cert = store.getCert(certId, true);
        if (!this.checkPwdAndUpdate(cert, pwd)) {
            return null;
        } else {
            log.debugPair("BuildConfig.PROCESS_DEVICE_BOUND = {}, cert.getDeviceBound() = {}", 1, cert.deviceBinding);

            if (cert.deviceBinding != 2) {
                log.debug(cert.id, "try to transfer cert({}) deviceBound to V2.");

                try {
                    if (DeviceBoundTransfer.transferV1ToV2(cert.key, cert.encPwd) == null) {
                        throw new Exception("transfer deviceBound type V1 to V2 fail.");
                    } else {
                        // A false result returns the cert as loaded, with its old binding and key
                        // password.
                        if (this.changeKeyPassword(cert.id, pwd, pwd)) {
                            cert = store.getCert(cert.id, true);
                            // The reloaded object has no encPwd until this check fills it in.
                            this.checkPwdAndUpdate(cert, pwd);
                            return cert;
                        } else {
                            return cert;
                        }
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
            }

            return cert;
        }
    }

    /**
     * Normalises the issuer DN with reverseDnOrder and then accepts a row whose issdn is in either
     * RDN order. A null issuer matches by serial alone. When no row matches it throws
     * FilterException("cert not exist"). When several match, the first row the query returns is
     * used.
     */
    public final Long getCertIdByIssuerSerial(String issuerDn, String serialNumber) throws FilterException {
        String issuer = CertSigner.reverseDnOrder(issuerDn);
        CertDatabase store = this.certStore;
        CertDatabase.LOG.debugPair("get cert id by issdn: {}, serial: {}", issuer, serialNumber);
        String[] columns = {"_id"};
        String[] args;
        String selection;
        if (issuer != null) {
            // Match the issuer DN stored in either RDN order
            String[] rdns = issuer.split("(?<!\\\\),");
            StringBuilder builder = new StringBuilder(issuer.length());
            // Joins the RDNs back in reverse, for example "CN=A,O=B" becomes "O=B,CN=A".
            for (int i = rdns.length - 1; i >= 0; i--) {
                if (i != rdns.length - 1) {
                    builder.append(',');
                }
                builder.append(rdns[i]);
            }
            args = new String[]{issuer, builder.toString(), serialNumber};
            selection = "(issdn=? or issdn=?) and sn=?";
        } else {
            args = new String[]{serialNumber};
            selection = "sn=?";
        }
        Cursor cursor = store.db.query("certs", columns, selection, args, null, null, null);
        if (!cursor.moveToNext()) {
            cursor.close();
            throw new FilterException("cert not exist");
        }
        long certId = cursor.getLong(0);
        cursor.close();
        return certId;
    }

    public final CertState getCertState(long certId) throws FilterException {
        Logger2 log = logger;
        log.debug(certId, "getCertState: certId= {}");
        CertDetail cert = this.certStore.getCert(certId, false);
        log.trace(cert.state, "cert state: {}");
        int state = cert.state;
        // Only codes 1 to 11 map through BY_CODE. For example, 0, a negative code or 12 returns
        // null rather than throwing.
        return state > 0 && state < 12 ? CertState.BY_CODE[state] : null;
    }

    /**
     * Works in two stages. First it deletes the temp_keys rows for comNo and the stored form of
     * uid and resets the company user device id, and a FilterException there is only logged. Then,
     * in one transaction, every matching type-1 cert not in state 8 is set to DELETED with an
     * empty key. KeysDeletedEvent is posted unless the update count fell short, including when no
     * cert matched.
     */
    public final void removeCertsByComNo(String comNo, String uid) {
        CertDatabase store = this.certStore;

        try {
            Logger2 dbLog = CertDatabase.LOG;
            dbLog.debugPair("delete temp keys by comNo: {}, uid: {}", comNo, uid);
            String[] args = {comNo, CertDatabase.toStoredUserId(uid)};
            dbLog.trace(store.db.delete("temp_keys", "ubn=? and csrcn=?", args), "delete key result: {}");
            store.resetComUserDeviceId(comNo, uid);
        } catch (FilterException e) {
            logger.warnException("", e);
        }

        Logger2 dbLog = CertDatabase.LOG;
        dbLog.debugPair("update myweb certs state to DELETED and remove key by comNo: {}, uid: {}", comNo, uid);
        store.db.beginTransaction();
        long[] certIds;
        boolean allUpdated = true;
        try {
            String[] columns = {"_id"};
            // uid.concat("%") turns the cn test into a prefix match, so a cert whose cn starts
            // with uid counts as the user's, as does one whose userid equals the stored form.
            String[] args = {uid.concat("%"), CertDatabase.toStoredUserId(uid), comNo};
            dbLog.verbosePair("where(select): {}, args: {}", "type=1 and (cn like ? or userid=?) and comno=? and state!=8",
                    args);
            Cursor cursor = store.db.query("certs_with_app", columns,
                    "type=1 and (cn like ? or userid=?) and comno=? and state!=8", args, null, null, null);
            int count = cursor.getCount();
            // The ids are collected first because the update below targets them as an id list
            // rather than repeating the selection.
            certIds = new long[count];
            int index = 0;
            while (cursor.moveToNext()) {
                certIds[index] = cursor.getLong(0);
                index++;
            }
            cursor.close();
            dbLog.debug(count, "cert count: {}");
            if (count > 0) {
                ContentValues values = new ContentValues();
                values.put("state", CertState.DELETED.value);
                values.put("key", "");
                String where = "_id in " + CertDatabase.toSqlLongList(certIds);
                dbLog.trace(where, "where(update): {}");
                int updated = store.db.update("certs", values, where, null);
                dbLog.trace(updated, "updated row: {}");
                // A short update count leaves the transaction unmarked, so endTransaction rolls
                // back every row of this update.
                if (count != updated) {
                    allUpdated = false;
                }
            }
            if (allUpdated) {
                store.db.setTransactionSuccessful();
            }
        } finally {
            store.db.endTransaction();
        }
        if (!allUpdated) {
            // Clearing certIds is what suppresses the event after a rollback.
            certIds = null;
        }

        if (certIds != null) {
            KeysDeletedEvent event = new KeysDeletedEvent();
            event.comNo = comNo;
            event.userId = uid;
            EventBusRegistry.bus.post(event);
        }
    }

    /**
     * Uses the same user and company selection as removeCertsByComNo but leaves out NOCERT and
     * DELETED certs, newest ntb first. Each id is then loaded with getCert(id, false). A
     * FilterException is rethrown as AssertionError, since the id was just read from the table. No
     * match gives an empty list.
     */
    public final ArrayList getMyWebCerts(String comNo, String uid) {
        CertState[] excludedStates = new CertState[]{CertState.NOCERT, CertState.DELETED};
        CertDatabase store = this.certStore;
        CertDatabase.LOG.debugPair("getMyWebCertId: {}, {}", comNo, uid);
        String selection = "type=1 and (cn like ? or userid=?) and comno=? and state not in "
                + CertDatabase.toSqlStateList(java.util.Arrays.asList(excludedStates));
        String[] args = {FormatUtils.concat("%", uid), CertDatabase.toStoredUserId(uid), comNo};
        Cursor cursor = store.db.query("certs_with_app", new String[]{"_id"}, selection, args, null, null, "ntb desc");
        ArrayList certIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            certIds.add(Long.valueOf(cursor.getLong(0)));
        }
        cursor.close();
        ArrayList certs = new ArrayList();
        if (!certIds.isEmpty()) {
            Iterator iterator = certIds.iterator();

            while (iterator.hasNext()) {
                Long certId = (Long) iterator.next();

                try {
                    certs.add(store.getCert(certId, false));
                } catch (FilterException e) {
                    logger.error("", e);
                    throw new AssertionError(e);
                }
            }
        }

        return certs;
    }

    /**
     * An entry whose isValid() is false needs no password. A CertWithoutPwd entry, or one whose
     * appComNo differs from appInfo.comNo, always needs one. A null appInfo skips the company
     * test, and an entry reaching that cast must be an AppCertInfo. Otherwise a password is needed
     * only when resolveCertPwd finds no default or remembered key password.
     */
    public final boolean requireKeyPwd(WebInfo appInfo, long certId) throws FilterException {
        Logger2 log = logger;
        log.debugPair("checkKeyRequirePwd: certId= {}, appInfo= {}", certId, appInfo);
        CertDatabase store = this.certStore;
        CertEntry entry = store.getCertInfo(certId);
        boolean required;
        if (!entry.isValid()) {
            required = false;
        } else if (entry instanceof CertWithoutPwd || appInfo != null && !appInfo.comNo.equals(((AppCertInfo) entry).appComNo)) {
            required = true;
        } else {
            required = !this.resolveCertPwd(store.getCert(certId, true), null);
        }

        log.debug(required, "requireKeyPwd result: {}");
        return required;
    }

    /**
     * Lookup order: the default for certs without a password, then the stored keyPwd (type 2),
     * then the cache (type 3). Only a typed password is checked by loading the key. Remembered
     * values are accepted as they are. Sets cert.encPwd on success.
     */
    public final boolean resolveCertPwd(CertDetail cert, String pwd) {
        Logger2 log = logger;
        log.debug(cert, "validKeyPwd: {}");
        HashMap cache = this.pwdCache;
        CertKeyHolder holder = this.pinEncoder;
        String keyPwd;
        // Example: an unset password on a cert that is not device-bound resolves to fallbackIdV1
        // without reading pwd.
        if (!cert.pwdSet) {
            if (cert.usesDeviceKey()) {
                int keyVersion = cert.deviceBinding;
                keyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithDeviceFeature(keyVersion, null);
            } else {
                keyPwd = ((DeviceFeatureKeyProvider) holder).fallbackIdV1;
            }
        } else if (AliasFactory.cacheModeOf(cert.pwdCached) == 2) {
            keyPwd = cert.encPwd;
        } else if (AliasFactory.cacheModeOf(cert.pwdCached) == 3) {
            keyPwd = (String) cache.get(cert.id);
        } else {
            keyPwd = null;
        }

        // Reached when the password is set but no remembered value exists, for example mode 3
        // after pwdCache was cleared or mode 0.
        if (keyPwd == null) {
            log.warn("require input password");
            if (pwd == null) {
                return false;
            }

            if (cert.usesDeviceKey()) {
                int keyVersion = cert.deviceBinding;
                keyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithDeviceFeature(keyVersion, pwd);
            } else {
                keyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithKey(pwd);
            }

            boolean pinOk;
            try {
                pinOk = CertSigner.loadKey(cert.key, keyPwd);
            } catch (CryptoException e) {
                log.error("checkKeyPwd checkPin error: ", e);
                return false;
            }

            if (!pinOk) {
                return false;
            }

            // Caches the confirmed key password for mode-3 certs, so the next call for this id
            // resolves without pwd.
            if (cert.id > 0L && AliasFactory.cacheModeOf(cert.pwdCached) == 3) {
                cache.put(cert.id, keyPwd);
            }
        }

        // Also reached with a remembered value, which is accepted without loading the key.
        cert.encPwd = keyPwd;
        return true;
    }

    /**
     * Only derives and stores request.encPwd and never loads a key. Returns false only when a
     * password is required and pwd is null.
     */
    public final boolean validateDevicePwd(CertRequest request, String pwd) {
        Logger2 log = logger;
        log.debug(request, "validKeyPwd: {}");
        boolean pwdSet = request.pwdSet;
        CertKeyHolder holder = this.pinEncoder;
        String keyPwd;
        if (!pwdSet) {
            log.warn("password is not set");
            // Chooses how the key password is derived, using the same rule as the cert checks: the
            // deviceBinding version for device-bound keys and fallbackIdV1 otherwise.
            if (request.usesDeviceKey()) {
                int keyVersion = request.deviceBinding;
                keyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithDeviceFeature(keyVersion, null);
            } else {
                keyPwd = ((DeviceFeatureKeyProvider) holder).fallbackIdV1;
            }

            request.encPwd = keyPwd;
            return true;
        } else if (pwd == null) {
            return false;
        } else {
            if (request.usesDeviceKey()) {
                int keyVersion = request.deviceBinding;
                keyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithDeviceFeature(keyVersion, pwd);
            } else {
                keyPwd = ((DeviceFeatureKeyProvider) holder).encryptWithKey(pwd);
            }

            request.encPwd = keyPwd;
            return true;
        }
    }

    /**
     * Uses the same LOCKED/ERASED gate and try counting as validateCertPwd, but resolves the
     * password through resolveCertPwd. A remembered key password therefore passes with a null pwd
     * and counts as a successful try.
     */
    public final boolean checkPwdAndUpdate(CertDetail cert, String pwd) {
        int state = cert.state;
        if (state != CertState.LOCKED.value && state != CertState.ERASED.value) {
            boolean valid = this.resolveCertPwd(cert, pwd);
            state = cert.state;
            if (this.certStore.updateCertErrorTry(cert, valid) && state != cert.state) {
                CertChangedEvent event = new CertChangedEvent();
                EventBusRegistry.bus.post(event);
            }

            return valid;
        } else {
            return false;
        }
    }

    /**
     * Stores the certificate issued for a temporary key (see MakeCSR): the temp key of (tempKeySn,
     * userId = company number, csrUserId) that holds the certificate's public key is opened with
     * pwd (or its remembered password), the certificate is put into its key set, and the cert row
     * replaces the temp key in one transaction. Returns the stored cert. A refusal throws a
     * CryptoException whose message is the result code: INVALID_CERT for a certificate that
     * doesn't parse, LOAD_KEY_ERROR when no such temp key exists, UNMATCHED_KEY for a certificate
     * of another key, PASSWORD_INVALID when pwd doesn't open the key, IMPORT_CERT_ERROR when the
     * library can't put the certificate in. Storing failures throw FilterException.
     */
    public final CertDetail importCert(long tempKeySn, String userId, String csrUserId, String b64Cert, String pwd)
            throws FilterException, CryptoException {
        Logger2 log = logger;
        log.debugPair("importCert: tempKeySn= {}, csrUserId= {}", tempKeySn, csrUserId);
        CertDatabase store = this.certStore;
        model.CertInfo info;
        byte[] der;
        String keyHash;
        Long keyUsage;
        try {
            // All four steps share one catch, so any parse failure becomes INVALID_CERT.
            info = CertSigner.parseCertInfo(b64Cert);
            der = Base64.decode(b64Cert, Base64.DEFAULT);
            keyHash = CertSigner.getPublicKeyBase64(der);
            keyUsage = CertSigner.getKeyUsageBits(der);
        } catch (CryptoException e) {
            throw new CryptoException(ResultCode.INVALID_CERT.getCode(), e);
        }
        // userId is the company number here, and it is stored as cert.comNo below.
        CertRequest tempKey = store.getTempKey(tempKeySn, userId, csrUserId, null, true);
        if (tempKey == null) {
            throw new CryptoException(ResultCode.LOAD_KEY_ERROR.getCode());
        }
        // The certificate's Base64 public key must equal the temp key's keyHash string, otherwise
        // the certificate belongs to another key.
        if (!keyHash.equals(tempKey.keyHash)) {
            throw new CryptoException(ResultCode.UNMATCHED_KEY.getCode());
        }
        // A key password already on the temp key is used as is, and pwd is consulted only when
        // none is there.
        if (tempKey.encPwd == null && !this.validateDevicePwd(tempKey, pwd)) {
            throw new CryptoException(ResultCode.PASSWORD_INVALID.getCode());
        }
        String keySet = tempKey.key;
        // Only keyStore 0 keys are opened here and get the certificate added to their key set.
        // Other key stores keep tempKey.key unchanged and skip the loadKey check.
        if (tempKey.keyStore == 0) {
            if (!CertSigner.loadKey(tempKey.key, tempKey.encPwd)) {
                throw new CryptoException(ResultCode.PASSWORD_INVALID.getCode());
            }
            try {
                keySet = CertSigner.importCert(tempKey.key, tempKey.encPwd, b64Cert);
            } catch (CryptoException e) {
                throw new CryptoException(ResultCode.IMPORT_CERT_ERROR.getCode(), e);
            }
        }

        CertDetail cert = new CertDetail();
        cert.userId = csrUserId;
        cert.state = CertState.VALID.value;
        cert.cn = info.userId != null ? info.userId : csrUserId;
        // stored in upper case, as the certificate steps store it and the lookups by serial ask for it
        cert.sn = info.serialNumber.toUpperCase();
        cert.issdn = info.issuer;
        cert.subdn = info.subject;
        cert.type = 1;
        cert.appWebSn = tempKeySn;
        cert.comNo = userId;
        cert.notBefore = info.notBefore;
        cert.notAfter = info.notAfter;
        cert.certName = tempKey.certName;
        cert.errLimit = tempKey.errLimit;
        cert.eraseKey = tempKey.eraseKey;
        cert.deviceBinding = tempKey.deviceBinding;
        cert.pwdCached = tempKey.pwdCached;
        cert.pwdSet = tempKey.pwdSet;
        cert.plainPwd = tempKey.plainPwd;
        // A null key set from the library is stored as an empty string.
        cert.key = keySet != null ? keySet : "";
        cert.cert = der;
        cert.certClass = info.policyNumber;
        // A certificate without key usage bits stores 0.
        cert.certKeyUsage = keyUsage != null ? keyUsage : 0L;
        cert.keyStore = tempKey.keyStore;
        cert.keyLabel = tempKey.keyLabel;

        // False means the temp key row was no longer there to replace.
        if (!store.importCertWithTempKey(cert, tempKey)) {
            throw new FilterException("temp key not exist");
        }
        // Puts the derived key password on the returned object after the store call.
        cert.encPwd = tempKey.encPwd;
        log.debug(cert.id, "importCert: stored as cert {}");
        EventBusRegistry.bus.post(new CertChangedEvent());
        return cert;
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onEventMainThread(RecordBase event) {
        // Clears every remembered key password. Mode-3 certs then need pwd again, because
        // resolveCertPwd reads null from the cache.
        logger.info("onAppClosed: clear cached pwd");
        this.pwdCache.clear();
    }
}
