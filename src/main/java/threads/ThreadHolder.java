/*
 * Creates and starts a named HandlerThread in the constructor, then binds a Handler to its looper,
 * so work posted to handler runs on that thread.
 */
package threads;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A started worker thread with its handler. The owner quits the thread and sets stopped when it
 * is torn down.
 */
public final class ThreadHolder {
    public final HandlerThread thread;
    public final Handler handler;
    public boolean stopped;

    public ThreadHolder(String name) {
        this.thread = new HandlerThread(name);
        // start must come before getLooper, which waits until the started thread has prepared its
        // looper.
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

}
