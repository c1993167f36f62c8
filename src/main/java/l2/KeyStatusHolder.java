package l2;

/**
 * Holds one object for its users; kind picks the role: 4 the listener of a cert selection, 6 the
 * security provider (BouncyCastle) used by the signing code, kept in instance.
 */
public final class KeyStatusHolder {
    /** The process-wide provider holder (kind 6), made on first use by CertSigner. */
    public static KeyStatusHolder instance;

    public final int kind;
    /** The held object (see kind). */
    public Object provider;

    public KeyStatusHolder(int kind) {
        this.kind = kind;
    }

    public KeyStatusHolder(int kind, Object provider) {
        this.kind = kind;
        this.provider = provider;
    }
}
