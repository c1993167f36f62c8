/*
 * Exposes a single logger created for this class as a static field, reached by name from wherever
 * code needs to log under it; no instance state or methods sit beside it.
 */
package app.twid;

/* first-commit project code kept out of the compile: TwidComponent and the PendingNavigation that builds it are not in the first commit, and no job starts it
import app.signer.PendingNavigation;
*/

/* first-commit project code kept out of the compile: TwidComponent and the PendingNavigation that builds it are not in the first commit, and no job starts it
import android.content.Context;
*/

/* first-commit project code kept out of the compile: TwidComponent and the PendingNavigation that builds it are not in the first commit, and no job starts it
import core.TwidComponent;
*/

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Declared abstract, so it cannot be instantiated directly, and code reaches its static log field
 * through the class name. The logger is built once, when the class is first initialized, and the
 * same instance is then shared by every caller.
 */
public abstract class TwidComponentHolder {

/* first-commit project code kept out of the compile: TwidComponent and the PendingNavigation that builds it are not in the first commit, and no job starts it
    public static TwidComponent component;
*/
    public static final Logger2 log = LoggerFactory.forClass(TwidComponentHolder.class);

/* first-commit project code kept out of the compile: TwidComponent and the PendingNavigation that builds it are not in the first commit, and no job starts it
    public static synchronized void init(Context context) {
        setup(context);
    }

    public static synchronized void setup(Context context) {
        if (component != null) {
            log.warn("already initialized");
            return;
        }

        ComponentAdapter adapter = new ComponentAdapter(0);
        adapter.target = context;

        component = createComponent(adapter);
        log.info("setup static component with current locale");
    }

    public static synchronized TwidComponent createComponent(ComponentAdapter adapter) {
        log.info("initiate twid core component");

        PendingNavigation navigation = new PendingNavigation(25);
        navigation.source = adapter;
        return navigation.build();
    }
*/
}
