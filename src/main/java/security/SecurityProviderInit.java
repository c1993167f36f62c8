package security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.ProviderException;
import java.security.Security;

/**
 * The Android key store side of the fingerprint login key: the key lives in the "AndroidKeyStore"
 * provider under KEY_ALIAS (the alias that FingerprintSignCommand reads), is made for signing and
 * may be used only after the user authenticated with a fingerprint.
 */
public final class SecurityProviderInit {
    public static final String PROVIDER = "AndroidKeyStore";
    public static final String KEY_ALIAS = "key_finger";

    private SecurityProviderInit() {
    }

    /** Fails when the Android key store provider is not installed. */
    public static void ensureProvider() {
        if (Security.getProvider(PROVIDER) == null) {
            throw new ProviderException(PROVIDER + " provider not installed");
        }
    }

    /** A spec for the fingerprint login key: KEY_ALIAS, for signing and verifying. */
    public static KeyGenParameterSpec.Builder newSpecBuilder() {
        return new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
    }

    /** The key may sign only after a fingerprint authentication. */
    public static KeyGenParameterSpec.Builder configure(KeyGenParameterSpec.Builder builder) {
        return builder.setUserAuthenticationRequired(true);
    }
}
