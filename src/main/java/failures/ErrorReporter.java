/*
 * Static helpers: one makes a Handler for a given looper, the other throws any Throwable without
 * declaring it.
 */
package failures;

/**
 * Error helpers.
 */
public final class ErrorReporter {

    /** A Handler on the looper, for posting a step there (e.g. the biometric prompt on the main looper). */
    public static android.os.Handler newHandler(android.os.Looper looper) {
        return new android.os.Handler(looper);
    }

    public static android.os.Handler handlerFor(android.os.Looper looper) {
        return newHandler(looper);
    }

    /**
     * Throws the throwable as it is, checked or not, without wrapping it; never returns normally.
     */
    public static RuntimeException rethrowUnchecked(Throwable t) {
        // With T taken as RuntimeException, sneakyThrow needs no throws clause. Its cast goes
        // unchecked because of erasure, so the original throwable, checked or not, propagates
        // unchanged.
        ErrorReporter.<RuntimeException>sneakyThrow(t);
        // Never reached. The return type lets a caller write "throw rethrowUnchecked(t)" so that
        // Java sees the path end.
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
