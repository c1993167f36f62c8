package app.cert.filter;

/**
 * The static initializer runs once, when this class is first initialized.
 */
public final class LoggerHolder {
    static {
        i3.b.d(LoggerHolder.class);
    }
}
