/*
 * Dismiss callback that pairs with GuardedClickListener over the same OneShotFlag. It forwards
 * only if no button has handled the dialog first, and it sets the flag so that it forwards at most
 * once. Kinds match GuardedClickListener. Kinds other than 0 report the dismissal as a click on
 * DialogInterface.BUTTON_NEUTRAL, which the listener can tell apart from the positive and negative
 * buttons.
 */
package app.security;

import app.signer.PinInputDialog;

import app.dialog.ButtonClickHandler;

import android.content.DialogInterface;

public final class GuardedDismissListener implements DialogInterface.OnDismissListener {

    public final Object guard;
    public final DialogInterface.OnClickListener listener;
    public final int kind;

    public GuardedDismissListener(Object guard, DialogInterface.OnClickListener listener, int kind) {
        this.kind=kind;
        this.guard = guard;
        this.listener = listener;
    }

    public void onDismiss(DialogInterface dialog) {
        switch(kind){
            case 0:
                OneShotFlag guard1 = (OneShotFlag) guard;
                if (guard1.done) {
                    return;
                }
                guard1.done = true;
                // Kind 0 calls onDismiss on both paths, so a PinInputDialog gets the same call
                // whether the confirm button or a dismissal closed the dialog.
                PinInputDialog listener1 = (PinInputDialog) listener;
                if (listener1 != null) {
                    listener1.onDismiss(dialog);
                }
                break;
            case 1:
                OneShotFlag guard2 = (OneShotFlag) guard;
                if (guard2.done) {
                    return;
                }
                guard2.done = true;
                ViewClickListener listener2 = (ViewClickListener) listener;
                listener2.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);

                break;
            case 2:
                OneShotFlag guard3 = (OneShotFlag) guard;
                if (guard3.done) {
                    return;
                }
                guard3.done = true;
                listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                break;
            default:
                OneShotFlag guard = (OneShotFlag) this.guard;
                if (guard.done) {
                    return;
                }
                guard.done = true;
                ButtonClickHandler listener = (ButtonClickHandler) this.listener;
                listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                break;
        }
    }
}
