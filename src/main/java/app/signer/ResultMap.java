/*
 * A plain HashMap from String keys to String values, adding no behaviour.
 */
package app.signer;

import java.util.HashMap;

public final class ResultMap extends HashMap<String, String> {
}
