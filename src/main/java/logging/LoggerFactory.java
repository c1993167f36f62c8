/*
 * Builds a fresh Logger2 on every call, tagged with the class's simple name. forClass does the
 * same as getLogger.
 */
package logging;

/** Hands out the logger of a class. */
public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger2 getLogger(Class<?> owner) {
        return new Logger2(owner.getSimpleName());
    }

    public static Logger2 forClass(Class<?> owner) {
        return getLogger(owner);
    }
}
