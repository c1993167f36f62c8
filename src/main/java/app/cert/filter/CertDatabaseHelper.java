/*
 * Keeps an SQLCipher-encrypted certificate database at schema version 18, either building it from
 * scratch or migrating it step by step from an older version. getWritableDatabase opens the file
 * with a key taken from the cryptoLib field. It then calls onCreate for version 0 or onUpgrade
 * otherwise, and stamps version 18, all inside one transaction. onUpgrade runs each migration step
 * between the old and new versions in ascending order. Some steps call the static helpers, which
 * rewrite certs rows from parsed certificate data or re-key user ids across several tables. The
 * context and cryptoLib fields must be assigned before the first getWritableDatabase call, since
 * the constructor does not set them.
 */
package app.cert.filter;

import crypto.CryptoException;
import dbsupport.MyDatabaseErrorHandler;
import device.keys.CertKeyHolder;
import device.keys.CertSigner;
import device.keys.TwcaLibHolder;
import codec.CharTable;
import logging.Logger2;
import logging.LoggerFactory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.welnotix.TWCANamingMembers;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;
import net.zetetic.database.sqlcipher.SQLiteStatement;

/**
 * 證書資料庫輔助類別。
 * 資料庫的操作。
 */
public final class CertDatabaseHelper extends SQLiteOpenHelper {
    public static final Logger2 LOGGER = LoggerFactory.forClass(CertDatabaseHelper.class);

    /**
     * Used to resolve the database file path; the caller assigns it after construction, and it is
     * read without a null check.
     */
    public Context context;
    /**
     * Supplies the database key in getWritableDatabase and the native encoder in migrateUserAttrs.
     * A null value fails in both places, as a NullPointerException in the first and an
     * AssertionError in the second.
     */
    public TwcaLibHolder cryptoLib;
    public CertKeyHolder keyProvider;

    /**
     * 建構式。
     *
     * @param context
     *          應用程式環境。
     * @param name
     *          資料庫名稱。
     * @param factory
     *          游標工廠。
     * @param version
     *          資料庫版本號。
     */
    public CertDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name and version given here are not read by the overridden getWritableDatabase,
        // which opens its own fixed file and targets version 18.
        super(context, name, factory, version);
    }

    /**
     * Runs one SQL statement by reflection on SQLiteDatabase.execSQL(String). A failure inside
     * execSQL reaches the caller wrapped in InvocationTargetException, which is why onCreate and
     * onUpgrade catch Exception rather than an SQL exception type.
     */
    public static void execSql(SQLiteDatabase db, String sql) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // 透過反射呼叫 execSQL
        Method execSqlMethod;
        Class<SQLiteDatabase> dbCls = SQLiteDatabase.class;
        // The public execSQL(String) overload is looked up again on every call; if it were absent,
        // the call would fail with NoSuchMethodException.
        execSqlMethod = dbCls.getMethod("execSQL", String.class);
        execSqlMethod.invoke(db, sql);
    }

    /**
     * 收集資料表欄位中不重複的使用者代碼，並對應到轉換後的值。
     */
    public static void collectColumnValues(
        SQLiteDatabase db, String table, String column, HashMap<String, String> ref
    ) {
        // The distinct flag makes the query return each stored value once, so each id is converted
        // at most once per table; the map check below also removes repeats across tables.
        Cursor cursor = db.query(true, table, new String[]{column}, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String uid = cursor.getString(0);
            // Null ids are skipped, and an id already mapped from an earlier table keeps its first
            // converted value.
            if (uid != null && !ref.containsKey(uid)) {
                ref.put(uid, CertDatabase.toStoredUserId(uid));
            }
        }
        cursor.close();
    }

    public static void updateColumnValues(
        SQLiteDatabase db, String table, String column, HashMap<String, String> ref
    ) {
        // Table and column names are concatenated into the SQL, while the values go through the
        // two placeholders; in this class the callers pass only fixed names.
        String command = "UPDATE " + table + " SET " + column + "=? WHERE " + column + "=?";
        SQLiteStatement stmt = db.compileStatement(command);
        // Each entry rewrites rows still holding the original id (the key) to the converted id
        // (the value). For example, an entry A→B turns every value A in that column into B and
        // leaves other rows alone.
        for (Map.Entry<String, String> kvp : ref.entrySet()) {
            stmt.clearBindings();
            stmt.bindString(1, kvp.getValue());
            stmt.bindString(2, kvp.getKey());
            stmt.execute();
        }
        stmt.close();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        LOGGER.trace("getWritableDatabase called");
        // The file name and target version 18 are fixed here, independent of the constructor
        // arguments, and the key comes from cryptoLib.
        File databasePath = context.getDatabasePath("twidcert2.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
            databasePath, cryptoLib.getNamingM2(), null, new MyDatabaseErrorHandler(3), null
        );
        // A database already at version 18 is returned without any schema work.
        if (db != null && db.getVersion() != 18) {
            int oldVersion = db.getVersion();
            try {
                db.beginTransaction();
                // Version 0 means a freshly created file, so the full schema is built; any other
                // version is migrated.
                if (oldVersion == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, oldVersion, 18);
                }
                // The version stamp is written inside the same outer transaction as the schema
                // work, so it commits together with it. onCreate and onUpgrade open their own
                // transactions nested inside this one.
                db.setVersion(18);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return db;
    }

    /**
     * Builds the version 18 schema, nine tables and two views, within one transaction.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LOGGER.infoFormat("onCreate db {}, ver {}", "twidcert3.db", 18);

        // The ON CONFLICT REPLACE primary keys below make an insert with an existing key replace
        // the old row. Both views left-join certs to a union of webs and apps, matched on
        // appwebsn, so a cert with no matching site or app still appears, with null company
        // columns. certs_with_app exposes only whether patternpwd is set, as app_pattern_enabled,
        // and not the blob itself.
        db.beginTransaction();
        try {
            // 創建證書資料表
            execSql(db, "CREATE TABLE certs ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userid TEXT,"
                + "state INTEGER NOT NULL,"
                + "cn TEXT NOT NULL,"
                + "sn TEXT NOT NULL,"
                + "issdn TEXT NOT NULL,"
                + "subdn TEXT NOT NULL,"
                + "type INTEGER NOT NULL,"
                + "appwebsn INTEGER,"
                + "registered INTEGER NOT NULL,"
                + "combinedn TEXT,"
                + "certlevel INTEGER,"
                + "authlevel INTEGER,"
                + "businesscode INTEGER,"
                + "comno TEXT,"
                + "raname TEXT,"
                + "ntb INTEGER NOT NULL,"
                + "nta INTEGER NOT NULL,"
                + "chn TEXT,"
                + "preauth TEXT,"
                + "certname TEXT,"
                + "pwdcached INTEGER NOT NULL,"
                + "pwdset INTEGER NOT NULL,"
                + "pwd BLOB,"
                + "key TEXT NOT NULL,"
                + "cert BLOB,"
                + "errtry INTEGER NOT NULL,"
                + "errlimit INTEGER,"
                + "iserasekey INTEGER NOT NULL,"
                + "errtime INTEGER,"
                + "isdevicebinding INTEGER NOT NULL,"
                + "patternpwd BLOB,"
                + "certclass TEXT,"
                + "certkeyusage INTEGER NOT NULL,"
                + "keystore INTEGER NOT NULL,"
                + "keylabel TEXT,"
                + "bioitem BLOB"
                + ")"
            );

            // 創建應用伺服器資料表
            execSql(db, "CREATE TABLE apps ("
                + "sn INTEGER,"
                + "appname TEXT NOT NULL,"
                + "appid TEXT NOT NULL,"
                + "appcom TEXT NOT NULL,"
                + "appcomno TEXT NOT NULL,"
                + "desc TEXT,"
                + "state INTEGER NOT NULL,"
                + "kind INTEGER NOT NULL,"
                + "certlevel TEXT NOT NULL,"
                + "authlevel TEXT NOT NULL,"
                + "businesscode TEXT NOT NULL,"
                + "twidrule TEXT NOT NULL,"
                + "outerrule TEXT NOT NULL,"
                + "urlscheme TEXT NOT NULL,"
                + "authiv TEXT,"
                + "PRIMARY KEY(sn) ON CONFLICT REPLACE"
                + ")"
            );
            
            // 創建使用者資料表
            execSql(db, "CREATE TABLE users ("
                + "_id TEXT,"
                + "PRIMARY KEY(_id) ON CONFLICT REPLACE"
                + ")"
            );

            // 創建使用者屬性資料表
            execSql(db, "CREATE TABLE user_attrs ("
                + "userid TEXT,"
                + "name TEXT NOT NULL,"
                + "value TEXT,"
                + "authed INTEGER NOT NULL,"
                + "PRIMARY KEY(userid,name) ON CONFLICT REPLACE"
                + ")"
            );

            // 創建網站資料表
            execSql(db, "CREATE TABLE webs ("
                + "sn INTEGER,"
                + "url TEXT NOT NULL,"
                + "desc TEXT NOT NULL,"
                + "com TEXT NOT NULL,"
                + "comno TEXT NOT NULL,"
                + "state INTEGER NOT NULL,"
                + "kind INTEGER NOT NULL,"
                + "certlevel TEXT NOT NULL,"
                + "authlevel TEXT NOT NULL,"
                + "businesscode TEXT NOT NULL,"
                + "twidrule TEXT NOT NULL,"
                + "outerrule TEXT NOT NULL,"
                + "icon BLOB,"
                + "iswebview INTEGER DEFAULT 1 NOT NULL,"
                + "allowwebsn TEXT NOT NULL,"
                + "authiv TEXT,"
                + "autoapplycert INTEGER DEFAULT 0,"
                + "isloading INTEGER DEFAULT 1,"
                + "isdevicebound INTEGER DEFAULT 0,"
                + "isneedpwd INTEGER DEFAULT 0,"
                + "isshowpartnerlist INTEGER DEFAULT 1,"
                + "PRIMARY KEY(sn) ON CONFLICT REPLACE"
                + ")"
            );

            // 創建用戶網站資料表
            execSql(db, "CREATE TABLE user_webs ("
                + "userid TEXT NOT NULL,"
                + "websn INTEGER NOT NULL,"
                + "priority INTEGER NOT NULL"
                + ")"
            );

            // 創建公司用戶資料表
            execSql(db, "CREATE TABLE com_users ("
                + "comno TEXT NOT NULL,"
                + "uid TEXT NOT NULL,"
                + "deviceId TEXT NOT NULL,"
                + "PRIMARY KEY(comno,uid) ON CONFLICT REPLACE"
                + ")"
            );

            // 建立設定組態資料表
            execSql(db, "CREATE TABLE conf ("
                + "key TEXT NOT NULL,"
                + "value TEXT NOT NULL,"
                + "PRIMARY KEY(key) ON CONFLICT REPLACE"
                + ")"
            );
            
            // 創建證書應用檢視表(用於查詢證書場域)
            execSql(db, "CREATE VIEW certs_with_app AS "
                + "SELECT "
                + "c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,"
                + "c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,"
                + "c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,"
                + "c.comno AS comno,b.com AS app_com,b.comno AS app_comno "
                + "FROM certs AS c "
                + "LEFT JOIN ("
                + "SELECT w.sn,w.com,w.comno FROM webs AS w "
                + "UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a) AS b "
                + "ON c.appwebsn=b.sn"
            );

            // 創建關聯規則檢視表(用於查詢關聯規則)
            execSql(db, "CREATE VIEW certs_with_rule AS "
                + "SELECT "
                + "c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.type,c.combinedn,c.certlevel,"
                + "c.authlevel,c.businesscode,c.comno,c.ntb,c.nta,"
                + "b.com AS rule_com,b.comno AS rule_comno "
                + "FROM certs AS c "
                + "LEFT JOIN ("
                + "SELECT w.sn,w.com,w.comno FROM webs AS w "
                + "UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a) AS b "
                + "ON c.appwebsn=b.sn"
            );

            // 建立臨時私鑰資料表
            execSql(db, "CREATE TABLE temp_keys ("
                + "tempkeysn INTEGER,"
                + "ubn TEXT,"
                + "csrcn TEXT,"
                + "keyhash TEXT NOT NULL,"
                + "pwdcached INTEGER NOT NULL,"
                + "pwdset INTEGER NOT NULL,"
                + "pwd BLOB,"
                + "key TEXT NOT NULL,"
                + "csr TEXT,"
                + "errlimit INTEGER,"
                + "iserasekey INTEGER NOT NULL,"
                + "isdevicebinding INTEGER NOT NULL,"
                + "certname TEXT,"
                + "keystore INTEGER NOT NULL,"
                + "keylabel TEXT,"
                + "PRIMARY KEY(tempkeysn,ubn,csrcn,keyhash) ON CONFLICT REPLACE"
                + ")"
            );

            // Reached only when every statement succeeded; otherwise endTransaction below rolls
            // back all tables and views created so far.
            db.setTransactionSuccessful();
            LOGGER.info("onCreate db done.");
        } catch (Exception ex) {
            // The failure is logged and not rethrown, so the caller sees no exception.
            LOGGER.error("create db schema fail.", ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Re-keys user ids in four tables. It collects every distinct id, records each one in
     * user_attrs under the name "uid" with an encoded value, then replaces the id in all four
     * tables with its converted form from CertDatabase.toStoredUserId.
     */
    public void migrateUserAttrs(SQLiteDatabase db) {
        HashMap<String, String> ref = new HashMap<>();

        // All four collections run before any update, so the map holds only original ids; updating
        // first would make later collections pick up ids that were already converted.
        collectColumnValues(db, "certs", "userid", ref);
        collectColumnValues(db, "users", "_id", ref);
        collectColumnValues(db, "com_users", "uid", ref);
        collectColumnValues(db, "temp_keys", "csrcn", ref);

        // The fourth column, authed, is fixed at 0. Because user_attrs replaces rows on a
        // duplicate (userid, name) key, two original ids that convert to the same stored id leave
        // only the row inserted last.
        String insertCmd = "INSERT INTO user_attrs VALUES(?,?,?,0)";
        SQLiteStatement stmt = db.compileStatement(insertCmd);
        for (Map.Entry<String, String> kvp : ref.entrySet()) {
            stmt.clearBindings();
            stmt.bindString(1, kvp.getValue());
            stmt.bindString(2, "uid");
            String uid = kvp.getKey();
            // A missing library raises AssertionError, which is an Error rather than an Exception,
            // so onUpgrade's catch does not trap it: the upgrade transaction ends without being
            // marked successful, and the error reaches the caller.
            TwcaLibHolder lib = cryptoLib;
            if (lib == null) {
                throw new AssertionError("native crypto lib is required for user attr access");
            }
            String storedUid;
            try {
                // The value column holds the original id, not the converted one: it is turned into
                // bytes through CharTable, passed through the library's doC1, and Base64-encoded
                // without line breaks.
                byte[] uidBytes = CharTable.toBytes(uid);
                TWCANamingMembers members = lib.lib;
                if (members == null) {
                    throw new IllegalStateException("lib \u672a\u521d\u59cb\u5316");
                }
                storedUid = Base64.encodeToString(members.doC1(uidBytes), Base64.NO_WRAP);
            } catch (Exception ex) {
                // Any failure in the encoding is rethrown as AssertionError, with the same effect
                // on the upgrade as a missing library.
                throw new AssertionError(ex);
            }
            stmt.bindString(3, storedUid);
            stmt.execute();
        }
        stmt.close();

        // Updates run after the inserts and touch only rows still holding an original id; the
        // user_attrs rows already carry the converted id from the first binding.
        updateColumnValues(db, "certs", "userid", ref);
        updateColumnValues(db, "users", "_id", ref);
        updateColumnValues(db, "com_users", "uid", ref);
        updateColumnValues(db, "temp_keys", "csrcn", ref);
    }

    /**
     * Moves every cert in state 6 to state 8 with one UPDATE. It runs at the v3 step, before the
     * v9 step clears keys of state 8 certs, so certs moved here are cleared there too.
     */
    public static void migrateCertState(SQLiteDatabase db) {
        // 將狀態 6 的憑證改為狀態 8
        ContentValues values = new ContentValues();
        values.put("state", Integer.valueOf(8));
        String whereClause = "state=6";
        db.update(
            "certs", values, whereClause, null
        );
    }

    /**
     * 轉移憑證金鑰使用方式。
     */
    public static void migrateCertKeyUsage(SQLiteDatabase db) {
        // 取得憑證並透過pki設定憑證金鑰使用方式後寫入資料庫
        Cursor cursor = db.query(
            "certs", new String[]{"_id", "cert"},
            null, null, null, null, null
        );

        // Parses each stored certificate for its key usage bits and writes them to certkeyusage.
        // Results are gathered in this map and written only after the cursor is closed, so the
        // reading query never meets its own updates.
        HashMap<Long, Long> kvs = new HashMap<>();

        while (cursor.moveToNext()) {
            byte[] cert = cursor.getBlob(cursor.getColumnIndex("cert"));
            try {
                Long certkeyusagebits = CertSigner.getKeyUsageBits(cert);
                // A null result is turned into an exception so it takes the same logging path as a
                // parse failure. That row is left out of the map and keeps its current
                // certkeyusage, which is NULL right after the v13 column is added.
                if(certkeyusagebits == null){
                    throw new Exception("parse cert keyusage fail.");
                }
                kvs.put(cursor.getLong(cursor.getColumnIndex("_id")), certkeyusagebits);

                LOGGER.debugValue(certkeyusagebits, "cert keyusage: {}");
            } catch (Exception ex) {
                // 失敗也繼續執行
                LOGGER.error("get cert keyusage error", ex);
            }
        }
        cursor.close();

        String updateCertKeyUsageSql = "UPDATE certs SET "
            + "certkeyusage=? WHERE _id=?";
        SQLiteStatement stmt = db.compileStatement(updateCertKeyUsageSql);

        for (Map.Entry<Long, Long> kvp : kvs.entrySet()) {
            stmt.clearBindings();

            // bindLong unboxes the Long values; the map never holds null values, because null
            // results are rejected above.
            stmt.bindLong(1, kvp.getValue());
            stmt.bindLong(2, kvp.getKey());
            stmt.execute();
        }

        stmt.close();
    }

    /**
     * 清除狀態為 8 的憑證金鑰。
     */
    public static void clearKeys(SQLiteDatabase db) {
        // Overwrites the key of each state 8 cert; the column is declared NOT NULL, so a non-null
        // value is written.
        ContentValues values = new ContentValues();
        values.put("key", "");

        db.update(
            "certs", values, "state=8", null
        );
    }

    /**
     * 轉移憑證種類。
     */
    public static void migrateCertClasses(SQLiteDatabase db) {
        // 取得憑證並透過pki設定憑證種類後寫入資料庫
        Cursor cursor = db.query(
            "certs", new String[]{"_id", "cert"},
            null, null, null, null, null
        );

        // Works like migrateCertKeyUsage but stores the certificate policy number as certclass.
        // Only CryptoException is caught per row; any other exception leaves the loop, and under
        // onUpgrade the whole upgrade rolls back.
        HashMap<Long, String> kvs = new HashMap<>();

        while (cursor.moveToNext()) {
            byte[] cert = cursor.getBlob(cursor.getColumnIndex("cert"));
            try {
                java.security.cert.X509Certificate x509Cert = CertSigner.parseCertificate(cert);
                String certclass = CertSigner.extractPolicyNumber(x509Cert);
                // extractPolicyNumber may yield null; such entries are kept here and skipped at
                // write time.
                kvs.put(cursor.getLong(cursor.getColumnIndex("_id")), certclass);

                LOGGER.debugValue(certclass, "cert class: {}");
            } catch (CryptoException ex) {
                // 失敗也繼續執行
                LOGGER.error("get cert class error", ex);
            }
        }
        cursor.close();

        String updateCertClassSql = "UPDATE certs SET certclass=? WHERE _id=?";
        SQLiteStatement stmt = db.compileStatement(updateCertClassSql);

        for (Map.Entry<Long, String> kvp : kvs.entrySet()) {
            // A cert with no class keeps the NULL that the v12 column starts with: bindString
            // takes no null, and its exception would roll back the whole upgrade.
            if (kvp.getValue() == null) continue;
            stmt.clearBindings();

            stmt.bindString(1, kvp.getValue());
            stmt.bindLong(2, kvp.getKey());
            stmt.execute();
        }

        stmt.close();
    }

    /**
     * Applies each schema step whose range lies between oldVer and newVer. Every guard has the
     * form oldVer <= k && newVer >= k + 1, so the steps run in ascending order. For example,
     * oldVer 11 and newVer 18 runs the steps for 12 through 18 and skips 2 through 11.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Equal versions return before any transaction is opened.
        if (oldVer == newVer) {
            return;
        }
        LOGGER.infoFormat("onUpgrade db old ver {}, new ver {}", oldVer, newVer);

        // All steps share this transaction, so a failure in any step undoes every earlier step of
        // the same call.
        db.beginTransaction();

        try {
            if (oldVer <= 1 && newVer >= 2) {
                // v2: 重建用戶屬性資料表
                execSql(db, "DROP TABLE user_attrs");
                execSql(db, "CREATE TABLE user_attrs ("
                    + "userid TEXT,"
                    + "name TEXT NOT NULL,"
                    + "value TEXT,"
                    + "authed INTEGER NOT NULL,"
                    + "PRIMARY KEY(userid,name) ON CONFLICT REPLACE"
                    + ")"
                );
            }
            if (oldVer <= 2 && newVer >= 3) {
                // v3: 新增公司用戶資料表與變更憑證狀態
                execSql(db, "CREATE TABLE com_users ("
                    + "comno TEXT NOT NULL,"
                    + "uid TEXT NOT NULL,"
                    + "deviceId TEXT NOT NULL,"
                    + "PRIMARY KEY(comno,uid) ON CONFLICT REPLACE"
                    + ")"
                );
                // Runs in the same step that adds com_users.
                migrateCertState(db);
            }
            if (oldVer <= 3 && newVer >= 4) {
                // v4: 用戶網站資料表欄位新增
                execSql(db, "ALTER TABLE user_webs "
                    + "ADD priority INTEGER DEFAULT 0 NOT NULL"
                );
                // Each existing row gets its ROWID as its priority, so the initial ordering
                // follows insertion order; rows with ROWID 1, 2 and 3 get priorities 1, 2 and 3.
                execSql(db, "UPDATE user_webs SET priority= ROWID");
            }
            if (oldVer <= 4 && newVer >= 5) {
                // v5: 臨時私鑰資料表欄位新增
                execSql(db, "ALTER TABLE temp_keys ADD csr TEXT");
            }
            if (oldVer <= 5 && newVer >= 6) {
                // v6: 網站資料表欄位新增
                execSql(db, "ALTER TABLE webs "
                    + "ADD iswebview INTEGER DEFAULT 1 NOT NULL");
            }
            // For example, a type 1 cert with cn "ABCDEFGHIJKLMN" and no userid gets the userid
            // "ABCDEFGHIJ". Rows of other types, or rows that already have a userid, are
            // untouched.
            if (oldVer <= 6 && newVer >= 7) {
                // v7: 以 cn 前 10 碼補上空的 userid
                execSql(db, "UPDATE certs SET userid= SUBSTR(cn,1,10)"
                    + " WHERE type=1 AND userid IS NULL");
            }
            // Each NOT NULL column added here carries a default, which SQLite requires when adding
            // a NOT NULL column to a table that may already hold rows.
            if (oldVer <= 7 && newVer >= 8) {
                // add columns
                execSql(db, "ALTER TABLE certs ADD errtry INTEGER DEFAULT 0 NOT NULL");
                execSql(db, "ALTER TABLE certs ADD errlimit INTEGER");
                execSql(db, "ALTER TABLE certs ADD iserasekey INTEGER DEFAULT 0 NOT NULL");
                execSql(db, "ALTER TABLE certs ADD errtime INTEGER");
                execSql(db, "ALTER TABLE certs ADD isdevicebinding INTEGER DEFAULT 0 NOT NULL");
                execSql(db, "ALTER TABLE temp_keys ADD errlimit INTEGER");
                execSql(db, "ALTER TABLE temp_keys ADD iserasekey INTEGER DEFAULT 0 NOT NULL");
                execSql(db, "ALTER TABLE temp_keys ADD isdevicebinding INTEGER DEFAULT 0 NOT NULL");
            }
            // The user_attrs rows written here go into the table rebuilt by the v2 step, whose
            // (userid, name) key decides which duplicates survive.
            if (oldVer <= 8 && newVer >= 9) {
                migrateUserAttrs(db);
                clearKeys(db);
            }
            if (oldVer <= 9 && newVer >= 10) {
                execSql(db, "ALTER TABLE temp_keys ADD certname TEXT");
            }
            if (oldVer <= 10 && newVer >= 11) {
                // v11: 新增憑證資料表圖形鎖欄位
                execSql(db, "ALTER TABLE certs ADD patternpwd BLOB");
            }
            // certclass must exist before migrateCertClasses writes it, and the view is recreated
            // afterwards so that it selects the new column.
            if (oldVer <= 11 && newVer >= 12) {
                // v12: 憑證資料表加入憑證種類，網站資料表加入允許網站串接
                execSql(db, "ALTER TABLE certs ADD certclass TEXT");
                execSql(db, "ALTER TABLE webs ADD allowwebsn TEXT DEFAULT '*' NOT NULL");

                migrateCertClasses(db);
                // The view is dropped before being recreated because CREATE VIEW fails when the
                // name already exists; the v13 and v16 steps repeat the same drop-and-create pair
                // with the same definition.
                execSql(db, "DROP VIEW IF EXISTS certs_with_app");
                execSql(db, "CREATE VIEW certs_with_app AS "
                    + "SELECT "
                    + "c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,"
                    + "c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,"
                    + "c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,"
                    + "c.comno AS comno,b.com AS app_com,b.comno AS app_comno "
                    + "FROM certs AS c "
                    + "LEFT JOIN ("
                    + "SELECT w.sn,w.com,w.comno FROM webs AS w "
                    + "UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a) AS b "
                    + "ON c.appwebsn=b.sn"
                );

            }

            if (oldVer <= 12 && newVer >= 13) {
                LOGGER.info("update db schema to version 13");
                // v13: 憑證資料表加入憑證金鑰使用方式, 應用伺服器、網站資料表加入authIv參數

                // add columns
                execSql(db, "ALTER TABLE certs ADD certkeyusage TEXT");

                execSql(db, "ALTER TABLE apps ADD authiv TEXT");
                execSql(db, "ALTER TABLE webs ADD authiv TEXT");

                // Runs after the column is added, so each UPDATE finds certkeyusage.
                migrateCertKeyUsage(db);

                execSql(db, "DROP VIEW IF EXISTS certs_with_app");
                execSql(db, "CREATE VIEW certs_with_app AS "
                    + "SELECT "
                    + "c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,"
                    + "c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,"
                    + "c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,"
                    + "c.comno AS comno,b.com AS app_com,b.comno AS app_comno "
                    + "FROM certs AS c "
                    + "LEFT JOIN ("
                    + "SELECT w.sn,w.com,w.comno FROM webs AS w "
                    + "UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a) AS b "
                    + "ON c.appwebsn=b.sn"
                );
            }

            // conf replaces rows on a duplicate key, so writing the same key twice keeps the last
            // value.
            if (oldVer <= 13 && newVer >= 14) {
                LOGGER.info("update db schema to version 14");
                // v14: 新增設定組態資料表

                execSql(db, "CREATE TABLE conf ("
                    + "key TEXT NOT NULL,"
                    + "value TEXT NOT NULL,"
                    + "PRIMARY KEY(key) ON CONFLICT REPLACE"
                    + ")"
                );
            }

            // These columns are nullable with defaults, so existing sites take the default values
            // when the column is added.
            if (oldVer <= 14 && newVer >= 15) {
                // v15: 網站資料表加入欄位

                // add columns
                execSql(db, "ALTER TABLE webs ADD autoapplycert INTEGER DEFAULT 0");
                execSql(db, "ALTER TABLE webs ADD isloading INTEGER DEFAULT 1");
                execSql(db, "ALTER TABLE webs ADD isdevicebound INTEGER DEFAULT 0");
                execSql(db, "ALTER TABLE webs ADD isneedpwd INTEGER DEFAULT 0");
                execSql(db, "ALTER TABLE webs ADD isshowpartnerlist INTEGER DEFAULT 1");
            }

            if (oldVer <= 15 && newVer >= 16) {
                // v16: 重建 view certs_with_app

                // drop certs_with_app
                execSql(db, "DROP VIEW IF EXISTS certs_with_app");

                // create certs_with_app
                execSql(db, "CREATE VIEW certs_with_app AS "
                    + "SELECT "
                    + "c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,"
                    + "c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,"
                    + "c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,"
                    + "c.comno AS comno,b.com AS app_com,b.comno AS app_comno "
                    + "FROM certs AS c "
                    + "LEFT JOIN ("
                    + "SELECT w.sn,w.com,w.comno FROM webs AS w "
                    + "UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a) AS b "
                    + "ON c.appwebsn=b.sn"
                );
            }

            // Existing certs and temporary keys take keystore 0 and a NULL keylabel.
            if (oldVer <= 16 && newVer >= 17) {
                // add columns
                execSql(db, "ALTER TABLE certs ADD keystore INTEGER DEFAULT 0");
                execSql(db, "ALTER TABLE certs ADD keylabel TEXT");
                execSql(db, "ALTER TABLE temp_keys ADD keystore INTEGER DEFAULT 0");
                execSql(db, "ALTER TABLE temp_keys ADD keylabel TEXT");
            }

            // Last step; a fresh database gets bioitem from onCreate instead.
            if (oldVer <= 17 && newVer >= 18) {
                // v18: 憑證資料表加入 bioitem 欄位
                execSql(db, "ALTER TABLE certs ADD bioitem BLOB");
            }

            // Reached only when every applicable step succeeded.
            db.setTransactionSuccessful();
            LOGGER.info("onUpgrade db done.");
        } catch (Exception ex) {
            // As in onCreate, the exception is logged and not rethrown, so the caller is not told
            // that the steps were rolled back.
            LOGGER.error("upgrade db schema fail.", ex);
        } finally {
            db.endTransaction();
        }
    }

}
