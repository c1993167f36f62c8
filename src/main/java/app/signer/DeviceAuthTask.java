package app.signer;

import app.common.Reporter;

/**
 * Passes the selector and reporter straight to SignTask; it has no fields of its own.
 */
public final class DeviceAuthTask extends SignTask {
    @Override // app.signer.SignTask
    public final void execute() {
        // Obtains the shared instance; the result itself is not used.
        InstanceHolder.getInstance().getClass();
        succeed();
    }

    public DeviceAuthTask(CertSelector certSelector, Reporter reporter) {
        super(certSelector, reporter);
    }
}
