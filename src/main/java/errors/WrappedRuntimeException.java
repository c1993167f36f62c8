/*
 * An unchecked wrapper whose getCause() returns the original exception, so a catcher can unwrap
 * it.
 */
package errors;

/**
 * Carries a checked exception as its cause through code that may throw only unchecked ones.
 */
public final class WrappedRuntimeException extends RuntimeException {
    public WrappedRuntimeException(Throwable cause) {
        super(cause);
    }
}
