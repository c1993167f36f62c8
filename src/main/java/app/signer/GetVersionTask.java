/*
 * Reports the component version together with the SQLite and SQLCipher versions of the certificate
 * database. Each query runs in its own try block, so a failure is logged and leaves only that
 * value null while the other is still reported. The result is always sent with OK.
 */
package app.signer;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import fido.RequestState;

public final class GetVersionTask extends SignTask {

    public final CertSelector controller;

    public GetVersionTask(CertSelector certSelector, JsonEventCallback jsonEventCallback) {
        super(certSelector, jsonEventCallback);
        controller = certSelector;
    }

    @Override
    public final void execute() {
        CertSelector.LOG.info("GetVersion");
        String sqliteVer = null;
        String sqlCipherVer = null;

        Cursor cursor = null;
        try {
            cursor = controller.certDb.certStore.db.rawQuery("select sqlite_version() AS sqlite_version", null);
            // The loop keeps the first column of the last row. With no rows, the version stays
            // null.
            while (cursor.moveToNext()) {
                sqliteVer = cursor.getString(0);
            }
        } catch (Exception e) {
            CertSelector.LOG.error("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        cursor = null;
        try {
            cursor = controller.certDb.certStore.db.rawQuery("PRAGMA cipher_version", null);
            while (cursor.moveToNext()) {
                sqlCipherVer = cursor.getString(0);
            }
        } catch (Exception e) {
            CertSelector.LOG.error("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Map<String, Object> response = new HashMap<>();
        // requestData is cast to RequestState, and any other type would throw ClassCastException
        // here.
        response.put("version", ((RequestState) controller.requestData).componentVersion);
        response.put("sqlCipherVer", sqlCipherVer);
        response.put("sqliteVer", sqliteVer);
        selector.resultMapper.sendResult(reporter, ResultCode.OK, response);
    }
}
