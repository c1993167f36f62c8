package app.signer;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import B2.AppConfig;
import D2.CertStore;

public final class GetVersionTask extends RequestTask {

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
            cursor = controller.certRepo.db.rawQuery("select sqlite_version() AS sqlite_version", null);
            while (cursor.moveToNext()) {
                sqliteVer = cursor.getString(0);
            }
        } catch (Exception e) {
            CertStore.LOG.error("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        cursor = null;
        try {
            cursor = controller.certRepo.db.rawQuery("PRAGMA cipher_version", null);
            while (cursor.moveToNext()) {
                sqlCipherVer = cursor.getString(0);
            }
        } catch (Exception e) {
            CertStore.LOG.error("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("version", ((AppConfig) controller.keyStore).version);
        response.put("sqlCipherVer", sqlCipherVer);
        response.put("sqliteVer", sqliteVer);
        caller.resultMapper.sendResult(requestId, ResultCode.OK, response);
    }
}
