/*
 * Double-checked lazy holder: get() first reads the volatile instance without the lock, and only
 * while it is still UNSET does it take the lock and check again.
 */
package inject;

/**
 * Asks its delegate once and hands the same object out afterwards. The first get() runs under
 * the provider's lock, so two threads never build two objects.
 */
public final class CachedProvider implements Supplier {
    /**
     * A sentinel that no delegate can return, so a delegate that returns null still counts as
     * built and the null is cached.
     */
    public static final Object UNSET = new Object();

    public Supplier delegate;
    public volatile Object instance = UNSET;

    public CachedProvider(Supplier delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object get() {
        Object result = this.instance;
        if (result == UNSET) {
            synchronized (this) {
                result = this.instance;
                // Checked again under the lock, so a thread that waited here finds the first
                // thread's object. If the delegate throws, instance stays UNSET and delegate is
                // kept, so the next get() tries again.
                if (result == UNSET) {
                    result = this.delegate.get();
                    this.instance = result;
                    // the delegate is not needed once the object is built
                    this.delegate = null;
                }
            }
        }
        return result;
    }
}
