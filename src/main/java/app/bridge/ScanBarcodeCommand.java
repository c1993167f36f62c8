/*
 * Handles scanBarCode: validates the type label and format, asks the dispatcher to show a scanner
 * for the chosen BarcodeType, and replies with the scanned strings.
 */
package app.bridge;

import android.text.TextUtils;
import android.util.Pair;

import app.barcode.BarcodeType;

import com.google.android.gms.internal.measurement.J3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanBarcodeCommand extends CallbackTask {
    public final FingerprintBridge bridge;
    public final String type;
    public final int format;
    public final String hint;
    public final String callbackId;

    public ScanBarcodeCommand(FingerprintBridge outer, J3 result, String type, int format, String hint, String callbackId) {
        super(outer, result);
        this.bridge = outer;
        this.type = type;
        this.format = format;
        this.hint = hint;
        this.callbackId = callbackId;
    }

    @Override
    public final void execute() throws InterruptedException, JSONException {
        FingerprintBridge.LOG.b("scanBarCode: {}, {}", type, format);
        if (TextUtils.isEmpty(type)) {
            sendCode(ResultCode.INVALID_PARAM);
            return;
        }
        BarcodeType mode = BarcodeType.fromLabel(type);
        // format must be positive except for THREE_CODE39. An unknown label gives a null mode,
        // which is not THREE_CODE39, so with format 0 it returns at the first check; with a
        // positive format, the null check below rejects it.
        if (BarcodeType.THREE_CODE39 != mode && format <= 0) {
            sendCode(ResultCode.INVALID_PARAM);
            return;
        } else if (mode == null) {
            sendCode(ResultCode.INVALID_PARAM);
            return;
        }
        J3 showResult = bridge.dispatcher.show("", new J3(this, 16, mode), 0);
        // An error code in b_2 takes precedence over any scanned result.
        if ((ResultCode) showResult.b_2 != null) {
            sendCode((ResultCode) showResult.b_2);
        } else if (showResult.c == null || ((Pair<BarcodeType, String>[]) showResult.c).length == 0) {
            sendCode(ResultCode.ERROR);
        } else {
            FingerprintBridge.LOG.g(showResult.c, "result: {}");
            Pair<BarcodeType, String>[] scanInfo = (Pair<BarcodeType, String>[]) showResult.c;
            // The reply's type comes from the first pair only, while content lists the string of
            // every pair in array order, so two pairs give a two-element array.
            BarcodeType scanType = scanInfo[0].first;
            JSONArray scannedCodes = new JSONArray();
            for (Pair<BarcodeType, String> s : scanInfo) {
                scannedCodes.put(s.second);
            }
            sendResult(new JSONObject()
                    .put("type", scanType)
                    .put("content", scannedCodes));
        }
    }
}
