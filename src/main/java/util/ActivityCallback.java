/*
 * Pairs an activity with an int kind so a worker can tell which caller handed it the activity;
 * both are fixed at construction.
 */
package util;

import android.app.Activity;

/**
 * Gives a worker the activity it shows its dialogs and requests on. Kind 6 is the sign
 * service's, holding MainActivity.
 */
public final class ActivityCallback {
    public final int kind;
    public final Activity activity;

    public ActivityCallback(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

}
