package failures;

/**
 * Error helpers.
 */
public final class ErrorReporter {

    /**
     * Throws the throwable as it is, checked or not, without wrapping it; never returns normally.
     */
    public static RuntimeException rethrowUnchecked(Throwable t) {
        ErrorReporter.<RuntimeException>sneakyThrow(t);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
