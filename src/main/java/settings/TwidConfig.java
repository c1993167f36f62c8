/*
 * Holds the service's startup settings as final fields set by the constructor: databaseUrl,
 * fcmAuthKey, the RSA and EC public keys, and version. None is checked for null or format, and
 * none can change after construction.
 */
package settings;

/**
 * The settings the sign service was initialised with. version is the app's version name; it is
 * sent in the user agent ("TWID/version").
 */
public final class TwidConfig {
    public final String databaseUrl;
    public final String fcmAuthKey;
    public final String rsaPublicKey;
    public final String ecPublicKey;
    public final String version;

    public TwidConfig(String databaseUrl, String fcmAuthKey, String rsaPublicKey, String ecPublicKey, String version) {
        this.databaseUrl = databaseUrl;
        this.fcmAuthKey = fcmAuthKey;
        this.rsaPublicKey = rsaPublicKey;
        this.ecPublicKey = ecPublicKey;
        this.version = version;
    }
}
