package app.dialog;

/* first-commit code kept out of the compile: it needs library internals with no public API
import alert.DialogController;
import alert.DialogParams;
*/

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

/**
 * Item-click listener shared by list dialogs. `kind` selects the branch, and `extra` holds the
 * object that branch needs.
 */
public final class ChoiceItemClickHandler implements AdapterView.OnItemClickListener {

    public final int kind;
    public final Object target;
    public final Object extra;

    public ChoiceItemClickHandler(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                ChoiceDialog choice = (ChoiceDialog) target;
                // A row tap records the position and then takes the same path as the positive
                // button, so a single tap both picks and closes.
                choice.adapter.selectedPosition = position;
                ((ButtonClickHandler) extra).onClick(choice, DialogInterface.BUTTON_POSITIVE);
                break;
            }
/* first-commit code kept out of the compile: it needs library internals with no public API
            default: {
                DialogParams params = (DialogParams) target;
                DialogController controller = (DialogController) extra;
                params.onClickListener.onClick(controller.dialog, position);
                // Single-choice lists stay open after a tap. Other lists close once the listener
                // has run.
                if (!params.singleChoice) {
                    controller.dialog.dismiss();
                }
            }
*/
        }
    }
}
