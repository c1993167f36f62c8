/*
 * The static block runs once, on class initialization, fixing securityLevel.
 */
package app.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Makes sure BouncyCastle is a registered JCA provider once this class is initialized;
 * securityLevel is its position in the provider list (1-based).
 */
public final class SecurityConfig {
    public static final int securityLevel;

    static {
        Provider[] providers = Security.getProviders();
        int position = -1;
        for (int i = 0; i < providers.length; i++) {
            if (BouncyCastleProvider.PROVIDER_NAME.equals(providers[i].getName())) {
                // The index becomes a 1-based position; e.g. BouncyCastle at index 2 gives 3.
                position = i + 1;
                break;
            }
        }
        if (position < 0) {
            // addProvider appends the provider and returns its new position, or -1 if one of that
            // name is already installed.
            position = Security.addProvider(new BouncyCastleProvider());
        }
        securityLevel = position;
    }
}
