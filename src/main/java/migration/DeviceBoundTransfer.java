/*
 * Checks that the version 1 password opens the key set. It hands back the unchanged key set on
 * success and null on any failure to open it.
 */
package migration;

import crypto.CryptoException;

import keystore.KeyLoader;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Moves a cert's key from the version 1 device binding to version 2. This step checks that the
 * current (version 1) key password opens the key set; CertManager then re-seals it under the
 * version 2 password with changeKeyPassword.
 */
public final class DeviceBoundTransfer {
    public static final Logger2 LOG = LoggerFactory.getLogger(DeviceBoundTransfer.class);

    /** Returns the key set to carry over, or null when the password does not open it. */
    public static String transferV1ToV2(String keySet, String keyPwd) {
        try {
            // The private key that is loaded is thrown away. Only whether opening it succeeds
            // matters here.
            KeyLoader.loadPrivateKey(keySet, keyPwd);
            // The key set string is returned unchanged. Re-sealing it under the version 2 password
            // is left to the caller.
            return keySet;
        } catch (CryptoException e) {
            LOG.warn("transfer deviceBound V1 to V2: key set not opened", e);
            return null;
        }
    }
}
