package app.signer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelvovan.beepay.MainActivity;

import common.KeepAliveTask;
import app.webview.WebviewFragment;


import java.io.IOException;
import java.util.ArrayList;
import java.util.WeakHashMap;

// Runs one of several small jobs, picked by taskId, against target.
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the job that run() performs. Any value without its own case sends "back" to the
     * webview.
     */
    public final int taskId;
    public final Object target;

    public DispatchRunnable(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                BiometricCallback biometricCallback = (BiometricCallback) this.target;
                // When useHardwareKey is set, the delayed cancel is dropped instead of failing the
                // task with BIOMETRIC_USER_CANCEL.
                if (biometricCallback.useHardwareKey) {
                    CertSelector.LOG.info("Samsung A50 workaround: onAuthenticationSucceeded received within delay. Skipping ERROR_USER_CANCELED.");
                } else {
                    ((BiometricSignTask) biometricCallback.task).fail(ResultCode.BIOMETRIC_USER_CANCEL);
                }
                return;
            }
            case 1: {
                View view = (View) this.target;
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may
                // decline.
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                return;
            }
            case 7:
                MainActivity.LOG.verbose("go job.");
                ((KeepAliveTask) this.target).webView.clearCache(true);
                return;
            case 13: {
                androidx.fragment.app.DialogFragment dialogFragment = (androidx.fragment.app.DialogFragment) this.target;
                dialogFragment.onDismiss(dialogFragment.getDialog());
                return;
            }
            case 15:
                ((androidx.fragment.app.FragmentManager) this.target).executePendingTransactions();
                return;
            case 27: {
                ((Toolbar) this.target).showOverflowMenu();
                return;
            }
            default:
                ((WebviewFragment) this.target).controller.sendCommand("back");
                return;
        }
    }

}
