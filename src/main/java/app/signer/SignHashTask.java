/*
 * Checks the requesting page's host against the selected signer's domain, then queues a
 * SignPkcs7Task over the hash data with the flags adjusted. No certificate or activity is checked
 * here, and null is passed for the activity. Results reach the caller through a ForwardingReporter
 * over listener.
 */
package app.signer;

import android.net.Uri;
import android.text.TextUtils;

public final class SignHashTask extends SignTask {

    public final SignService signer;
    public final long flags;
    public final String data;
    public final JsonEventCallback listener;

    public SignHashTask(long flags, JsonEventCallback reportCb, JsonEventCallback cB,
                        SignService signer, CertSelector certSelector, String sigData) {
        super(certSelector, reportCb);
        this.signer = signer;
        this.flags = flags;
        data = sigData;
        listener = cB;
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

        // clear the low four flag bits and set bit 0
        long flags = (this.flags & ~15L) | 1;
        SignPkcs7Task hashSignTask = new SignPkcs7Task(signer.certSelector,
                new ForwardingReporter(listener), data, flags, null);

        signer.certSelector.resultMapper.submit(hashSignTask);
    }

    /**
     * Host a.b.c passes for domain b.c and for .b.c, but not for c.b.c, since it neither equals it
     * nor ends in .c.b.c.
     */
    private static boolean matchesDomain(String host, String domain) {
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
