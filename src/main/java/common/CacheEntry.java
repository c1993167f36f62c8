/*
 * Two public fields with no locking; toString prints both, as in CacheEntry{valid=true,
 * expiresAt=0}.
 */
package common;

/**
 * The result of one certificate check of a host, valid until expiresAt (milliseconds).
 */
public final class CacheEntry {
    public boolean valid;
    public long expiresAt;

    @Override
    public final String toString() {
        return "CacheEntry{valid=" + this.valid + ", expiresAt=" + this.expiresAt + "}";
    }
}
