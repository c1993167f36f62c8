package app.dialog;

/* first-commit code kept out of the compile: it needs library internals with no public API
import action.ActionSession;

import alert.DialogController;

import menu.ExpandableMenuItem;

import widget.ExpandedMenuPresenter;
*/

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.welnotix.twid.auth.webview.WebviewActivity;

/**
 * View click listener shared by several widgets. `kind` selects the branch and the target type.
 */
public final class ClickHandler implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                DialogShowListener alert = (DialogShowListener) target;
                // The positive button press is sent to the dialog's ButtonClickHandler. Because
                // this replaced the button's default listener, the dialog closes only if that
                // handler dismisses it.
                alert.buttonHandler.onClick(alert.dialog, DialogInterface.BUTTON_POSITIVE);
                break;
            }
/* first-commit code kept out of the compile: it needs library internals with no public API
            case 1: {
                com.google.android.material.datepicker.j_2 materialCalendar = (com.google.android.material.datepicker.j_2) target;
                // `g0` toggles between 1 and 2. Any other value is left unchanged.
                if (materialCalendar.g0 == 2) {
                    materialCalendar.N(1);
                } else if (materialCalendar.g0 == 1) {
                    materialCalendar.N(2);
                }
                break;
            }
            case 2: {
                com.google.android.material.datepicker.l_2 materialCalendar = (com.google.android.material.datepicker.l_2) target;
                materialCalendar.O();
                throw null;
            }
            case 3: {
                DialogController buttonHandler = (DialogController) target;
                Message m = null;
                if (view == buttonHandler.actionButton && buttonHandler.actionMessage != null) {
                    // A copy is sent because a Message can be sent only once, and the original has
                    // to stay usable for later clicks.
                    m = Message.obtain(buttonHandler.actionMessage);
                }

                if (m != null) {
                    m.sendToTarget();
                }

                // This message is posted on every click, after any action-button message.
                buttonHandler.handler.obtainMessage(1,
                        buttonHandler.dialog).sendToTarget();
                break;
            }
            case 4: {
                ActionSession session = (ActionSession) target;
                session.finish();
                break;
            }
            case 5: {
                Toolbar toolbar = (Toolbar) target;
                ExpandedMenuPresenter navigationButtonView = toolbar.T;
                // With no presenter or no current item there is nothing to collapse.
                ExpandableMenuItem tempMenuItem = navigationButtonView == null ? null : navigationButtonView.currentItem;

                if (tempMenuItem != null) {
                    tempMenuItem.collapseActionView();
                }
                break;
            }
*/
            default: {
                Activity activity = (WebviewActivity) target;
                // Result code 0 is Activity.RESULT_CANCELED.
                activity.setResult(0);
                activity.finish();
            }
        }
    }
}
