/*
 * Runs a signing request that has to pass a biometric prompt. It checks the key id, asks
 * CertSelector whether biometrics can be used, and loads the stored biometric item for that
 * certificate. It then hands the prompt to a BiometricCallback, which carries on the work after
 * authentication. Any failure before the prompt is reported through fail with a specific
 * ResultCode.
 */
package app.signer;

import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.biometric.BiometricPrompt;

import app.cert.filter.FilterException;
import com.pelvovan.beepay.MainActivity;
import failures.ErrorReporter;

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
		// An empty or null key id stops the task before any biometric check is made.
		if (TextUtils.isEmpty(keyId)) {
			super.fail(ResultCode.INVALID_PARAM);
			return;
		}

		final CertSelector owner = this.owner;
		final MainActivity activity = this.activity;
		// Any code other than OK from the availability check is passed to the caller unchanged.
		ResultCode resultCode = CertSelector.checkBiometric(owner, activity, true);
        if (ResultCode.OK != resultCode) {
            super.fail(resultCode);
            return;
        }

        try {
			if (Build.VERSION.SDK_INT >= 24) {
				// The key id must be a decimal certificate id. Text such as abc throws
				// NumberFormatException, and the generic catch reports it as ERROR.
				final Long certId = Long.valueOf(keyId);
				final byte[] data = owner.certDb.certStore.getCert(certId, false).bioItem;
				if (data == null) {
					super.fail(ResultCode.BIOMETRIC_ITEM_NOT_FOUND);
					return;
				}

				BiometricPrompt prompt = new 
						BiometricPrompt(activity, new BiometricCallback(this, certId, data));
				
				BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
				builder.setTitle("請進行身分驗證");
				builder.setNegativeButtonText("取消");
				builder.setAllowedAuthenticators(15);
				BiometricPrompt.PromptInfo promptInfo = builder.build();

				
				// The prompt is posted to the main looper so it is shown from the main thread.
				// execute returns at once, and the result arrives later through the callback.
				ErrorReporter.handlerFor(Looper.getMainLooper()).post(new TaskRunner(this, prompt, promptInfo, 1));
				return;
			}

		} catch (FilterException certException) {
			CertSelector.LOG.error("", certException);
			// A FilterException from the certificate lookup is reported as CERT_NOT_FOUND.
			super.fail(ResultCode.CERT_NOT_FOUND);

		} catch (Exception ex) {
            CertSelector.LOG.error("", ex);
            super.fail(ResultCode.ERROR);
        }
    }
}
