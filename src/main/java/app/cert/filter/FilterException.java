/*
 * Checked exception for filter failures, with an optional underlying cause.
 */
package app.cert.filter;

public final class FilterException extends Exception {
    public FilterException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public FilterException(String message) {
        super(message);
    }
}
