/*
 * Attaches the confirm button's click listener once the dialog is shown, when getButton can return
 * the button. The ClickHandler it sets forwards each click to buttonHandler as a positive-button
 * click.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.Button;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final ChoiceDialog dialog;
    public final ButtonClickHandler buttonHandler;

    public DialogShowListener(ChoiceDialog dialog, ButtonClickHandler buttonHandler) {
        this.dialog = dialog;
        this.buttonHandler = buttonHandler;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        final Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new ClickHandler(0, this));
    }
}
