/*
 * Puts the full BouncyCastle provider under the name "BC", and builds the spec of the fingerprint
 * login key in the Android key store. ensureInstalled returns early once it is in place, so
 * calling it again costs one lookup. The spec methods chain like KeyGenSpecs: newSpecBuilder, then
 * configure, then the caller's algorithm settings.
 */
package provider;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Makes sure the full BouncyCastle provider is registered before key store keys are made, so the
 * algorithms the signing code asks for by name (e.g. SHA256withECDSA on the key store's keys) are
 * found whatever the platform's own "BC" holds.
 */
public final class SecurityProviderInit {
    public static final Logger2 LOG = LoggerFactory.getLogger(SecurityProviderInit.class);

    /**
     * synchronized keeps two threads from both removing and adding the provider.
     */
    public static synchronized void ensureInstalled() {
        // A platform provider registered under "BC" is a different class, so it fails this check
        // and is replaced.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) instanceof BouncyCastleProvider) {
            return;
        }
        // The platform's stripped "BC" is replaced by the full provider.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        // addProvider places the provider last. Lookups that name no provider still reach the
        // platform providers first, while lookups by "BC" get this one.
        Security.addProvider(new BouncyCastleProvider());
        LOG.debug("BouncyCastle provider installed");
    }

    /** The alias of the fingerprint login key in the Android key store (FingerprintSignCommand). */
    public static final String KEY_ALIAS = "key_finger";

    /** A spec for the fingerprint login key: KEY_ALIAS, for signing and verifying. */
    public static KeyGenParameterSpec.Builder newSpecBuilder() {
        // The caller still sets the algorithm, curve and digests.
        return new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
    }

    /** The fingerprint login key may sign only after a fingerprint authentication. */
    public static KeyGenParameterSpec.Builder configure(KeyGenParameterSpec.Builder builder) {
        // No validity duration is set, so every signing needs its own authentication through a
        // CryptoObject. By default, enrolling a new biometric makes such a key unusable.
        return builder.setUserAuthenticationRequired(true);
    }
}
