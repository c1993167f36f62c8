/*
 * Dialog click listener that passes the stored view, rather than the dialog, to onButtonClick
 * together with the button code.
 */
package app.security;

import android.content.DialogInterface;
import android.view.View;

public abstract class ViewClickListener implements DialogInterface.OnClickListener {

    /**
     * Set by DialogHelper.showCustomDialog before the dialog shows; if it was never set,
     * onButtonClick receives null.
     */
    public View view;

    public abstract void onButtonClick(View view, int whichBtn);

    public final void onClick(DialogInterface dialog, int whichBtn) {
        onButtonClick(view, whichBtn);
    }
}
