/*
 * Opens a software key set with its PIN and returns the private key inside it. Any failure of the
 * key set library comes out as one checked CryptoException.
 */
package keystore;

import crypto.CryptoException;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import stubs.twcalib.KeySetFormat;

/**
 * Reads the software key sets that the TWCA library (twcalib) makes: opens one with its PIN.
 */
public final class KeyLoader {

    /** A wrong PIN or a damaged key set throws CryptoException. */
    public static PrivateKey loadPrivateKey(String keySet, String pin) throws CryptoException {
        try {
            return KeySetFormat.open(keySet, pin).privateKey;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException is caught too, for example for a malformed key set text.
            // The original failure stays attached as the cause.
            throw new CryptoException("load key set error", e);
        }
    }
}
