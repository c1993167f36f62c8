/*
 * Dialog button listener that fires at most once per shared OneShotFlag. The first click sets the
 * flag, dismisses the dialog and forwards the click. Later clicks return at once. The kind value
 * picks how the wrapped listener is cast and called. Kind 0 calls PinInputDialog.onDismiss and
 * allows a null listener. Kind 1 goes through ViewClickListener, kind 2 calls the plain
 * OnClickListener, and any other value casts to ButtonClickHandler.
 */
package app.security;

import app.signer.PinInputDialog;

import app.dialog.ButtonClickHandler;

import android.content.DialogInterface;

public final class GuardedClickListener implements DialogInterface.OnClickListener {

    /**
     * Must be a OneShotFlag shared with the GuardedDismissListener of the same dialog; every
     * branch of onClick casts it.
     */
    public final Object guard;
    public final DialogInterface.OnClickListener listener;
    public final int kind;

    public GuardedClickListener(Object guard,DialogInterface.OnClickListener listener,int kind) {
        this.kind=kind;
        this.guard = guard;
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        switch(kind){
            case 0:
                OneShotFlag guard1 = (OneShotFlag) guard;
                if (guard1.done) {
                    return;
                }
                // The flag is set before dismiss(), so the dismiss listener that dismiss()
                // triggers finds it set and stays silent.
                guard1.done = true;
                dialog.dismiss();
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
                // Same order as kind 0: the flag is set first, then the dialog is dismissed, then
                // the click is forwarded.
                guard2.done = true;
                dialog.dismiss();
                ViewClickListener listener2 = (ViewClickListener) listener;
                listener2.onClick(dialog, whichButton);
                break;
            case 2:
                OneShotFlag guard3 = (OneShotFlag) guard;
                if (guard3.done) {
                    return;
                }
                guard3.done = true;
                dialog.dismiss();
                listener.onClick(dialog, whichButton);
                break;
            default:
                OneShotFlag guard = (OneShotFlag) this.guard;
                if (guard.done) {
                    return;
                }
                guard.done = true;
                dialog.dismiss();
                ButtonClickHandler listener = (ButtonClickHandler) this.listener;
                listener.onClick(dialog, whichButton);
                break;
        }
    }
}
