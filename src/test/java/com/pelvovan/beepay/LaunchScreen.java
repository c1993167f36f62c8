/*
 * Starts SplashActivity the way the launcher does and prints every visible text on the screen,
 * then those of the latest dialog if one is showing. print walks the view tree depth-first and
 * writes each non-empty text on its own line, so the output follows the layout's order.
 */
package com.pelvovan.beepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does (the MAIN/LAUNCHER intent to SplashActivity, under
 * Robolectric) and prints what the screen shows: the activity's texts, then the dialog on top.
 * Run by the README's start command; not part of the test suite (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pelvovan.beepay", "com.pelvovan.beepay.SplashActivity");
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Idling the main looper first runs the work the splash posted, such as a dialog, before
        // anything is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        // Only the latest dialog is printed, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    /** Prints every shown text of the view tree, one a line. */
    public static void print(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, so texts inside hidden
        // groups are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
