package fingerprint;

import app.bridge.FingerprintBridge;
import app.bridge.FingerprintSignCommand;
import app.bridge.ResultCode;
/* first-commit code kept out of the compile: it needs library internals with no public API
import app.signer.PendingNavigation;
*/

import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;

/* first-commit code kept out of the compile: it needs library internals with no public API
import androidx.biometric.x_2;
import androidx.biometric.y_2;

import java.lang.ref.Reference;
*/
import java.security.Signature;

/* first-commit code kept out of the compile: it needs library internals with no public API
import javax.crypto.Cipher;
import javax.crypto.Mac;
*/

import org.json.JSONObject;

/* first-commit code kept out of the compile: it needs library internals with no public API
import j2.CryptoWrapper;
import l2.KeyStatusHolder;
import q2.CharTable;
*/
import codec.CharTable;

/**
 *
 * 自訂的 authenticationCallback, 實作 onAuthenticationError,
 * onAuthenticationHelp、onAuthenticationSucceeded, onAuthenticationFailed.
 * 依 mode 而有相應的行為：mode 為 0 時轉交給 KeyStatusHolder，
 * 其餘則處理 FingerprintSignCommand 的指紋簽章。
 *
 * @Class AuthCallback
 *
 * @Methods onAuthenticationError、onAuthenticationHelp、onAuthenticationSucceeded、onAuthenticationFailed
 * @Member 1. mode 2. target
 *
 */
public final class AuthCallback extends FingerprintManager.AuthenticationCallback {



    /**
     * Mode 0 expects a KeyStatusHolder whose pending is a PendingNavigation. Any other mode
     * expects a FingerprintSignCommand. A mismatched target fails with ClassCastException on the
     * first callback. Mode 0's code (androidx.biometric internals) is kept out of the compile, so
     * only the FingerprintSignCommand modes run.
     */
    public final Object target;
    public final int mode;

    public AuthCallback(int mode, Object target) {

        this.mode = mode;
        this.target = target;
    }


    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errorString) {

        switch (this.mode) {

/* first-commit code kept out of the compile: it needs library internals with no public API
            case 0:
                ((x_2) ((PendingNavigation) ((KeyStatusHolder) this.target).pending).prompt).a(errorCode, errorString);
                return;
*/
            default:
                FingerprintSignCommand command = (FingerprintSignCommand) this.target;

                // An error ends the scan: the dialog is closed and the command finished, except
                // for a repeated lockout, which is ignored. Codes 5 and 7 match
                // FingerprintManager's FINGERPRINT_ERROR_CANCELED and FINGERPRINT_ERROR_LOCKOUT.
                // Every other code reports AUTH_ERROR.
                FingerprintBridge.LOG.b("authenticaton error. errorCode: {}, errString: {}", errorCode, errorString);
                Dialog authHelper = command.bridge.authHelper;
                // Dismissed once and then cleared, so the success path and later errors do not
                // dismiss it again.
                if (authHelper != null) {
                    authHelper.dismiss();
                    ((FingerprintSignCommand) this.target).bridge.authHelper = null;
                }
                // 5：使用者取消；7：嘗試次數過多而鎖定，只回報一次。
                if (errorCode == 5) {
                    ((FingerprintSignCommand) this.target).finish(ResultCode.USER_CANCEL);
                } else if (errorCode == 7) {

                    FingerprintSignCommand command3 = (FingerprintSignCommand) this.target;
                    FingerprintBridge bridge = command3.bridge;

                    // locked is never reset here, so only the first lockout finishes a command.
                    if (!bridge.locked) {

                        bridge.locked = true;
                        command3.finish(ResultCode.AUTH_ERROR);
                    }
                } else {
                    ((FingerprintSignCommand) this.target).finish(ResultCode.AUTH_ERROR);
                }
                return;
        }
    }

    @Override
    public final void onAuthenticationFailed() {

        // A failed match is not final. The sensor keeps listening, so nothing is finished here.
        int i = this.mode;

        switch (i) {

/* first-commit code kept out of the compile: it needs library internals with no public API
            case 0:

                Reference reference = ((x_2) ((PendingNavigation) ((KeyStatusHolder) this.target).pending).prompt).a;

                // Does nothing once the referent has been cleared.
                if (reference.get() != null && ((y_2) reference.get()).m) {
                    y_2 viewModel = (y_2) reference.get();
                    if (viewModel.t == null) {
                        viewModel.t = new androidx.lifecycle.y_2();
                    }

                    y_2.h(viewModel.t, Boolean.TRUE);
                }

                return;
*/
            default:
                FingerprintBridge.LOG.t("authenticaton failed.");
                ((FingerprintSignCommand) this.target).bridge.authHelper.messageView.setText("驗證失敗");
                return;
        }
    }

    @Override
    public final void onAuthenticationHelp(int i, CharSequence charSequence) {

        int i2 = this.mode;

        switch (i2) {

/* first-commit code kept out of the compile: it needs library internals with no public API
            case 0:

                Reference reference = ((x_2) ((PendingNavigation) ((KeyStatusHolder) this.target).pending).prompt).a;

                if (reference.get() != null) {
                    y_2 viewModel = (y_2) reference.get();
                    if (viewModel.s == null) {
                        viewModel.s = new androidx.lifecycle.y_2();
                    }

                    y_2.h(viewModel.s, charSequence);
                }

                return;
*/
            default:
                // Help is not final either. The platform text is shown and the scan goes on.
                FingerprintBridge.LOG.g(String.valueOf(charSequence), "authenticaton help. helpString: {}");
                ((FingerprintSignCommand) this.target).bridge.authHelper.messageView
                        .setText(String.valueOf(charSequence));
                return;
        }
    }

    @Override
    public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult authenticationResult) {

        int mode = this.mode;

        switch (mode) {

/* first-commit code kept out of the compile: it needs library internals with no public API
            case 0:
                KeyStatusHolder holder = (KeyStatusHolder)this.target;
                CryptoHolder cryptoHolder = FingerprintCompat.toCryptoHolder
                        (FingerprintCompat.getCryptoObject2(authenticationResult));

                holder.getClass();

                CryptoWrapper wrapper = null;

                // Uses the same order as FingerprintCompat: cipher, then signature, then mac. With
                // no crypto object the result is still delivered, with a null wrapper.
                if (cryptoHolder != null) {

                    Cipher cipher = cryptoHolder.cipher;

                    if (cipher != null) {
                        wrapper = new CryptoWrapper(cipher);
                    } else {

                        Signature signature = cryptoHolder.signature;

                        if (signature != null) {
                            wrapper = new CryptoWrapper(signature);
                        } else {

                            Mac mac = cryptoHolder.mac;

                            if (mac != null) {
                                wrapper = new CryptoWrapper(mac);
                            }
                        }
                    }
                }

                androidx.biometric.t_2 result = new androidx.biometric.t_2(wrapper, 2);
                ((x_2) ((PendingNavigation) holder.pending).prompt).b(result);
                return;
*/
            default:
                // Closed before signing, so the dialog is gone whether signing succeeds or fails.
                Dialog authHelper = ((FingerprintSignCommand) this.target).bridge.authHelper;

                if (authHelper != null) {
                    authHelper.dismiss();
                    ((FingerprintSignCommand) this.target).bridge.authHelper = null;
                }

                try {

                    if (authenticationResult.getCryptoObject() != null) {

                        Signature signature = authenticationResult.getCryptoObject().getSignature();

                        FingerprintBridge.LOG.t("sign with provider: " + signature.getProvider());

                        byte[] bytes = CharTable.toBytes(((FingerprintSignCommand) this.target).message);

                        signature.update(bytes);

                        byte[] sign = signature.sign();

                        String signatureString = Base64.encodeToString(sign, Base64.NO_WRAP);

                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("signature", signatureString);

                        ((FingerprintSignCommand) this.target).sendResult(jsonObject);
                    }
                } catch (Exception e) {

                    // Any failure while signing or building the JSON ends the command with ERROR.
                    FingerprintBridge.LOG.s("", e);

                    ((FingerprintSignCommand) this.target).finish(ResultCode.ERROR);
                }
                return;
        }
    }
}
