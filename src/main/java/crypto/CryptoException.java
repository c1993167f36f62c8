/*
 * A checked exception for crypto failures; its code field stays 0 unless the (message, code)
 * constructor sets it.
 */
package crypto;

/**
 * A failure in the app's crypto code; code carries a library status when there is one (0 when
 * none).
 */
public class CryptoException extends Exception {
    public final int code;

    public CryptoException(String message) {
        super(message);
        this.code = 0;
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public CryptoException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    /** For example ("twca lib LoadRSAKey 失敗", 0x7002) gives "twca lib LoadRSAKey 失敗 (0x7002)". */
    public CryptoException(String message, int code) {
        // The hex is lower case and unpadded: code 255 gives " (0xff)", and a negative code such
        // as -1 gives " (0xffffffff)".
        super(message + " (0x" + Integer.toHexString(code) + ")");
        this.code = code;
    }
}
