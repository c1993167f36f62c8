/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package errors;

/**
 * A local store (e.g. the push message database) could not write what it was given.
 */
public final class StorageException extends RuntimeException {
    public StorageException(String message) {
        super(message);
    }
}
