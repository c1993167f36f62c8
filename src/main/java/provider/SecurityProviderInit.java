package provider;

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

    public static synchronized void ensureInstalled() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) instanceof BouncyCastleProvider) {
            return;
        }
        // The platform's stripped "BC" is replaced by the full provider.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        Security.addProvider(new BouncyCastleProvider());
        LOG.debug("BouncyCastle provider installed");
    }
}
