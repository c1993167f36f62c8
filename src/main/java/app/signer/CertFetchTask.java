/*
 * Finds the certificate chosen for a signing request and reports its public details.
 * CertSelector.selectSigner picks the signer and may ask for a PIN through pinCallback; its result
 * holds either a failure code or the selected cert id and com value. The certificate is then
 * loaded from the store and its key material is cleared. It is fingerprinted and copied field by
 * field into a SignedMap, which is submitted as the task result.
 */
package app.signer;

import android.util.Base64;

import app.cert.filter.FilterException;
import app.cert.CertManager;
import codec.CharTable;
import com.google.android.gms.internal.measurement.J3;
import crypto.CryptoException;
import crypto.CryptoUtils;
import model.CertDetail;

import java.util.Map;

public final class CertFetchTask extends SignTask {
	public final CertSelector owner;
	public final String serial;
	public final String caType;
	public final long flags;
	public final long keyUsage;
	public final ProxyTaskListener pinCallback;

	public CertFetchTask(CertSelector owner, ProxyTaskListener callback, String serial, String caType, long flags, long keyUsage, ProxyTaskListener pinCallback) {
		super(owner, callback);
		this.owner = owner;
		this.serial = serial;
		this.caType = caType;
		this.flags = flags;
		this.keyUsage = keyUsage;
		this.pinCallback = pinCallback;
	}

	@Override
	public final void execute() throws InterruptedException {
		CertSelector.LOG.info("getCert: {}, {}, {}", this.serial, this.caType, this.flags);
		final CertSelector owner = this.owner;
		String hashHex = null;
		// Cleared before selection so that a failed run leaves no certificate selected from an
		// earlier request.
		owner.selectedCert = null;
		ProxyTaskListener callback = this.pinCallback;
		J3 dialogResult = CertSelector.selectSigner(owner, this.serial, this.caType, this.flags, this.keyUsage, callback);
		// A non-null code in b_2 means selection failed, and it is reported as is. Only when the
		// code is null is the array in c read.
		ResultCode resultCode = (ResultCode) dialogResult.b_2;
		if (resultCode != null) {
            super.fail(resultCode);
            return;
        }

		CertDetail certDetail;
		try {
			CertManager certManager = owner.certDb;
            // Element 1 of the selection array is the certificate id, and element 2 is the com
            // value read further down.
            Long cid = (Long) ((Object[]) dialogResult.c)[1];
			long certId = cid;
			CertManager.LOG.traceValue(cid, "getCert without pin: certId= {}");
			certDetail = certManager.certStore.getCert(certId, false);
			// The key and encrypted password are cleared before the detail is logged and mapped,
			// so neither appears in the log or the result.
			certDetail.key = null;
			certDetail.encPwd = null;

		} catch (FilterException ex) {
			super.fail(ResultCode.LOAD_CERT_ERROR);
			return;
		}

		CertSelector.LOG.debugValue(certDetail, "cert: {}");
		CertSelector.LOG.verbose("getCert done");
		try {
			hashHex = CharTable.encode(CryptoUtils.hashBytes(certDetail.cert));
		} catch (CryptoException ex) {
			// A hash failure is only logged. hashHex stays null and the fingerprint is set to
			// null, while the task still succeeds.
			CertSelector.LOG.error("signPkcs7 calculate cert hash error: ", ex);
		}

		CallbackAdapter m = new SignedMap(0);
		String com = (String) ((Object[]) dialogResult.c)[2];
        ((Map) m.target).put("com", com);

		m.setState(certDetail.state);
		m.setSerialNumber(certDetail.sn);
		m.setCommonName(certDetail.cn);
		m.setIssuerDn(certDetail.issdn);
		m.setSubdomainName(certDetail.subdn);
		m.setNotAfter(certDetail.notAfter);
		m.setNotBefore(certDetail.notBefore);
		m.setCertB64(Base64.encodeToString(certDetail.cert, Base64.NO_WRAP));
		m.setCertName(certDetail.certName);
		m.setCertFingerprint(hashHex);
		((Map) m.target).put("errTry", String.valueOf(certDetail.errTry));

		m.setCertId(certDetail.id);

		// Reported as 1 when the certificate has a key label, otherwise 0.
		m.setIsTouchId(certDetail.keyLabel != null ? "1" : "0");


		super.submit(m);
	}
}
