/*
 * Shows a certificate list in a dialog whose confirm button keeps it open until a row is chosen.
 * The confirm button's listener is attached only once the dialog is shown, through
 * DialogShowListener, which bypasses the automatic dismiss so ButtonClickHandler kind 1 can show a
 * hint instead. A row tap stores its position and runs the same confirm path at once. Cancel and
 * any other dismissal report null to the listener's delegate callback.
 */
package app.dialog;

import callback.Callback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.pelvovan.beepay.MainActivity;
import com.pelvovan.beepay.R;

import java.util.List;

public final class ChoiceDialog extends AlertDialog {

    public final ListView listView;
    public ItemListAdapter adapter;
    public boolean selectionMade;
    public Callback listener;

    public ChoiceDialog(MainActivity activity, List entries) {
        super(activity);
        setCanceledOnTouchOutside(false);
        setTitle(R.string.dialog_select_cert);

        // One handler serves confirm, cancel and row taps, so all of them pass through the same
        // selectionMade check.
        ButtonClickHandler clickHandler = new ButtonClickHandler(this, 1);
        // add positive button, click listener will be set after showing
        this.setButton(BUTTON_POSITIVE, getContext().getString(R.string.dialogConfirm), (DialogInterface.OnClickListener) null);
        // add on show listener for the positive button
        this.setOnShowListener(new DialogShowListener(this, clickHandler));
        // add negative button
        this.setButton(BUTTON_NEGATIVE, getContext().getString(R.string.dialogCancel), clickHandler);
        // add dismiss handler
        this.setOnDismissListener(new DismissHandler(this, 1));

        listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.dialog_list, null);
        this.setView(listView);
        if (adapter == null) {
            adapter = new ItemListAdapter(getContext(), entries);
        }
        listView.setAdapter(adapter);
        // add single click listener
        listView.setOnItemClickListener(new ChoiceItemClickHandler(this, 0, clickHandler));
    }
}
