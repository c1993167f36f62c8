/*
 * Builds and shows AlertDialogs whose button listener and dismiss listener share one OneShotFlag,
 * so a dialog reports to its listener at most once, whether a button closed it or it was dismissed
 * another way. showConfirmDialog uses kind 0 with a single confirm button. showCustomDialog and
 * showInflatedDialog use kind 1, which hands the dialog's content view to a ViewClickListener.
 */
package app.security;

import app.signer.PinInputDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvovan.beepay.MainActivity;
import com.pelvovan.beepay.R;

import logging.LoggerFactory;

public abstract class DialogHelper {

    /**
     * Kind 0 selects the PinInputDialog branch in GuardedClickListener and GuardedDismissListener.
     */
    public static final int DEFAULT_KIND=0;

    static {
        LoggerFactory.getLogger(DialogHelper.class);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String msg, PinInputDialog listener  ){
        String dialogConfirm = context.getString(R.string.dialogConfirm);
        AlertDialog.Builder window=new AlertDialog.Builder(context);
        window.setTitle(title);
        window.setMessage(msg);
        // The same flag goes to both listeners: the button sets it first, so the dismissal that
        // follows does not call the listener a second time.
        OneShotFlag Guard=new  OneShotFlag();
        GuardedClickListener gcl=new GuardedClickListener(Guard , listener, DEFAULT_KIND);
        window.setPositiveButton(dialogConfirm,gcl);

        AlertDialog dialog=window.create();
        dialog.setOnDismissListener(new GuardedDismissListener(Guard ,listener,DEFAULT_KIND));
        dialog.show();
        return dialog;
    }

    public static AlertDialog showCustomDialog(MainActivity ma, String title, View dialog_view, String cancel, String ok, ViewClickListener listener){
        Context context=ma;
        AlertDialog.Builder window=new AlertDialog.Builder(context);
        window.setView(dialog_view);
        // An empty message keeps the message view, which is looked up below and may be given a
        // message after show().
        window.setMessage("");
        // Set before show so that onButtonClick receives this view, for example to read input
        // typed into it.
        listener.view=dialog_view;
        window.setTitle(title);
        OneShotFlag Guard=new  OneShotFlag();
        GuardedClickListener gcl=new GuardedClickListener(Guard , listener, 1);
        window.setPositiveButton(ok,gcl);
        // Both buttons share one listener, which tells them apart by the whichButton value it
        // receives; a dismissal without a button arrives as BUTTON_NEUTRAL.
        window.setNegativeButton(cancel,gcl);

        AlertDialog dialog=window.create();
        dialog.setOnDismissListener(new GuardedDismissListener(Guard ,listener,1));
        dialog.show();

        // Makes links in the message text clickable.
        TextView tv_msg=(TextView) dialog.findViewById(android.R.id.message);
        tv_msg.setMovementMethod(LinkMovementMethod.getInstance());
        return dialog;
    }

    /**
     * Inflates the layout without a parent and shows it with the localized cancel and confirm
     * labels. The listener is passed on as a ViewClickListener, so it takes the kind-1 path.
     */
    public static AlertDialog showInflatedDialog(MainActivity ma, String title, int layout, PinInputDialog listener  ){
        Context context=ma;
        String dialogCancel = context.getString(R.string.dialogCancel);
        String dialogConfirm = context.getString(R.string.dialogConfirm);
        LayoutInflater factory = LayoutInflater.from(context);
        final View inputLayout = factory.inflate(layout, null);

        return showCustomDialog(ma, title, inputLayout, dialogCancel, dialogConfirm, listener);
    }
}
