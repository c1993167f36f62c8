/*
 * A TimerTask that, on each run while its activity is neither finishing nor destroyed, posts
 * DispatchRunnable kind 7, carrying this task, to the UI thread. Once the activity is gone, it
 * cancels itself, so the timer schedules no further runs.
 */
package common;

import android.app.Activity;
import android.webkit.WebView;

import app.signer.DispatchRunnable;

import java.util.TimerTask;

/**
 * The periodic job of MainActivity: each run posts DispatchRunnable kind 7 to the UI thread,
 * which clears the web view's cache.
 */
public final class KeepAliveTask extends TimerTask {
    public final Activity activity;
    public final WebView webView;

    public KeepAliveTask(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void run() {
        // a finished activity has a destroyed web view: stop the timer instead
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            cancel();
            return;
        }
        // The task is handed over along with its public activity and webView fields; TimerTask.run
        // executes on the timer's thread, while work on a WebView belongs on the UI thread.
        this.activity.runOnUiThread(new DispatchRunnable(7, this));
    }
}
