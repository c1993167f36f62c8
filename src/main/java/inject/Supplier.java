/*
 * Untyped: get() returns Object, so callers cast the result.
 */
package inject;

/**
 * Hands out an object on request. The providers of the app's components implement it.
 */
public interface Supplier {
    Object get();
}
