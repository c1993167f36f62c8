/*
 * Its static initializer only fetches a logger for this class.
 */
package app.cert.filter;

public final class LoggerHolder {
    static {
        logging.LoggerFactory.getLogger(LoggerHolder.class);
    }
}
