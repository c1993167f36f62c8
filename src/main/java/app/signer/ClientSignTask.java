/*
 * Checks that the page asking for a signature belongs to the selected signer's domain and, if it
 * does, queues a PkcsSignTask over the same data. The check reads signerDomain and getSignUri from
 * the SignService. The queued task reports through a ForwardingReporter over the caller's
 * callback, while this task's own reporter only ever receives failures.
 */
package app.signer;

import android.net.Uri;
import android.text.TextUtils;

public final class ClientSignTask extends SignTask {

    public final SignService signer;
    public final String data;
    public final JsonEventCallback callback;

    public ClientSignTask(SignService signer, CertSelector controller,
                          JsonEventCallback reportCb, String signData, JsonEventCallback cB) {
        super(controller, reportCb);
        this.signer = signer;
        data = signData;
        callback = cB;
    }

    @Override
    public final void execute() throws InterruptedException {
        SignService signer = this.signer;
        if (TextUtils.isEmpty(signer.signerDomain)) {
            fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }
        Uri uri = signer.getSignUri();
        if (uri == null) {
            fail(ResultCode.ERROR);
            return;
        }
        String host = uri.getHost();
        SignService.LOG.debugArgs("signing domain: {}, signer domain: {}", host, signer.signerDomain);
        if (!matchesDomain(host, signer.signerDomain)) {
            fail(ResultCode.UNAUTHORIZED_DOMAIN);
            return;
        }

        // This task ends without calling succeed, which leaves the final result to the queued
        // task.
        PkcsSignTask pkcsSignTask = new PkcsSignTask(signer.certSelector,
                new ForwardingReporter(callback), data);

        signer.certSelector.resultMapper.submit(pkcsSignTask);
    }

    /**
     * With a leading dot, domain .b.c matches a.b.c but not b.c. Without one, b.c matches b.c and
     * a.b.c but not xb.c.
     */
    private static boolean matchesDomain(String host, String domain) {
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
