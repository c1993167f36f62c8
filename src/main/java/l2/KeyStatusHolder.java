/*
 * Shares one ResultHandler class among several roles, and kind tells which role an instance plays.
 * Only kind 4 does any work, in onRequestResult. The other kinds just hold provider or target for
 * code elsewhere to read.
 */
package l2;

import java.util.List;

import app.signer.ResultListener;
import callbacks.ResultCallback;
import common.ResultHandler;

/**
 * Holds one object for its users; kind picks the role: 4 the listener of a cert selection (in
 * target; as a ResultHandler it hands the list to that listener), 6 the security provider
 * (BouncyCastle) used by the signing code, kept in instance. The cert selector's handlerCallback
 * holds in target the service whose device binding state is checked before a device-bound key
 * is used.
 */
public final class KeyStatusHolder implements ResultHandler {
    /** The process-wide provider holder (kind 6), made on first use by CertSigner. */
    public static KeyStatusHolder instance;

    /**
     * Set once in the constructor and never read by this class.
     */
    public final int kind;
    /** The security provider (kind 6). */
    public Object provider;
    /** The object the holder acts for (kind 4: the ResultListener; handlerCallback: the service). */
    public Object target;

    public KeyStatusHolder(int kind) {
        this.kind = kind;
    }

    public KeyStatusHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Kind 4: lets the listener show the list of certificates; the index chosen goes to callback. */
    @Override
    public final void onRequestResult(Object value, ResultCallback callback) {
        ((ResultListener) this.target).dispatch((List) value, callback);
    }
}
