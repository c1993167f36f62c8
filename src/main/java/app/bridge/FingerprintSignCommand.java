/*
 * Starts a fingerprint-gated RSA signature. It checks the API level and enrolled fingerprints,
 * loads the AndroidKeyStore once onto the shared bridge, and initialises a SHA256withRSA Signature
 * with the private key stored under key_finger. The Signature goes to the fingerprint authenticate
 * call inside a crypto object, with an AuthCallback that points back at this command, and a dialog
 * is then shown on the UI thread. The bridge fields fingerprintManager, keyStore, cancelSignal,
 * locked and authHelper are shared state set here for the callbacks and the dialog listener;
 * message is only logged here.
 */
package app.bridge;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.google.android.gms.internal.measurement.J3;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import app.widget.FingerprintCancelListener;
import app.widget.FingerprintDialog;

import fingerprint.AuthCallback;
import fingerprint.FingerprintCompat;

import text.FormatUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

public final class FingerprintSignCommand extends CallbackTask {
    public final FingerprintBridge bridge;
    public final String message;

    public FingerprintSignCommand(FingerprintBridge outer, J3 result, String message) {
        super(outer, result);
        this.bridge = outer;
        this.message = message;
    }

    @Override
    public final void execute() throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        // FingerprintManager needs API 23 (M), so earlier devices get ERROR at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            FingerprintBridge.LOG.t("generateFingerSign. fingerprint not support");
            sendCode(ResultCode.ERROR);
            return;
        }

        FingerprintBridge.LOG.g(message, "generateFingerSign. msg: {}");

        // The manager is fetched lazily and cached on the bridge, so later commands reuse it.
        if (bridge.fingerprintManager == null) {
            FingerprintBridge.LOG.t("get fingerprintManager");
            bridge.fingerprintManager = (FingerprintManager) bridge.activity.getSystemService(Context.FINGERPRINT_SERVICE);
        }
        // With no enrolled fingerprint the request ends with ERROR before the key store is
        // touched.
        if (!bridge.fingerprintManager.hasEnrolledFingerprints()) {
            FingerprintBridge.LOG.t("未註冊指紋");
            sendCode(ResultCode.ERROR);
            return;
        }

        // load(null) must run before getEntry; the loaded store is cached on the bridge and is not
        // loaded again.
        if (bridge.keyStore == null) {
            bridge.keyStore = KeyStore.getInstance("AndroidKeyStore");
            bridge.keyStore.load(null);
        }

        Signature signature = Signature.getInstance("SHA256withRSA");
        // Each installed security provider is logged with its index and name; the loop does not
        // affect signing.
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            FingerprintBridge.LOG.t(FormatUtils.embrace(i, "provider[", "]").append(providers[i].getName()).toString());
        }

        // A missing alias returns null, which fails the instanceof test and also yields ERROR.
        KeyStore.Entry entry = bridge.keyStore.getEntry("key_finger", null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            FingerprintBridge.LOG.t("not a privateKey entry");
            sendCode(ResultCode.ERROR);
            return;
        }

        // A fresh CancellationSignal is stored on the bridge before authenticate, so code holding
        // the bridge can stop this authentication.
        bridge.cancelSignal = new CancellationSignal();
        // initSign must run before the Signature is wrapped in the crypto object that is passed to
        // authenticate.
        signature.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
        bridge.locked = false;

        FingerprintCompat.authenticate(bridge.fingerprintManager, FingerprintCompat.toCryptoObject(new FingerprintManagerCompat.CryptoObject(signature)), bridge.cancelSignal, 0, new AuthCallback(1, this), null);

        // The dialog is the UI thread's: the callbacks (main looper) update and close it there.
        bridge.activity.runOnUiThread(() -> {
            // The cancel listener is tied to this command, and the dialog is stored as authHelper
            // before show so the callbacks can reach it.
            FingerprintDialog dialog = new FingerprintDialog(bridge.activity);
            dialog.listener = new FingerprintCancelListener(24, this);
            bridge.authHelper = dialog;
            // A stray touch outside the dialog does not dismiss it while authentication is
            // running.
            dialog.setCanceledOnTouchOutside(false);
            bridge.authHelper.show();
        });
    }
}
