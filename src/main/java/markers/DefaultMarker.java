/*
 * Carries no data; outside this class, only null can be passed for it.
 */
package markers;

/**
 * Parameter type that tells a generated default constructor from the plain one; never built.
 */
public final class DefaultMarker {
    private DefaultMarker() {
    }
}
