/*
 * Stores a signature string under the "signature" key of the target map.
 */
package app.signer;

import java.util.Map;

public final class SignedMap extends CallbackAdapter {
    public SignedMap(int i) {
        super(i);
    }

    /**
     * A target that is not a Map throws ClassCastException; a repeated call replaces the earlier
     * signature.
     */
    public void setSignature(String value) {
        ((Map) this.target).put("signature", value);
    }
}
