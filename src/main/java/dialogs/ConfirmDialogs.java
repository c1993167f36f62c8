/*
 * Fills the given builder with a title and two buttons that share one listener, and makes it
 * non-cancelable so that back or an outside touch can't dismiss it.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A two-button dialog: the same listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public final class ConfirmDialogs {
    public static AlertDialog show(AlertDialog.Builder builder, String title, String positive, String negative, DialogInterface.OnClickListener listener) {
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton(positive, listener);
        builder.setNegativeButton(negative, listener);
        // show() creates and displays the dialog in one call; settings the caller put on the
        // builder beforehand stay in effect.
        return builder.show();
    }
}
