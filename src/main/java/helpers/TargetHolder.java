/*
 * An immutable wrapper; its one final field is set once by the constructor.
 */
package helpers;

/**
 * Holds the object a listener acts on.
 */
public final class TargetHolder {
    public final Object target;

    public TargetHolder(Object target) {
        this.target = target;
    }
}
