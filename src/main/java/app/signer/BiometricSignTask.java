package app.signer;

import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.biometric.u_2;
import androidx.biometric.v_2;

import app.cert.filter.FilterException;
import com.pelvovan.beepay.MainActivity;
import support.ErrorReporter;

public final class BiometricSignTask extends SignTask {
	public final CertSelector owner;
	public final String keyId;
	public final MainActivity activity;

	public BiometricSignTask(CertSelector owner, JsonEventCallback callback, String keyId, MainActivity activity) {
		super(owner, callback);
		this.owner = owner;
		this.keyId = keyId;
		this.activity = activity;
	}

	@Override
    public final void execute() {
		String keyId = this.keyId;
		if (TextUtils.isEmpty(keyId)) {
			super.fail(ResultCode.INVALID_PARAM);
			return;
		}

		final CertSelector owner = this.owner;
		final MainActivity activity = this.activity;
		ResultCode resultCode = CertSelector.checkBiometric(owner, activity, true);
        if (ResultCode.OK != resultCode) {
            super.fail(resultCode);
            return;
        }

        try {
			if (Build.VERSION.SDK_INT >= 24) {
				final Long certId = Long.valueOf(keyId);
				final byte[] data = owner.certRepo.getCertDetail(certId, false).keyHandle;
				if (data == null) {
					super.fail(ResultCode.BIOMETRIC_ITEM_NOT_FOUND);
					return;
				}

				v_2 prompt = new 
						v_2(activity, new BiometricCallback(this, certId, data));
				
				u_2 builder = new u_2();
				builder.a = "請進行身分驗證";
				builder.b_2 = "取消";
				builder.c = 15;
				u_2 promptInfo = builder.a();
				
				ErrorReporter.handlerFor(Looper.getMainLooper()).post(new TaskRunner(this, prompt, promptInfo, 1));
				return;
			}

		} catch (FilterException certException) {
			CertSelector.LOG.error("", certException);
			super.fail(ResultCode.CERT_NOT_FOUND);

		} catch (Exception ex) {
            CertSelector.LOG.error("", ex);
            super.fail(ResultCode.ERROR);
        }
    }
}
