/*
 * Gives out Android key store spec builders in two steps: aesBuilder or eccBuilder fixes the alias
 * and purposes, then a configure method sets the key size and IV rule. Every method returns the
 * builder it made or was given, so the calls chain before build(). The caller adds block modes,
 * paddings, curve and digests.
 */
package keygen;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/**
 * Builders of the key store key specs: AES keys for sealing (device-bound key, biometric items)
 * and P-256 signing keys for hardware certificates.
 */
public final class KeyGenSpecs {

    /** An AES key that encrypts and decrypts under the alias. */
    public static KeyGenParameterSpec.Builder aesBuilder(String alias) {
        // Encrypt and decrypt are combined with a bitwise OR, so the one key serves both
        // directions.
        return new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
    }

    /** A key that signs and verifies under the alias (the caller sets the curve and digests). */
    public static KeyGenParameterSpec.Builder eccBuilder(String alias) {
        return new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
    }

    /**
     * A 256-bit GCM key; the key store chooses a fresh IV for every encryption (randomized
     * encryption), so the caller keeps the IV with the ciphertext.
     */
    public static KeyGenParameterSpec.Builder configureGcm(KeyGenParameterSpec.Builder builder) {
        // With randomized encryption required, the key store rejects an IV supplied by the caller
        // when encrypting.
        return builder.setKeySize(256).setRandomizedEncryptionRequired(true);
    }

    /** A 256-bit key for the block modes the caller set (GCM, CTR), with the key store's IVs. */
    public static KeyGenParameterSpec.Builder configureAesBlock(KeyGenParameterSpec.Builder builder) {
        // Sets exactly what configureGcm sets. Block modes and paddings are still left to the
        // caller.
        return builder.setKeySize(256).setRandomizedEncryptionRequired(true);
    }
}
