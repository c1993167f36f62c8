/*
 * Creates, shows and returns in one chain an AlertDialog with custom title and body views. The
 * listener tells the buttons apart by its which argument.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A two-button dialog with its own title and body views; the same listener gets BUTTON_POSITIVE
 * or BUTTON_NEGATIVE. It can't be cancelled: one of the buttons decides.
 */
public final class DialogBuilder {
    public static AlertDialog build(Context context, View titleView, View bodyView, String positive, String negative, DialogInterface.OnClickListener listener) {
        // The returned dialog is already showing; the caller may keep it to dismiss it or to read
        // its views.
        return new AlertDialog.Builder(context)
                .setCustomTitle(titleView)
                .setView(bodyView)
                .setCancelable(false)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }
}
