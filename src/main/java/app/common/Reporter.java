/*
 * JsonEventCallback implements this to pass outcomes on to the page.
 */
package app.common;

/**
 * Receives the outcome of a job: the result object (a Map, JSON text or null), the code and the
 * message.
 */
public interface Reporter {
    void report(Object result, String code, String message);
}
