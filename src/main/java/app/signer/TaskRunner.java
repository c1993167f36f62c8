package app.signer;

import androidx.biometric.BiometricPrompt;

import app.common.Reporter;
import app.common.Result;

/**
 * One Runnable that does a different job per kind. The meaning of target, arg and extra depends on
 * kind, so each case casts them to the types its constructor stored.
 */
public final class TaskRunner implements Runnable {
    /** The kind that hands a result to a reporter (ConfirmDialogHelper.report). */
    public static final int KIND_REPORT = 18;
    public final int kind;
    public Object target;
    public Object arg;
    public Object extra;

    /**
     * Takes the values in the order (extra, target, arg). The boolean overload below takes
     * (target, arg, extra), so swapping constructors silently misassigns every field.
     */
    public TaskRunner(Object o, Object o1, Object o2, int i) {
        this.kind = i;
        this.extra = o;
        this.target = o1;
        this.arg = o2;
    }

    /**
     * The boolean only selects this field order; its value is never read.
     */
    public TaskRunner(Object o, Object o1, Object o2, int i, boolean z) {
        this.kind = i;
        this.target = o;
        this.arg = o1;
        this.extra = o2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kinds 0 to 3 differ only in the callback type and the status reported on
                // failure. Kind 1 reports ERROR, the others SIGN_ERROR.
                try {
                    ((BiometricPrompt) this.target).authenticate((BiometricPrompt.PromptInfo) this.arg);
                } catch (Exception e) {
                    SignTask.LOG.error("", e);
                    ResultCode status = ResultCode.SIGN_ERROR;
                    ((SignTask) this.extra).fail(status);
                }
                return;
            case 1:
                try {
                    ((BiometricPrompt) this.target).authenticate((BiometricPrompt.PromptInfo) this.arg);
                } catch (Exception e) {
                    SignTask.LOG.error("", e);
                    ResultCode status = ResultCode.ERROR;
                    ((SignTask) this.extra).fail(status);
                }
                return;
            case 2:
                try {
                    ((BiometricPrompt) this.target).authenticate((BiometricPrompt.PromptInfo) this.arg);
                } catch (Exception e) {
                    SignTask.LOG.error("", e);
                    ResultCode status = ResultCode.SIGN_ERROR;
                    ((SignTask) this.extra).fail(status);
                }
                return;
            case 3:
                try {
                    ((BiometricPrompt) this.target).authenticate((BiometricPrompt.PromptInfo) this.arg);
                } catch (Exception e) {
                    SignTask.LOG.error("", e);
                    ResultCode status = ResultCode.SIGN_ERROR;
                    ((SignTask) this.extra).fail(status);
                }
                return;
            // Every kind not listed above, including negative ones, is treated as a report call.
            default:
                {
                    Result pair = (Result) this.arg;
                    String first = pair.getCode();
                    String second = pair.getMessage();
                    Object value = this.extra;
                    ((Reporter) this.target).report(value, first, second);
                    return;
                }
        }
    }
}
