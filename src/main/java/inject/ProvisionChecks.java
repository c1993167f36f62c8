/*
 * One generic check that returns its argument unchanged, so a caller can check and return in one
 * expression.
 */
package inject;

/**
 * Checks on objects handed out by the component providers.
 */
public final class ProvisionChecks {

    /** Returns the object; a provider that gave null throws NullPointerException. */
    public static <T> T checkProvided(T provided) {
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a provider");
        }
        return provided;
    }
}
