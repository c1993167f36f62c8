/*
 * Saves a text payload as biometric-protected data for one stored certificate. execute rejects an
 * empty id or payload, then requires CertSelector.checkBiometric to return OK. Only after that, on
 * API 24 and above, it encrypts the payload with the device key store for that id and writes it to
 * the cert store. Failures are reported through fail with a ResultCode, and a stored payload
 * through succeed.
 */
package app.signer;

import android.os.Build;
import android.text.TextUtils;

import app.cert.filter.FilterException;
import app.security.DeviceKeyStore;

import com.pelvovan.beepay.MainActivity;

import java.nio.charset.StandardCharsets;

public final class BiometricCertSaveTask extends SignTask {
    public final String certId;
    public final String payload;
    public final CertSelector service;
    public final MainActivity activity;

    public BiometricCertSaveTask(CertSelector service, JsonEventCallback callback, String originId, String payload, MainActivity activity) {
        super(service, callback);
        this.service = service;
        this.certId = originId;
        this.payload = payload;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        // Both inputs are required: an empty or null value stops here with INVALID_PARAM, before
        // any biometric check.
        if (TextUtils.isEmpty(this.certId)
                || TextUtils.isEmpty(this.payload)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        ResultCode initial = CertSelector.checkBiometric(this.service, this.activity, true);
        if (ResultCode.OK != initial) {
            fail(initial);
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                // A non-numeric id throws NumberFormatException, which the generic catch below
                // turns into BIOMETRIC_SAVE_FAIL.
                Long id = Long.valueOf(this.certId);
                // The returned certificate is discarded here. A FilterException thrown by this
                // lookup or a later step is reported as CERT_NOT_FOUND.
                this.service.certDb.certStore.getCert(id, false);

                byte[] payloadData = this.payload.getBytes(StandardCharsets.UTF_8);
                byte[] data = DeviceKeyStore.getInstance().encryptAes(id, payloadData);
                // The store's boolean decides the outcome: true succeeds, false reports
                // BIOMETRIC_SAVE_FAIL.
                if (this.service.certDb.certStore.updateCertBioItem(id, data)) {

                    succeed();
                    return;
                } else {
                    fail(ResultCode.BIOMETRIC_SAVE_FAIL);
                    return;
                }
            }
        } catch (FilterException e) {
            CertSelector.LOG.warn("", e);
            fail(ResultCode.CERT_NOT_FOUND);
        } catch (Exception e) {
            CertSelector.LOG.warn("", e);
            fail(ResultCode.BIOMETRIC_SAVE_FAIL);
        }
    }
}
