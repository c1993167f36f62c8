/*
 * Funnels Runnables onto the main thread through one static Handler.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public final class UiThread {
    /**
     * Tied to the main looper when the class loads, so post may be called from any thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private UiThread() {
    }

    /** Runs the task on the UI thread, after what is already queued there. */
    public static void post(Runnable task) {
        handler.post(task);
    }
}
