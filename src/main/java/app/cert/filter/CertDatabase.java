/*
 * Stores certificates, pending key requests (temp_keys), per-company device IDs and the web list
 * in an SQLCipher database, and converts rows to and from CertEntry, CertDetail, CertRequest and
 * WebInfo objects. The user ID columns of certs, temp_keys (csrcn) and com_users hold the hex
 * digest from toStoredUserId. setUserAttrUserId keeps the plain ID encrypted in user_attrs under
 * that digest, and getUserAttrUserId turns a digest back into the ID; both share userAttrCache.
 * Every query uses db, which onEventMainThread sets from dbHelper when a ListBase event arrives.
 * Writes that carry a user ID store the attribute first in the same transaction and remove the
 * cache entry on the failure paths they handle.
 */
package app.cert.filter;

import device.keys.CertKeyHolder;
import device.keys.CertSigner;
import device.keys.DeviceFeatureKeyProvider;
import device.keys.TwcaLibHolder;

import common.AliasFactory;
import crypto.CryptoException;
import crypto.CryptoUtils;
import model.AppCertInfo;
import model.CertDetail;
import model.CertEntry;
import model.CertRequest;
import model.CertWithoutPwd;
import model.WebInfo;
import model.WebRecord;
import util.IntUtils;
import app.security.EventBusRegistry;
import app.security.ListBase;
import model.CertLevel;
import model.CertState;
import codec.CharTable;
import db.SqlUtils;
import logging.Logger2;
import logging.LoggerFactory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.Gravity;

import com.welnotix.TWCANamingMembers;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 負責操作憑證資料庫的輔助類別。
 */
public final class CertDatabase {

    /** Logger */
    public static final Logger2 LOG = LoggerFactory.getLogger(CertDatabase.class);

    /** For certificate encryption and decryption */
    public CertKeyHolder keyProvider;

    /** For user ID encryption and decryption */
    public TwcaLibHolder libHolder;

    /**
     * Source of the writable database that onEventMainThread assigns to db.
     */
    public CertDatabaseHelper dbHelper;
    /**
     * Handle used by every query and write in this class; the transactions opened by the methods
     * below nest on it, so a method called inside another's transaction joins that transaction.
     */
    public SQLiteDatabase db;

    /**
     * Maps a hashed user ID (the stored column form) to the decrypted plain ID. getUserAttrUserId
     * fills it on read and setUserAttrUserId on write; write paths remove an entry when their
     * transaction does not commit, because a cached hash makes setUserAttrUserId skip the
     * database.
     */
    public HashMap<String, String> userAttrCache;

    /**
     * Runs on the main thread when a ListBase event is posted: it opens the writable database and
     * then unregisters itself, so later events of that type do not reopen it.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ListBase e) {
        LOG.t("onUserKppLoaded: open database");
        this.db = dbHelper.getWritableDatabase();
        EventBusRegistry.unregister(this);
    }

    /**
     * 取得符合過濾條件的憑證清單。
     *
     * @param filters
     *            憑證過濾條件
     * @param fullyMatch
     *            是否僅取出完全匹配的憑證資訊
     * @param validTo
     *            如果非 null，則選取有效期限不早於這個時間的憑證
     * @param checkValidity
     *            是否依據目前時間選取有效憑證
     * @return 憑證的摘要資訊
     * @throws FilterException
     */
    public final ArrayList<CertEntry> getCertInfosByFilter(
            ArrayList<CertFilter> filters,
            boolean fullyMatch,
            Date validTo,
            boolean checkValidity) throws FilterException {
        // Builds one state condition shared by the three paths below. With no filters it returns
        // every cert passing that condition. With fullyMatch it runs one query per filter and
        // keeps rows whose DN lengths match. Otherwise it ORs all filters into one query.
        LOG.h("getCertInfo by filter, count: {}, fullyMatch: {}, validTo: {}, checkValidity: {}",
                filters.size(), fullyMatch, validTo, checkValidity);

        // 取出狀態為非 DELETED, NOCERT, LOCKED, ERASED 的憑證資訊
        final String stateFullConds;
        // validTo takes precedence over checkValidity: with a date, EXPIRED rows are still allowed
        // but nta must not be earlier than it. Example: validTo at epoch millis 1700000000000
        // gives "state not in (…) and nta>=1700000000000".
        if (validTo != null) {
            // 指定 notAfter 的下限
            ArrayList<CertState> invalidStates = new ArrayList<CertState>(
                    Arrays.asList(CertState.DELETED, CertState.NOCERT, CertState.LOCKED, CertState.ERASED));
            stateFullConds = "state not in " + toSqlStateList(invalidStates) + " and nta>=" + validTo.getTime();
        } else {
            // Without validTo, checkValidity also excludes EXPIRED and compares nta with the
            // current time in milliseconds, so a cert whose stored state lags behind its date is
            // still dropped.
            if (checkValidity) {
                // 依據目前時間判定是否有效
                ArrayList<CertState> invalidStates = new ArrayList<CertState>(
                        Arrays.asList(CertState.DELETED, CertState.NOCERT,
                                      CertState.LOCKED,  CertState.ERASED,
                                      CertState.EXPIRED));
                stateFullConds = "state not in " + toSqlStateList(invalidStates) + " and nta>=" + System.currentTimeMillis();
            } else {
                // 不檢查有效期限
                ArrayList<CertState> invalidStates = new ArrayList<CertState>(
                        Arrays.asList(CertState.DELETED, CertState.NOCERT, CertState.LOCKED, CertState.ERASED));
                // Only the four unusable states are excluded; nta is not compared with any date.
                stateFullConds = "state not in " + toSqlStateList(invalidStates);
            }
        }

        // 最後取得的憑證結果
        ArrayList<CertEntry> certs = new ArrayList<CertEntry>();

        // An empty filter list means no restriction, unlike a non-empty list whose filters are all
        // invalid, which yields an empty result on both other paths.
        if (filters.size() == 0) {
            LOG.z("no filters, select all certs");
            // 如果沒有指定過濾條件，則取出所有憑證
            Cursor cursor = db.query("certs_with_app", null, stateFullConds, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    certs.add(buildCertInfo(cursor));
                }
            } finally {
                cursor.close();
            }

        } else if (fullyMatch) {
            // A set, so a cert matched by several filters is returned once; this relies on
            // CertEntry's equals and hashCode, and the result order is the set's iteration order,
            // not the query order.
            HashSet<CertEntry> fullyMatchedCerts = new HashSet<CertEntry>();

            // 透過過濾條件的 SN、長度、subDN 和 issDN 來作資料庫的查詢
            for (CertFilter filter : filters) {
                // Invalid filters are skipped and contribute no rows.
                if (!filter.valid) {
                    LOG.c(filter.filterString, "filter is not valid: {}");
                    continue;
                }

                final ArrayList<String> actualConds = new ArrayList<String>();
                final ArrayList<String> args = new ArrayList<String>();

                // The state condition is always first, so the joined where clause is never empty
                // even for a filter with no other criteria; such a filter then matches every
                // usable cert, subject to the length check.
                actualConds.add(stateFullConds);

                // 選取 SN 符合的憑證
                if (filter.serialNumberFilter != null) {
                    actualConds.add("sn=?");
                    args.add(filter.serialNumberFilter);
                }

                // 選取類別符合的憑證
                if (filter.classFilter != null) {
                    actualConds.add("certclass=?");
                    args.add(filter.classFilter);
                }

                // 選取 IssDN 符合的憑證
                for (String issuerFilter : filter.issuerFilters) {
                    // Two patterns match the component either followed by a comma or at the end of
                    // the DN. Example: "O=ABC" binds "%O=ABC,%", which hits "CN=x,O=ABC,C=TW", and
                    // "%O=ABC", which hits "CN=x,O=ABC".
                    actualConds.add("(issdn like ? or issdn like ?)");
                    args.add("%" + issuerFilter + ",%");
                    args.add("%" + issuerFilter);
                }

                // 選取 SubDN 符合的憑證
                for (String subjectFilter : filter.subjectFilters) {
                    actualConds.add("(subdn like ? or subdn like ?)");
                    args.add("%" + subjectFilter + ",%");
                    args.add("%" + subjectFilter);
                }

                String actualCond = SqlUtils.join(" and ", actualConds);
                LOG.u(actualCond, "filter's full where: {}");
                LOG.u(args, "  args: {}");

                // Stays null when only the state condition applies, because there are then no
                // placeholders to bind.
                String[] argsArray = null;
                if (args.size() > 0) {
                    argsArray = args.toArray(new String[args.size()]);
                }

                Cursor certCur = db.query("certs_with_app", null,
                        actualCond, argsArray,
                        null, null, null);

                LOG.u(certCur.getCount(), "cursor count: {}");

                // 選取憑證結果後還需對照 SubDN、IssDN 的長度
                try {
                    while (certCur.moveToNext()) {
                        CertEntry cert = buildCertInfo(certCur);

                        // The LIKE patterns only find a substring, so a full match is confirmed by
                        // comparing the whole DN length with the length held by the filter. A side
                        // with no filters skips its check. Example: issuerLength 20 with an issdn
                        // of length 24 rejects the row even though LIKE matched.
                        int iLen = filter.issuerLength;
                        int sLen = filter.subjectLength;
                        LOG.D(iLen, sLen, cert.issdn.length(), cert.subdn.length());
                        if ((filter.issuerFilters.size() == 0 || iLen == cert.issdn.length()) &&
                            (filter.subjectFilters.size() == 0 || sLen == cert.subdn.length())) {
                            fullyMatchedCerts.add(cert);
                        }
                    }
                } finally {
                    certCur.close();
                }
            }

            // 完全匹配成功的結果才能放入最後的結果中
            certs.addAll(fullyMatchedCerts);
        } else {
            // Each valid filter becomes one parenthesised AND group, the groups are ORed, and the
            // whole is ANDed with the state condition; no length check is applied here.
            ArrayList<String> condWraps = new ArrayList<String>();
            ArrayList<String> totalArgs = new ArrayList<String>();

            for (CertFilter filter : filters) {
                if (!filter.valid) {
                    LOG.c(filter.filterString, "filter is not valid: {}");
                    continue;
                }

                ArrayList<String> directConds = new ArrayList<String>();
                ArrayList<String> directArgs = new ArrayList<String>();

                // 選取 SN 符合的憑證
                if (filter.serialNumberFilter != null) {
                    directConds.add("sn=?");
                    directArgs.add(filter.serialNumberFilter);
                }

                // 選取類別符合的憑證
                if (filter.classFilter != null) {
                    directConds.add("certclass=?");
                    directArgs.add(filter.classFilter);
                }

                // 選取 IssDN 符合的憑證
                for (String issuerFilter : filter.issuerFilters) {
                    directConds.add("(issdn like ? or issdn like ?)");
                    directArgs.add("%" + issuerFilter + ",%");
                    directArgs.add("%" + issuerFilter);
                }

                // 選取 SubDN 符合的憑證
                for (String subjectFilter : filter.subjectFilters) {
                    // A subject filter starting with "CN=" is matched against the cn column as a
                    // substring instead of against subdn. Example: "CN=Wang" binds "%Wang%". With
                    // nothing after the prefix the pattern is the empty string, which matches only
                    // an empty cn.
                    if (subjectFilter.startsWith("CN=")) {
                        directConds.add("(cn like ?)");
                        String cn = subjectFilter.substring(3);
                        if (cn.length() > 0) {
                            directArgs.add("%" + cn + "%");
                        } else {
                            directArgs.add("");
                        }
                    } else {
                        directConds.add("(subdn like ? or subdn like ?)");
                        directArgs.add("%" + subjectFilter + ",%");
                        directArgs.add("%" + subjectFilter);
                    }
                }

                String directCond = SqlUtils.join(" and ", directConds);
                // A filter with no SN, class, issuer or subject criteria adds neither a group nor
                // arguments, which keeps the placeholders and totalArgs in the same order.
                if (directCond.length() > 0) {
                    condWraps.add("(" + directCond + ")");
                    totalArgs.addAll(directArgs);
                }
            }

            String[] argsArray = null;

            // When no group was built, no query runs and the result stays empty.
            if (condWraps.size() > 0) {
                // Example with two filters, one by SN and one by class and CN: "state not in (…)
                // and ((sn=?) or (certclass=? and (cn like ?)))", with three arguments in that
                // order.
                String totalCond = new StringBuilder(stateFullConds)
                        .append(" and (").append(SqlUtils.join(" or ", condWraps)).append(")")
                        .toString();

                LOG.u(totalCond, "all filters' full where: {}");
                LOG.u(totalArgs, "  args: {}");

                // Arguments were appended group by group in the same order as their conditions, so
                // position n in the array binds the nth placeholder.
                if (totalArgs.size() > 0) {
                    argsArray = totalArgs.toArray(new String[totalArgs.size()]);
                }

                Cursor certCur = db.query("certs_with_app", null,
                        totalCond,  argsArray,
                        null, null, null);

                LOG.u(certCur.getCount(), "cursor count: {}");

                try {
                    while (certCur.moveToNext()) {
                        certs.add(buildCertInfo(certCur));
                    }
                } finally {
                    certCur.close();
                }
            }
        }

        if (LOG.k()) {
            for (CertEntry cert : certs) {
                LOG.c(cert, "cert info: {}");
            }
        }

        return certs;
    }

    /**
     * 選取 SQL 的 where 句可用的 long 型 SN 清單字串。
     */
    public static String toSqlLongList(long[] ls) {
        // Renders a parenthesised comma list for an SQL IN clause. Example: {3, 7, 9} gives
        // "(3,7,9)"; an empty array gives "()".
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        if (ls.length > 0) {
            sb.append(ls[0]);
            for (int i = 1; i < ls.length; i++) {
                sb.append(",").append(ls[i]);
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 選取 SQL 的 where 句可用的憑證狀態清單字串。
     */
    public static String toSqlStateList(List<CertState> states) {
        // Renders the value field of each state as a parenthesised comma list in iteration order.
        // Example: [DELETED, LOCKED] gives "(" + DELETED.value + "," + LOCKED.value + ")"; an
        // empty list gives "()".
        StringBuilder sb = new StringBuilder();
        sb.append("(");

        StringBuilder strs = new StringBuilder();
        Iterator<CertState> it = states.iterator();

        if (!it.hasNext()) {
            strs.append("");
        } else {
            strs.append(it.next().value);
            while (it.hasNext())
                strs.append(",").append(it.next().value);
        }

        sb.append(strs).append(")");
        return sb.toString();
    }

    /**
     * 將使用者 ID 雜湊成資料庫中儲存的形式。
     */
    public static String toStoredUserId(String userId) {
        // Null passes through, so a null user ID becomes a NULL column and a null argument instead
        // of a digest.
        if (userId == null) {
            return null;
        }
        try {
            // Digest of the ID, rendered as hex; equal IDs always give equal strings, which is
            // what lets rows be looked up by the ID with a plain equality condition.
            return CharTable.toHexString(CryptoUtils.digest(userId));
        } catch (CryptoException e) {
            // A digest failure is treated as impossible and raised as an Error instead of a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * 取得指定 ID 的憑證摘要資訊物件。
     *
     * @param certId 憑證的 ID
     * @return 憑證的摘要資訊
     * @throws FilterException
     */
    public final CertEntry getCertInfo(long certId) throws FilterException {
        // Reads the summary view, certs_with_app, so the row is built by buildCertInfo and its
        // user ID is resolved through user_attrs.
        LOG.c(certId, "getCertInfo, id: {}");

        // certId is the row _id, not the certificate serial. A long needs no quoting in the
        // condition.
        String where = "_id=" + certId;
        Cursor cursor = db.query("certs_with_app", null, where, null, null, null, null);
        // The cursor is closed here because the try/finally that would close it has not been
        // entered yet.
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new FilterException("cert not exist");
        }
        try {
            return buildCertInfo(cursor);
        } finally {
            cursor.close();
        }
    }
    /**
     * 取得指定 ID 的憑證細部資訊物件。
     *
     * @param certId 憑證的 ID
     * @param loadKey 是否連帶載入私鑰
     * @return 憑證的細部資訊
     * @throws FilterException
     */
    public final CertDetail getCert(long certId, boolean loadKey) throws FilterException {
        // Reads every column of the certs table for one row and resolves its hashed user ID to the
        // plain ID; private key and password material are added only when loadKey is set.
        LOG.j("getCert, id: {}, loadKey: {}", certId, loadKey);

        String where = "_id=" + certId;
        Cursor cursor = db.query("certs", null, where, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new FilterException("cert not exist");
        }

        try {
            CertDetail cert = new CertDetail();
            cert.id = cursor.getLong(cursor.getColumnIndex("_id"));

            String userId = cursor.getString(cursor.getColumnIndex("userid"));
            // The column holds the digest; getUserAttrUserId turns it into the plain ID and throws
            // FilterException when no user attribute exists for a non-null digest.
            userId = getUserAttrUserId(userId);

            cert.userId = userId;
            cert.state = cursor.getInt(cursor.getColumnIndex("state"));
            cert.cn = cursor.getString(cursor.getColumnIndex("cn"));
            cert.sn = cursor.getString(cursor.getColumnIndex("sn"));
            cert.issdn = cursor.getString(cursor.getColumnIndex("issdn"));
            cert.subdn = cursor.getString(cursor.getColumnIndex("subdn"));
            cert.type = cursor.getInt(cursor.getColumnIndex("type"));
            // Nullable columns are read only when not NULL, so a NULL leaves the object's field at
            // its initial value. toContentValues writes negative values of these fields back as
            // NULL.
            if (!cursor.isNull(cursor.getColumnIndex("appwebsn"))) {
                cert.appWebSn = cursor.getLong(cursor.getColumnIndex("appwebsn"));
            }

            cert.registered = cursor.getInt(cursor.getColumnIndex("registered")) > 0;
            cert.combinedn = cursor.getString(cursor.getColumnIndex("combinedn"));
            if (!cursor.isNull(cursor.getColumnIndex("certlevel"))) {
                cert.certLevel = cursor.getInt(cursor.getColumnIndex("certlevel"));
            }

            if (!cursor.isNull(cursor.getColumnIndex("authlevel"))) {
                cert.authLevel = cursor.getInt(cursor.getColumnIndex("authlevel"));
            }

            if (!cursor.isNull(cursor.getColumnIndex("businesscode"))) {
                cert.businessCode = cursor.getInt(cursor.getColumnIndex("businesscode"));
            }

            cert.comNo = cursor.getString(cursor.getColumnIndex("comno"));
            cert.raName = cursor.getString(cursor.getColumnIndex("raname"));
            // Validity dates are stored as epoch milliseconds; the same ntb and nta columns are
            // compared by getCertInfosByFilter.
            cert.notBefore = new Date(cursor.getLong(cursor.getColumnIndex("ntb")));
            cert.notAfter = new Date(cursor.getLong(cursor.getColumnIndex("nta")));
            cert.chn = cursor.getString(cursor.getColumnIndex("chn"));
            cert.preAuth = cursor.getString(cursor.getColumnIndex("preauth"));

            cert.certName = cursor.getString(cursor.getColumnIndex("certname"));

            cert.errTry = cursor.getInt(cursor.getColumnIndex("errtry"));
            if (!cursor.isNull(cursor.getColumnIndex("errlimit"))) {
                cert.errLimit = cursor.getInt(cursor.getColumnIndex("errlimit"));
            }

            if (!cursor.isNull(cursor.getColumnIndex("errtime"))) {
                cert.errTime = new Date(cursor.getLong(cursor.getColumnIndex("errtime")));
            }

            cert.eraseKey = cursor.getInt(cursor.getColumnIndex("iserasekey")) > 0;
            cert.deviceBinding = cursor.getInt(cursor.getColumnIndex("isdevicebinding"));
            cert.pwdCached = cursor.getInt(cursor.getColumnIndex("pwdcached"));
            cert.pwdSet = cursor.getInt(cursor.getColumnIndex("pwdset")) > 0;

            // Three password cases. A set password cached in mode 2 is decrypted from the pwd
            // column and re-encrypted into encPwd. With no password set, encPwd comes from the
            // device feature or from fallbackIdV1. A set password in any other mode leaves
            // plainPwd and encPwd untouched. keyProvider must be a DeviceFeatureKeyProvider, or
            // the casts throw ClassCastException.
            if (loadKey) {
                final CertKeyHolder kh = keyProvider;

                // 載入已加密儲存的密碼
                if (cert.pwdSet && AliasFactory.cacheModeOf(cert.pwdCached) == 2) {
                    try {
                        // The key is chosen by usesDeviceKey and deviceBinding exactly as
                        // toContentValues chose it when encrypting, so the stored bytes decrypt
                        // with the same key.
                        byte[] k = cert.usesDeviceKey() ?
                                ((DeviceFeatureKeyProvider) kh).getDeviceFeatureBytes(cert.deviceBinding) :
                                ((DeviceFeatureKeyProvider) kh).encKey;
                        cert.plainPwd = CryptoUtils.decrypt(k, cursor.getBlob(cursor.getColumnIndex("pwd")));
                        cert.encPwd = cert.usesDeviceKey() ?
                                ((DeviceFeatureKeyProvider) kh).encryptWithDeviceFeature(cert.deviceBinding, cert.plainPwd) :
                                ((DeviceFeatureKeyProvider) kh).encryptWithKey(cert.plainPwd);
                    } catch (CryptoException e) {
                        throw new FilterException("decrypt cert pwd error: ", e);
                    }
                } else if (!cert.pwdSet) {
                    cert.encPwd = cert.usesDeviceKey() ?
                            ((DeviceFeatureKeyProvider) kh).encryptWithDeviceFeature(cert.deviceBinding, null) :
                            ((DeviceFeatureKeyProvider) kh).fallbackIdV1;
                }
                // The private key column is read only when loadKey is set; without it, key stays
                // at its initial value.
                cert.key = cursor.getString(cursor.getColumnIndex("key"));
            }

            // The certificate blob is always loaded, since the subject alternative names below are
            // parsed from it.
            cert.cert = cursor.getBlob(cursor.getColumnIndex("cert"));
            // Not a column: the names are read from the certificate, and one that does not parse
            // leaves them null.
            try {
                cert.subjectAltName = CertSigner.getSubjectAltNames(cert.cert);
            } catch (CryptoException e) {
                LOG.error("read subjectAltName error: ", e);
            }
            cert.patternPwd = cursor.getBlob(cursor.getColumnIndex("patternpwd"));

            if ((cert.certClass = cursor.getString(cursor.getColumnIndex("certclass"))) == null) {
                // 無類別時，預設值為 "0"
                cert.certClass = "0";
            }
            // Read as a long, the same type that toContentValues writes and buildCertInfo reads.
            cert.certKeyUsage = cursor.getLong(cursor.getColumnIndex("certkeyusage"));

            cert.keyStore = cursor.getInt(cursor.getColumnIndex("keystore"));
            cert.keyLabel = cursor.getString(cursor.getColumnIndex("keylabel"));
            cert.bioItem = cursor.getBlob(cursor.getColumnIndex("bioitem"));

            return cert;
        } finally {
            cursor.close();
        }
    }

    /**
     * Takes the stored digest, not a plain ID. It answers from userAttrCache when possible.
     * Otherwise it reads the "uid" attribute of that digest from user_attrs, Base64-decodes it,
     * decrypts it with the library held by libHolder, caches the result and returns it. A missing
     * row or any decryption error ends in FilterException.
     */
    public final String getUserAttrUserId(String value) throws FilterException {
        LOG.u(value, "getUserAttrUserId, userId: {}");
        if (value == null) {
            return null;
        }

        // A cached digest is answered without touching the database, so write paths must drop
        // entries whose rows were rolled back.
        if (userAttrCache.containsKey(value)) {
            return userAttrCache.get(value);
        }

        // No hashing here: the argument is already the stored form and is used as both query key
        // and cache key.
        String hashedUserId = value;

        String[] cols = new String[] { "value" };
        String conds = "userid=? and name=?";
        String[] args = new String[] { hashedUserId, "uid" };

        Cursor cursor = db.query("user_attrs", cols, conds, args, null, null, null);

        String encUid;
        try {
            if (!cursor.moveToFirst()) {
                throw new FilterException("invalid userId hash");
            }
            encUid = cursor.getString(0);
        } finally {
            cursor.close();
        }

        String userId;

        // 透過 lib 解密使用者 ID
        try {
            byte[] encBytes = Base64.decode(encUid, Base64.DEFAULT);
            TWCANamingMembers lib = libHolder.lib;
            if (lib == null) {
                // Thrown inside the try, so the catch below reports a missing library as
                // FilterException like any other decryption failure.
                throw new IllegalStateException("lib \u672a\u521d\u59cb\u5316");
            }
            userId = CharTable.toText(lib.doC2(encBytes));
        } catch (Exception e) {
            throw new FilterException("decrypt user attribute error", e);
        }

        // Keyed by the digest, the same key setUserAttrUserId uses, so either method's entry
        // serves the other.
        userAttrCache.put(hashedUserId, userId);
        return userId;
    }

    /**
     * The inverse of getUserAttrUserId: it hashes the plain ID, encrypts the ID with the library,
     * Base64-encodes it without line breaks and replaces the "uid" row of that digest in
     * user_attrs with authed set to 0. A null ID is rejected.
     */
    public final void setUserAttrUserId(String userId) throws FilterException {
        LOG.u(userId, "setUserAttrUserId, userId: {}");

        if (userId == null)
            throw new FilterException("cannot insert null user attr");

        final String hashedUserId = toStoredUserId(userId);

        // A cached digest is taken to mean the attribute is already stored, so the encryption and
        // write are skipped.
        if (userAttrCache.containsKey(hashedUserId)) {
            return;
        }

        ContentValues attrs = new ContentValues();
        attrs.put("userid", hashedUserId);
        attrs.put("name", "uid");

        String encUserId = null;
        try {
            // 透過 lib 加密使用者 ID
            byte[] plainBytes = CharTable.toBytes(userId);
            TWCANamingMembers lib = libHolder.lib;
            if (lib == null) {
                throw new IllegalStateException("lib \u672a\u521d\u59cb\u5316");
            }
            // NO_WRAP keeps the stored text on one line; Base64.DEFAULT decoding in
            // getUserAttrUserId accepts it either way.
            encUserId = Base64.encodeToString(lib.doC1(plainBytes), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new FilterException("encrypt user attribute error", e);
        }

        attrs.put("value", encUserId);
        attrs.put("authed", 0);

        // replace returns -1 when the row cannot be written.
        if (db.replace("user_attrs", null, attrs) < 0) {
            throw new FilterException("insert user attr error");
        }

        // Cached only after the write succeeded; callers running this inside their own transaction
        // remove the entry again if that transaction is rolled back.
        userAttrCache.put(hashedUserId, userId);
    }

    /**
     * Returns the device ID stored for a company number and user, creating and storing a new one
     * when none exists; the user is matched by digest.
     */
    public final String getComUserDeviceId(String comNo, String uid) throws FilterException {
        LOG.j("getComUserDeviceId, comNo: {}, uid: {}", comNo, uid);

        String dvcId = null;
        String cols[] = new String[] { "deviceId" };
        String conds = "comno=? and uid=?";
        String args[] = new String[] { comNo, toStoredUserId(uid) };

        // The transaction starts before the lookup so that finding no row and creating one happen
        // as one unit.
        db.beginTransaction();

        // 選取指定帳號和企業識別碼的裝置 UUID
        Cursor cursor = db.query("com_users", cols, conds, args, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                dvcId = cursor.getString(cursor.getColumnIndex("deviceId"));
            } else {
                // Runs inside this transaction; resetComUserDeviceId's own begin and end nest in
                // it, so its writes commit only when this method commits.
                dvcId = resetComUserDeviceId(comNo, uid);
            }

            // Skipped when resetComUserDeviceId throws, so endTransaction then rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            cursor.close();
        }
        return dvcId;
    }

    public final String resetComUserDeviceId(String comNo, String uid) throws FilterException {
        LOG.j("resetComUserDeviceId, comNo: {}, uid: {}", comNo, uid);

        // A random UUID in upper case with its hyphens removed. Example:
        // "123e4567-e89b-12d3-a456-426614174000" becomes "123E4567E89B12D3A456426614174000", 32
        // characters.
        String dvcId = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");

        ContentValues devices = new ContentValues();
        devices.put("comno", comNo);
        // Stored as a digest; setUserAttrUserId below stores the matching encrypted plain ID in
        // the same transaction so the digest can be resolved later.
        devices.put("uid", toStoredUserId(uid));
        devices.put("deviceId", dvcId);

        try {
            db.beginTransaction();

            // The attribute is written first so the com_users row never commits without its user
            // attribute; any existing row for the same key is replaced, giving the user a new
            // device ID.
            setUserAttrUserId(uid);
            if (db.replace("com_users", null, devices) < 0)
                throw new FilterException("replace device id error");

            db.setTransactionSuccessful();
        } catch (FilterException e) {
            // The rolled-back user attribute must not stay cached as written.
            userAttrCache.remove(toStoredUserId(uid));
            throw e;
        } finally {
            db.endTransaction();
        }
        return dvcId;
    }

    /**
     * Reads the webs row with the given sn and fills a WebInfo with sn, url, desc, comNo,
     * isWebview, allowWebSn and authIv. No row means FilterException.
     */
    public final WebInfo getWebInfo(long webSn) throws FilterException {
        LOG.u(webSn, "getWebInfo by sn: {}");

        String cols[] = new String[] { "sn",
                                       "url",
                                       "desc",
                                       "com",
                                       "comno",
                                       "state",
                                       "kind",
                                       "certlevel",
                                       "authlevel",
                                       "businesscode",
                                       "twidrule",
                                       "outerrule",
                                       "icon",
                                       "iswebview",
                                       "allowwebsn",
                                       "authiv",
                                       "autoapplycert",
                                       "isloading",
                                       "isdevicebound",
                                       "isneedpwd",
                                       "isshowpartnerlist"};
        // webSn is a long, so it is concatenated into the condition without quoting.
        String conds = "sn=" + webSn;
        Cursor cursor = db.query("webs", cols, conds, null, null, null, null);
        if (!cursor.moveToNext()) {
            // Closed before throwing, since the normal path closes the cursor only at the end.
            cursor.close();
            throw new FilterException("web info not exist for sn " + webSn);
        }

        WebInfo web = new WebInfo();

        web.sn = cursor.getLong(cursor.getColumnIndex("sn"));
        web.url = cursor.getString(cursor.getColumnIndex("url"));
        web.desc = cursor.getString(cursor.getColumnIndex("desc"));
        cursor.getString(cursor.getColumnIndex("com"));
        web.comNo = cursor.getString(cursor.getColumnIndex("comno"));

        int st = cursor.getInt(cursor.getColumnIndex("state"));
        for (int s : IntUtils.valuesOf(3)) {
            if (IntUtils.codeOf(s) == st) {
                break;
            }
        }

        int kd = cursor.getInt(cursor.getColumnIndex("kind"));
        for (int k : IntUtils.valuesOf(2)) {
            if (IntUtils.codeOf(k) == kd) {
                break;
            }
        }
        CertLevel.parse(cursor.getString(cursor.getColumnIndex("certlevel")));
        CertLevel.parse(cursor.getString(cursor.getColumnIndex("authlevel")));
        cursor.getString(cursor.getColumnIndex("businesscode"));
        cursor.getString(cursor.getColumnIndex("twidrule"));
        cursor.getString(cursor.getColumnIndex("outerrule"));

        byte[] iconData = cursor.getBlob(cursor.getColumnIndex("icon"));
        if (iconData != null && iconData.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            drawable.setGravity(Gravity.FILL);
        }

        // Stored as an integer; any non-zero value reads as true.
        web.isWebview = cursor.getInt(cursor.getColumnIndex("iswebview")) != 0;
        web.allowWebSn = cursor.getString(cursor.getColumnIndex("allowwebsn"));
        web.authIv = cursor.getString(cursor.getColumnIndex("authiv"));
        cursor.getInt(cursor.getColumnIndex("autoapplycert"));
        cursor.getInt(cursor.getColumnIndex("isloading"));
        cursor.getInt(cursor.getColumnIndex("isdevicebound"));
        cursor.getInt(cursor.getColumnIndex("isneedpwd"));
        cursor.getInt(cursor.getColumnIndex("isshowpartnerlist"));

        cursor.close();
        return web;
    }

    /**
     * 新增憑證到資料庫中，並將新的列 ID 設定回憑證。
     *
     * @param newCert 要存入的新憑證
     * @throws FilterException 如果寫入失敗，或是加密密碼時發生錯誤
     */
    public final void insertCert(CertDetail newCert) throws FilterException {
        // toContentValues runs before the transaction, so a password encryption error throws
        // before anything is written.
        LOG.c(newCert, "insert cert: {}");
        ContentValues values = toContentValues(newCert);

        long rowId = -1;
        try {
            db.beginTransaction();

            // A null user ID writes no attribute, and toContentValues stores NULL in the userid
            // column.
            if (newCert.userId != null) setUserAttrUserId(newCert.userId);

            // insert returns -1 on failure; rowId then stays negative and the finally block drops
            // the attribute cache entry.
            if ((rowId = db.insert("certs", null, values)) < 0) {
                throw new FilterException("insert cert error");
            }

            db.setTransactionSuccessful();
            // The new row ID is set only after the insert succeeded; on failure the object's id is
            // left as it was.
            newCert.id = rowId;
        } finally {
            db.endTransaction();
            // A user attribute rolled back with the cert must not stay cached as written.
            if (rowId < 0) userAttrCache.remove(toStoredUserId(newCert.userId));
        }
    }

    /**
     * 更新憑證到資料庫中，會依據憑證 ID 進行更新。
     *
     * @param cert 要更新的憑證
     * @return 若成功更新則回傳 true，否則為 false
     * @throws FilterException 如果憑證 ID 無效，或是加密密碼時發生錯誤
     */
    public final boolean updateCert(CertDetail cert) throws FilterException {
        // Any exception inside the transaction, including a failed attribute write, is logged and
        // turned into false. A FilterException from toContentValues is thrown, since it is raised
        // before the try.
        LOG.c(cert, "update cert: {}");

        // A negative id marks a cert with no row, for which there is nothing to update.
        if (cert.id < 0L) {
            throw new FilterException("not existing cert");
        }

        String where = "_id=" + cert.id;
        ContentValues values = toContentValues(cert);
        boolean result = false;
        try {
            db.beginTransaction();

            if (cert.userId != null) setUserAttrUserId(cert.userId);

            int affected = db.update("certs", values, where, null);
            result = affected > 0;
            // Committed only when at least one row changed; an unknown id therefore also rolls
            // back the attribute write and returns false.
            if (result) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            LOG.s("update cert error: ", e);
            return false;
        } finally {
            db.endTransaction();
            // A user attribute rolled back with the update must not stay cached as written.
            if (!result) userAttrCache.remove(toStoredUserId(cert.userId));
        }
        return result;
    }

    /**
     * 更新憑證的錯誤次數，會依據憑證 ID 進行更新。
     *
     * @param cert 要更新的憑證
     * @param isReset 是否為重置錯誤次數
     * @return 若成功更新則回傳 true，否則為 false
     */
    public final boolean updateCertErrorTry(CertDetail cert, boolean isReset) {
        // Works without a transaction and declares no exception. The object's fields are updated
        // before the write and stay updated even when no row changes.
        String where = "_id=" + cert.id;
        boolean result = false;
        if (isReset) {
            // Returns false without writing when the counter is already zero.
            if (cert.errTry <= 0) {
                LOG.o("no need to update cert error try");
                return false;
            }

            cert.errTry = 0;
            ContentValues values = new ContentValues();
            values.put("errtry", 0);
            LOG.c(cert.id, "update cert reset error try by id: {}");
            if (db.update("certs", values, where, null) > 0) {
                result = true;
            }

        } else {
            // Counts one more failure and stamps its time in epoch milliseconds.
            ++cert.errTry;
            cert.errTime = new Date();
            ContentValues values = new ContentValues();
            values.put("errtry", cert.errTry);
            values.put("errtime", cert.errTime.getTime());
            // A negative errLimit disables locking. Example: errLimit 3 and errTry 2 become errTry
            // 3; 3 >= 3, so the cert turns ERASED with an empty key when eraseKey is set, and
            // LOCKED otherwise. With errLimit 0 the first failure already locks.
            if (cert.errLimit >= 0 && cert.errTry >= cert.errLimit) {
                if (cert.eraseKey) {
                    cert.state = CertState.ERASED.value;
                    cert.key = "";
                    values.put("state", CertState.ERASED.value);
                    values.put("key", "");
                } else {
                    cert.state = CertState.LOCKED.value;
                    values.put("state", CertState.LOCKED.value);
                }
            }
            LOG.h("update cert error try: {}, state: {} by id: {}", cert.errTry, cert.state, cert.id);
            if (db.update("certs", values, where, null) > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * 依據條件取出暫存金鑰。
     *
     * @param tempKeySn 該暫存金鑰的 SN
     * @param userId 要授權的使用者 ID
     * @param csrUserId CSR 中的使用者 ID
     * @param keyHash 取得 CSR 時的約束條件
     * @param loadKey 是否連帶載入私鑰
     * @return 滿足條件的暫存金鑰，沒有時回傳 null
     * @throws FilterException
     */
    public final CertRequest getTempKey(
            long tempKeySn,
            String userId,
            String csrUserId,
            String keyHash,
            boolean loadKey
    ) throws FilterException {
        // Finds the first temp_keys row with the given SN, ubn equal to userId as passed, and
        // csrcn equal to the digest of csrUserId. It returns null when none exists.
        final Logger2 log = LOG;
        log.h("getTempKey, sn: {}, comNo: {}, userId: {}, keyHash: {}",
                tempKeySn, userId, csrUserId, keyHash);

        String where = "tempkeysn=" + tempKeySn + " and ubn=? and csrcn=?";
        String args[];
        // Without a keyHash the keyhash column is not constrained, so any row matching the other
        // conditions can be returned, the first one in query order.
        if (keyHash != null) {
            where = where + " and keyhash=?";
            args = new String[]{ userId, toStoredUserId(csrUserId), keyHash };
        } else {
            args = new String[]{ userId, toStoredUserId(csrUserId) };
        }

        Cursor cursor = db.query("temp_keys", null, where, args, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                CertRequest request;
                request = new CertRequest();
                request.tempKeySn = cursor.getLong(cursor.getColumnIndex("tempkeysn"));
                request.userId = cursor.getString(cursor.getColumnIndex("ubn"));
                // csrcn holds a digest; it is resolved to the plain ID, which throws
                // FilterException when the attribute is missing.
                request.csrUserId = getUserAttrUserId(cursor.getString(cursor.getColumnIndex("csrcn")));
                request.keyHash = cursor.getString(cursor.getColumnIndex("keyhash"));
                if (!cursor.isNull(cursor.getColumnIndex("errlimit"))) {
                    request.errLimit = cursor.getInt(cursor.getColumnIndex("errlimit"));
                }
                request.eraseKey = cursor.getInt(cursor.getColumnIndex("iserasekey")) > 0;
                request.deviceBinding = cursor.getInt(cursor.getColumnIndex("isdevicebinding"));
                request.pwdCached = cursor.getInt(cursor.getColumnIndex("pwdcached"));
                request.pwdSet = cursor.getInt(cursor.getColumnIndex("pwdset")) > 0;

                if (loadKey) {
                    final CertKeyHolder kh = keyProvider;

                    // 私鑰密碼載入
                    if (request.pwdSet && AliasFactory.cacheModeOf(request.pwdCached) == 2) {
                        try {
                            byte[]k = request.usesDeviceKey() ?
                                    ((DeviceFeatureKeyProvider) kh).getDeviceFeatureBytes(request.deviceBinding) :
                                    ((DeviceFeatureKeyProvider) kh).encKey;
                            request.plainPwd = CryptoUtils.decrypt(k, cursor.getBlob(cursor.getColumnIndex("pwd")));
                            request.encPwd = request.usesDeviceKey() ?
                                    ((DeviceFeatureKeyProvider) kh).encryptWithDeviceFeature(request.deviceBinding, request.plainPwd) :
                                    ((DeviceFeatureKeyProvider) kh).encryptWithKey(request.plainPwd);
                        } catch (CryptoException e) {
                            throw new FilterException("decrypt temp key pwd error: ", e);
                        }
                    } else if (!request.pwdSet) {
                        request.encPwd =
                                request.usesDeviceKey() ?
                                ((DeviceFeatureKeyProvider) kh).encryptWithDeviceFeature(request.deviceBinding, null) :
                                ((DeviceFeatureKeyProvider) kh).fallbackIdV1;
                    }
                    request.key = cursor.getString(cursor.getColumnIndex("key"));
                }

                // The CSR, name and keystore fields are read whether or not loadKey is set.
                request.csr = cursor.getString(cursor.getColumnIndex("csr"));

                request.certName = cursor.getString(cursor.getColumnIndex("certname"));
                request.keyStore = cursor.getInt(cursor.getColumnIndex("keystore"));
                request.keyLabel = cursor.getString(cursor.getColumnIndex("keylabel"));

                log.u(request, "gotTempKey: {}");
                return request;
            }

            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 存入暫存憑證金鑰到資料庫中。
     *
     * @param tempKey 要存入的暫存金鑰資訊
     * @throws FilterException 如果寫入失敗，或是加密密碼時發生錯誤
     */
    public final void insertTempKey(CertRequest tempKey) throws FilterException {
        // Stores csrUserId as a digest. It encrypts the plain password when it is set and cached
        // in mode 2, then replaces the row while storing the csrUserId attribute in one
        // transaction.
        LOG.c(tempKey, "insert temp key: {}");
        ContentValues values = new ContentValues();
        values.put("tempkeysn", tempKey.tempKeySn);
        values.put("ubn", tempKey.userId);
        values.put("csrcn", toStoredUserId(tempKey.csrUserId));
        values.put("keyhash", tempKey.keyHash);
        values.put("errlimit", tempKey.errLimit);
        values.put("iserasekey", tempKey.eraseKey ? 1 : 0);
        values.put("isdevicebinding", tempKey.deviceBinding);
        values.put("pwdcached", tempKey.pwdCached);

        // 沒有明文密碼時視為未設定密碼
        if (tempKey.plainPwd == null && AliasFactory.cacheModeOf(tempKey.pwdCached) == 2) {
            tempKey.pwdSet = false;
        }
        values.put("pwdset", tempKey.pwdSet ? 1 : 0);

        // Otherwise pwd is left out of the values entirely, unlike toContentValues, which writes
        // an explicit NULL.
        if (tempKey.pwdSet && AliasFactory.cacheModeOf(tempKey.pwdCached) == 2) {
            try {
                byte[] k = tempKey.usesDeviceKey() ?
                        ((DeviceFeatureKeyProvider) keyProvider).getDeviceFeatureBytes(tempKey.deviceBinding) :
                        ((DeviceFeatureKeyProvider) keyProvider).encKey;
                // UTF-8 is always available in Java, so the encoding exception is treated as
                // impossible below.
                values.put("pwd", CryptoUtils.encrypt(k, tempKey.plainPwd.getBytes("UTF-8")));
            } catch (CryptoException e) {
                throw new FilterException("encrypt temp key pwd error: ", e);
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }
        values.put("key", tempKey.key);

        values.put("csr", tempKey.csr);
        values.put("certname", tempKey.certName);
        values.put("keystore", tempKey.keyStore);
        values.put("keylabel", tempKey.keyLabel);

        try {
            db.beginTransaction();

            if (tempKey.csrUserId != null) setUserAttrUserId(tempKey.csrUserId);

            // replace rather than insert: a row that conflicts with this one on a unique
            // constraint is replaced instead of failing the write.
            long rowId = db.replace("temp_keys", null, values);
            if (rowId < 0L) {
                throw new FilterException("insert temp key error");
            }

            db.setTransactionSuccessful();
        } catch (FilterException e) {
            // The rolled-back user attribute must not stay cached as written.
            userAttrCache.remove(toStoredUserId(tempKey.csrUserId));
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 依據暫存金鑰資訊刪除資料庫中的對應暫存金鑰。
     *
     * @param tempKey 要刪除的暫存金鑰
     * @return 若有刪除任何記錄則回傳 true
     */
    public final boolean deleteTempKey(CertRequest tempKey) {
        // Deletes the rows matching all four values, with the user matched by digest. It opens no
        // transaction, so inside importCertWithTempKey the delete joins that transaction.
        LOG.c(tempKey, "delete temp key: {}");

        boolean result = false;
        String where = "tempkeysn=" + tempKey.tempKeySn + " and ubn=? and csrcn=? and keyhash=?";
        String[] args = {
                tempKey.userId,
                toStoredUserId(tempKey.csrUserId),
                tempKey.keyHash
        };
        int affected = db.delete("temp_keys", where, args);
        LOG.u(affected, "delete key result: {}");
        result = affected > 0;

        return result;
    }

    /**
     * 在同一個交易中刪除暫存金鑰並存入憑證。
     *
     * @param cert 要存入的憑證
     * @param tempKey 要刪除的暫存金鑰
     * @return 暫存金鑰不存在時回傳 false
     * @throws FilterException 如果存入憑證時發生錯誤
     */
    public final boolean importCertWithTempKey(CertDetail cert, CertRequest tempKey) throws FilterException {
        // Deletes the temp key and inserts the cert as one unit. insertCert's own transaction
        // nests inside this one, so if it throws, setTransactionSuccessful is never reached and
        // the deleted temp key is restored.
        LOG.c(tempKey, "import cert with temp key: {}");
        db.beginTransaction();
        try {
            if (!deleteTempKey(tempKey)) {
                // Returning from inside the try still runs the finally block; nothing was written,
                // so ending the transaction leaves the database unchanged.
                return false;
            }
            insertCert(cert);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * 實際將憑證結構轉成 ContentValues 結構的程式碼。
     *
     * @param cert 憑證結構
     * @return ContentValues 結構
     * @throws FilterException 當加密過程發生錯誤時拋出
     */
    public final ContentValues toContentValues(CertDetail cert) throws FilterException {
        // Maps a CertDetail to the certs columns for both insert and update. It hashes the user
        // ID, turns negative optional numbers and null dates into NULL, and encrypts the password
        // when it applies. It can also change cert.pwdSet.
        ContentValues values = new ContentValues();
        values.put("userid", toStoredUserId(cert.userId));
        values.put("state", cert.state);
        values.put("cn", cert.cn);
        values.put("sn", cert.sn);
        values.put("type", cert.type);
        // Negative means absent. Example: appWebSn -1 stores NULL, which getCert reads back by
        // leaving the field untouched; 42 stores 42.
        values.put("appwebsn", cert.appWebSn >= 0 ? cert.appWebSn : null);
        values.put("registered", cert.registered ? 1 : 0);
        values.put("combinedn", cert.combinedn);
        values.put("certlevel", cert.certLevel >= 0 ? cert.certLevel : null);
        values.put("authlevel", cert.authLevel >= 0 ? cert.authLevel : null);
        values.put("businesscode", cert.businessCode >= 0 ? cert.businessCode : null);
        values.put("comno", cert.comNo);
        values.put("raname", cert.raName);
        // Dates become epoch milliseconds, the unit getCertInfosByFilter compares nta against.
        values.put("ntb", cert.notBefore != null ? cert.notBefore.getTime() : null);
        values.put("nta", cert.notAfter != null ? cert.notAfter.getTime() : null);
        values.put("chn", cert.chn);
        values.put("preauth", cert.preAuth);
        values.put("certname", cert.certName);
        values.put("issdn", cert.issdn);
        values.put("subdn", cert.subdn);
        values.put("errtry", cert.errTry);
        values.put("errlimit", cert.errLimit);
        values.put("iserasekey", cert.eraseKey ? 1 : 0);
        values.put("errtime", cert.errTime != null ? cert.errTime.getTime() : null);
        values.put("isdevicebinding", cert.deviceBinding);
        values.put("pwdcached", cert.pwdCached);
        // With mode 2 and no plain password there is nothing to encrypt, so the cert is marked as
        // having no password, on the object as well as in the row.
        if (cert.plainPwd == null && AliasFactory.cacheModeOf(cert.pwdCached) == 2) {
            cert.pwdSet = false;
        }
        values.put("pwdset", cert.pwdSet ? 1 : 0);

        if (cert.pwdSet && AliasFactory.cacheModeOf(cert.pwdCached) == 2) {
            try {
                // The key is chosen by usesDeviceKey and deviceBinding; getCert and getTempKey
                // choose the same way when decrypting.
                byte[] k = cert.usesDeviceKey() ?
                        ((DeviceFeatureKeyProvider) keyProvider).getDeviceFeatureBytes(cert.deviceBinding) :
                        ((DeviceFeatureKeyProvider) keyProvider).encKey;
                values.put("pwd", CryptoUtils.encrypt(k, cert.plainPwd.getBytes("UTF-8")));
            } catch (CryptoException e) {
                throw new FilterException("encrypt cert pwd error: ", e);
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        } else {
            // An explicit NULL, so an update also clears a previously stored password when this
            // one is not stored encrypted.
            values.put("pwd", (byte[]) null);
        }

        // Put only when present, so an update with a null key or certificate keeps the existing
        // column value instead of erasing it.
        if (cert.key != null) values.put("key", cert.key);
        if (cert.cert != null) values.put("cert", cert.cert);

        // Unlike key and cert, these are always written, so a null value stores NULL on update as
        // well.
        values.put("patternpwd", cert.patternPwd);
        values.put("certclass", cert.certClass);
        values.put("certkeyusage", cert.certKeyUsage);

        values.put("keystore", cert.keyStore);
        values.put("keylabel", cert.keyLabel);
        values.put("bioitem", cert.bioItem);
        return values;
    }

    /**
     * 依據 type 欄位從游標建立對應的憑證摘要物件。
     */
    public final CertEntry buildCertInfo(Cursor cursor) throws FilterException {
        // type 0 builds a CertWithoutPwd and any other value builds an AppCertInfo, which also
        // carries app_com and app_comno. Every caller here passes a cursor over certs_with_app.
        // Each row's user ID is resolved through user_attrs, so one row without an attribute makes
        // the whole getCertInfosByFilter call throw FilterException.
        int certType = cursor.getInt(cursor.getColumnIndex("type"));
        final Logger2 l = LOG;

        if (certType == 0) {
            CertWithoutPwd item = new CertWithoutPwd();

            // 憑證識別碼
            item.id = cursor.getLong(cursor.getColumnIndex("_id"));

            // 使用者 ID
            String userId = cursor.getString(cursor.getColumnIndex("userid"));
            l.u(userId, "hashed userid: {}");
            // The userid column holds a digest; getUserAttrUserId turns it into the plain ID,
            // using the cache when the same user appears in several rows.
            item.userId = getUserAttrUserId(userId);

            // 憑證狀態
            item.state = cursor.getInt(cursor.getColumnIndex("state"));
            // 憑證通用名稱
            item.cn = cursor.getString(cursor.getColumnIndex("cn"));
            // 憑證序號
            cursor.getString(cursor.getColumnIndex("sn"));
            // 憑證發行者 DN
            item.issdn = cursor.getString(cursor.getColumnIndex("issdn"));
            // 憑證主體 DN
            item.subdn = cursor.getString(cursor.getColumnIndex("subdn"));
            // 不可用(before)時間
            item.notBefore = new Date(cursor.getLong(cursor.getColumnIndex("ntb")));
            // 逾期(after)時間
            item.notAfter = new Date(cursor.getLong(cursor.getColumnIndex("nta")));

            cursor.getString(cursor.getColumnIndex("chn"));
            cursor.getString(cursor.getColumnIndex("preauth"));
            // 憑證使用別名
            cursor.getString(cursor.getColumnIndex("certname"));

            cursor.getInt(cursor.getColumnIndex("pwdcached"));
            // 密碼設定
            item.pwdSet = cursor.getInt(cursor.getColumnIndex("pwdset")) > 0;
            // 裝置鎖設定
            cursor.getInt(cursor.getColumnIndex("isdevicebinding"));

            cursor.getInt(cursor.getColumnIndex("app_pattern_enabled"));

            // Both branches apply the same "0" default for a missing class that getCert uses.
            if ((item.certClass = cursor.getString(cursor.getColumnIndex("certclass"))) == null) {
                // 無類別時，預設值為 "0"
                item.certClass = "0";
            }
            item.certKeyUsage = cursor.getLong(cursor.getColumnIndex("certkeyusage"));

            return item;
        } else {
            // Apart from app_com and app_comno, the fields are read exactly as in the branch
            // above.
            AppCertInfo item = new AppCertInfo();

            // 憑證識別碼
            item.id = cursor.getLong(cursor.getColumnIndex("_id"));

            // 使用者 ID
            String userId = cursor.getString(cursor.getColumnIndex("userid"));
            l.u(userId, "hashed userid: {}");
            item.userId = getUserAttrUserId(userId);

            // 憑證狀態
            item.state = cursor.getInt(cursor.getColumnIndex("state"));
            // 憑證通用名稱
            item.cn = cursor.getString(cursor.getColumnIndex("cn"));
            // 憑證序號
            cursor.getString(cursor.getColumnIndex("sn"));
            // 憑證發行者 DN
            item.issdn = cursor.getString(cursor.getColumnIndex("issdn"));
            // 憑證主體 DN
            item.subdn = cursor.getString(cursor.getColumnIndex("subdn"));
            // 不可用(before)時間
            item.notBefore = new Date(cursor.getLong(cursor.getColumnIndex("ntb")));
            // 逾期(after)時間
            item.notAfter = new Date(cursor.getLong(cursor.getColumnIndex("nta")));

            cursor.getString(cursor.getColumnIndex("chn"));
            cursor.getString(cursor.getColumnIndex("preauth"));
            // 憑證使用別名
            cursor.getString(cursor.getColumnIndex("certname"));

            cursor.getInt(cursor.getColumnIndex("pwdcached"));
            // 密碼設定
            item.pwdSet = cursor.getInt(cursor.getColumnIndex("pwdset")) > 0;
            // 裝置鎖設定
            cursor.getInt(cursor.getColumnIndex("isdevicebinding"));

            cursor.getInt(cursor.getColumnIndex("app_pattern_enabled"));

            if ((item.certClass = cursor.getString(cursor.getColumnIndex("certclass"))) == null) {
                // 無類別時，預設值為 "0"
                item.certClass = "0";
            }
            item.certKeyUsage = cursor.getLong(cursor.getColumnIndex("certkeyusage"));

            // Company columns read from certs_with_app for the cert's app.
            item.appCom = cursor.getString(cursor.getColumnIndex("app_com"));
            item.appComNo = cursor.getString(cursor.getColumnIndex("app_comno"));

            return item;
        }
    }

    /**
     * 清除並重新寫入 App 資料。
     *
     * @return 是否成功
     */
    public final boolean updateApps() {
        // Deletes every row of apps, then iterates the collection, which is empty here, so the
        // loop does not run and the method returns true.
        final Collection apps = Collections.EMPTY_LIST;
        LOG.j("update apps, count: {}, is delta: {}", apps.size(), false);
        // 刪除原有全部的 App 資料
        db.delete("apps", null, null);

        // 開始插入資料
        for (Object app : apps) {
            LOG.u(app, "insert app: {}");
            new ContentValues();
        }
        return apps.size() == 0;
    }

    /**
     * Replaces the whole web list: it deletes all webs rows, then writes one row per record. It
     * returns true only when every record was counted as processed, so an empty list returns true.
     * It opens no transaction; updateAppLists supplies one.
     */
    public final boolean updateWebs(ArrayList<WebRecord> webs) {
        LOG.j("update webs, count: {}, is delta: {}", webs.size(), false);
        db.delete("webs", null, null);

        int processedCount = 0;
        for (WebRecord web : webs) {
            LOG.u(web, "insert web: {}");
            ContentValues values = new ContentValues();
            values.put("sn", web.sn);
            values.put("url", web.url);
            values.put("desc", web.desc);
            values.put("com", web.com);
            values.put("comno", web.comNo);
            values.put("state", web.state);
            values.put("kind", web.kind);
            // Levels are stored as their string form; getWebInfo reads them back with
            // CertLevel.parse.
            values.put("certlevel", web.certLevel != null ? web.certLevel.toString() : null);
            values.put("authlevel", web.authLevel != null ? web.authLevel.toString() : null);
            values.put("businesscode", web.businessCode);
            values.put("twidrule", web.twidRule);
            values.put("outerrule", web.outerRule);
            // icon and authiv are written as NULL, and autoapplycert, isdevicebound and isneedpwd
            // as 0, whatever the record holds.
            values.put("icon", (byte[]) null);
            values.put("iswebview", web.isWebview);
            values.put("allowwebsn", web.allowWebSn);
            values.put("authiv", (String) null);
            values.put("autoapplycert", 0);
            values.put("isloading", web.isLoading);
            values.put("isdevicebound", 0);
            values.put("isneedpwd", 0);
            values.put("isshowpartnerlist", web.isShowPartnerList);

            long rowid = db.replace("webs", null, values);
            if (rowid >= 0 || rowid == -999) {
                ++processedCount;
            }
        }
        return processedCount == webs.size();
    }

    /**
     * Runs both list rewrites in one transaction so the deletes and inserts commit together. It
     * commits only when both report success; on false or on an SQLException, endTransaction rolls
     * back and the old rows stay.
     */
    public final boolean updateAppLists(ArrayList<WebRecord> webs) throws FilterException {
        LOG.o("updateAppLists (transaction)");
        db.beginTransaction();
        try {
            // && short-circuits, so updateWebs does not run when updateApps returns false.
            if (updateApps() && updateWebs(webs)) {
                LOG.o("updateAppLists succeeded, commit");
                db.setTransactionSuccessful();
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            throw new FilterException("updateAppLists error", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Collects the matching row IDs first and closes the cursor, then updates each row to
     * IRREVERSIBLE one by one. It opens no transaction of its own.
     */
    public final void invalidateDeviceBoundCerts() {
        // 將 isdevicebinding=2 且 state=3 的憑證狀態改為不可逆
        LOG.c(2, "invalidate certs with deviceBinding={} to irreversible.");

        String[] cols = { "_id" };
        String conds = "isdevicebinding=2 and state=3";
        Cursor cursor = db.query("certs", cols, conds, null, null, null, null);
        // The array is sized from the cursor's row count, so the loop below fills exactly that
        // many slots.
        long[] sns = new long[cursor.getCount()];
        int s = 0;
        while (cursor.moveToNext()) {
            sns[s++] = cursor.getLong(0);
        }
        cursor.close();

        // With no matching rows, nothing is written and only a log line is emitted.
        if (sns.length > 0) {
            for (int i = 0; i < sns.length; i++) {
                LOG.c(sns[i], "invalidate cert[{}] to irreversible.");
                ContentValues values = new ContentValues();
                values.put("state", CertState.IRREVERSIBLE.value);
                String where = "_id=" + sns[i];
                LOG.j("update cert state to {} by id: {}", CertState.IRREVERSIBLE, sns[i]);
                db.update("certs", values, where, null);
            }
        } else {
            LOG.o("no certs with deviceBinding=2.");
        }
    }

    /**
     * Sets the bioitem blob of one cert by row ID, storing NULL when bioItem is null; true means a
     * row with that ID existed and was updated.
     */
    public final boolean updateCertBioItem(long certId, byte[] bioItem) {
        ContentValues values = new ContentValues();
        values.put("bioitem", bioItem);
        String where = "_id=" + certId;
        return db.update("certs", values, where, null) > 0;
    }
}
