/*
 * Mutable flag shared by a dialog's click and dismiss listeners so that only the first callback
 * passes.
 */
package app.security;

public final class OneShotFlag {
    public boolean done;

    public OneShotFlag() {
        done = false;
    }

    /**
     * Leaves done at its default of false, like the no-argument constructor.
     */
    public OneShotFlag(int ignored) {}

}
