/*
 * Builds its views in onCreate, which Dialog runs when it is first shown, so messageView is null
 * before then. The cancel button and a cancel of the dialog itself (the back key) both go through
 * onCancelPressed.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvovan.beepay.R;

/**
 * The dialog shown while the fingerprint sensor listens for generateFingerSign: a title, a
 * message line that the authentication callback updates (help text, "驗證失敗") and a cancel
 * button. The cancel button and the back key go to listener.
 */
public final class FingerprintDialog extends Dialog {
    public TextView messageView;
    public View.OnClickListener listener;

    public FingerprintDialog(Context context) {
        super(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fingerprint);
        this.messageView = findViewById(R.id.fingerprint_message);
        final View cancelButton = findViewById(R.id.fingerprint_cancel);
        cancelButton.setOnClickListener(v -> onCancelPressed(v));
        // Passes cancelButton as the view, so listener sees the same view whether the button or
        // the back key canceled.
        setOnCancelListener(dialog -> onCancelPressed(cancelButton));
    }

    public final void onCancelPressed(View view) {
        if (this.listener != null) {
            this.listener.onClick(view);
        } else {
            // With no listener the dialog just closes, and nothing else learns of the cancel.
            dismiss();
        }
    }
}
