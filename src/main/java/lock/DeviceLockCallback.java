/*
 * Shows the platform's authentication prompt over the task's activity and turns the outcome into
 * one Boolean for the callback. The prompt allows a weak biometric or the screen lock, and its
 * subtitle names the cert when one is passed. Results arrive on the main thread, because the main
 * executor runs the authentication callback.
 */
package lock;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.pelvovan.beepay.MainActivity;
import com.pelvovan.beepay.R;

import app.signer.SelectSignerExTask;
import callbacks.ResultCallback;
import common.ResultHandler;
import logging.Logger2;
import logging.LoggerFactory;
import model.CertEntry;

/**
 * Verifies the device lock before a certificate of another company is used: the platform's
 * prompt for the screen lock (or a biometric). TRUE goes to the callback when the user passed it,
 * FALSE when the prompt ended otherwise.
 */
public final class DeviceLockCallback implements ResultHandler {
    public static final Logger2 LOG = LoggerFactory.getLogger(DeviceLockCallback.class);

    public final SelectSignerExTask task;

    public DeviceLockCallback(SelectSignerExTask task) {
        this.task = task;
    }

    @Override
    public final void onRequestResult(Object value, final ResultCallback callback) {
        MainActivity activity = this.task.activity;
        // Constructing the prompt with the activity ties it to that activity's lifecycle. The main
        // executor runs both overrides below on the UI thread.
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.deliver(Boolean.TRUE);
                    }

                    // onAuthenticationFailed is not overridden, so an unrecognized fingerprint
                    // delivers nothing and the prompt stays open for another try. Only errors,
                    // such as a cancel, a lockout or no enrolled credential, deliver FALSE.
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        LOG.debug("device lock verification error: {}, {}", errorCode, errString);
                        callback.deliver(Boolean.FALSE);
                    }
                });
        // For any value other than a CertEntry, including null, the subtitle is null and the
        // prompt shows no subtitle.
        String subtitle = value instanceof CertEntry ? ((CertEntry) value).getName() : null;
        // No negative button is set. When DEVICE_CREDENTIAL is allowed, the screen lock option
        // takes its place, and the builder refuses a negative button text.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.sign_device_lock_title))
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build());
    }
}
