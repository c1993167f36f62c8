/*
 * Lazily creates one tracker under the class lock. The set is a synchronized view of a map with
 * weak keys.
 */
package common;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the app's started activities. The set holds them weakly, so a destroyed activity drops
 * out by itself.
 */
public final class ActivityTracker {
    public static ActivityTracker instance;

    /**
     * Iterating the synchronized set still needs a synchronized block on the set itself.
     */
    public final Set<Activity> activities = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>()));

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }
}
