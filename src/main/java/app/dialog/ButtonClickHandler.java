package app.dialog;

import app.security.DialogHelper;
import app.signer.SignService;

import callback.Callback;

import helpers.LaunchStep;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

/* first-commit code kept out of the compile: it needs library internals with no public API
import androidx.biometric.F_2;
import androidx.biometric.y_2;
*/

import com.welnotix.twid.auth.barcode.BarcodeCaptureActivity;
import com.pelvovan.beepay.R;
import com.pelvovan.beepay.SplashActivity;

import java.lang.ref.WeakReference;

/**
 * One dialog-button listener shared by several dialogs. `kind` picks the branch and decides what
 * `target` is cast to, so a `kind` that doesn't match the target's type throws ClassCastException.
 */
public final class ButtonClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ButtonClickHandler(View.OnCreateContextMenuListener target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                BrowserPickerDialog picker = (BrowserPickerDialog) target;
                // `selectionMade` is shared with the row-click and dismiss handlers, so a choice
                // or a cancel is acted on only once.
                if (!picker.selectionMade) {
                    if (picker.adapter.selectedIndex >= 0) {
                        // The flag is set before dismiss() so the dismiss listener, which checks
                        // the same flag, does not also treat this as a cancel.
                        picker.selectionMade = true;
                        picker.dismiss();
                        // negative button
                        if (picker.listener != null && which == DialogInterface.BUTTON_NEGATIVE) {
                            SignService.LOG.t("DeployDelegate: cancel select browser");
                        }
                    } else {
                        // positive button while nothing is selected
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Context ctx = picker.getContext();
                            DialogHelper.showConfirmDialog(ctx, ctx.getString(picker.titleResId), ctx.getString(picker.messageResId), null);
                        }
                    }
                }
                break;
            }
            case 1: {
                ChoiceDialog choice = (ChoiceDialog) target;
                if (!choice.selectionMade) {
                    // `selectedPosition` is -1 until a row is tapped, or 0 when the list has
                    // exactly one entry.
                    int selected = choice.adapter.selectedPosition;
                    if (selected >= 0) {
                        choice.selectionMade = true;
                        choice.dismiss();
                        if (choice.listener != null) {
                            Callback callback = (Callback) choice.listener.delegate;
                            switch (which) {

                                // positive button
                                case DialogInterface.BUTTON_POSITIVE: {
                                    if (choice.adapter != null) {
                                        // The callback receives the selected position as an
                                        // Integer. Null is kept to mean "no choice".
                                        callback.onResult(selected);
                                    }
                                    break;
                                }
                                // negative button
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Null tells the callback the user cancelled, which matches
                                    // what the dismiss handler reports.
                                    callback.onResult(null);
                                    break;
                                }
                            }
                        }
                    } else {
                        // positive button while nothing is selected
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Context ctx = choice.getContext();
                            DialogHelper.showConfirmDialog(ctx, ctx.getString(R.string.choice_hint_title), ctx.getString(R.string.choice_none_selected), null);
                        }
                    }
                }
                break;
            }
            case 2: {
                SplashActivity splash = (SplashActivity) target;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    SplashActivity.LOG3.o("complete notify private announce first start");
                    SharedPreferences prf = splash.getPreferences(Context.MODE_PRIVATE);
                    // apply() writes asynchronously, and the launch continues without waiting for
                    // the write.
                    prf.edit().putBoolean("privateAnnounce", false).apply();
                    // resume start-up
                    splash.launchStep = LaunchStep.DONE;
                    splash.proceedLaunch();

                } else {
                    // any other button quits the launch
                    splash.finish();
                }
                break;
            }
/* first-commit code kept out of the compile: it needs library internals with no public API
            case 3: {
                // The owner is held weakly and may already be collected, in which case the click
                // does nothing.
                if (((WeakReference<y_2>) target).get() != null) {
                    ((WeakReference<y_2>) target).get().g(true);
                }
                break;
            }
            case 4: {
                ((F_2) target).u0.g(true);
                break;
            }
*/
            // Any `kind` not listed above, 5 or more included, lands here.
            default: {
                ((BarcodeCaptureActivity) target).finish();
            }
        }
    }

    /**
     * This constructor always uses kind 3 and holds the owner only through a WeakReference, so the
     * listener does not keep it alive.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public ButtonClickHandler(y_2 owner) {
        this.kind = 3;
        this.target = new WeakReference<>(owner);
    }
*/
}
