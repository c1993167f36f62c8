/*
 * Checks the requesting page's host against the selected signer's domain, then queues a
 * SignPkcs1Task over the data with the given flags. A selected certificate is required. When its
 * keyStore is 1, the signer's activity must pass isFragmentActivity and is passed on; otherwise
 * null is passed. The queued task reports through a ForwardingReporter over the caller's callback.
 */
package app.signer;

import android.net.Uri;
import android.text.TextUtils;

import com.pelvovan.beepay.MainActivity;

import model.CertDetail;

public final class SignDataTask extends SignTask {

    public final SignService signer;
    public final String data;
    public final long flags;
    public final JsonEventCallback callback;

    public SignDataTask(long flags, JsonEventCallback reportCb, JsonEventCallback cB,
                        SignService signer, CertSelector certSelector, String signData) {
        super(certSelector, reportCb);
        this.signer = signer;
        data = signData;
        this.flags = flags;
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

        // selectedCert is read from the selector shared with other tasks, so it holds whatever is
        // selected at the moment this task runs.
        CertDetail sc = signer.certSelector.selectedCert;
        if (sc == null) {
            fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }

        // Only keyStore 1 needs the activity. Any other value takes the branch that passes null.
        if (sc.keyStore == 1) {
            MainActivity activity = signer.activity;
            if (!util.CryptoHelpers.isFragmentActivity(activity)) {
                SignService.LOG.info("need fragmentActivity when key in hardware");
                fail(ResultCode.INVALID_PARAM);
                return;
            }

            signer.certSelector.resultMapper
                    .submit(new SignPkcs1Task(signer.certSelector,
                            new ForwardingReporter(callback), data, flags, activity));
        } else {
            // For other key stores, the same task is built with a null activity, so the
            // fragment-activity check never applies.
            signer.certSelector.resultMapper
                    .submit(new SignPkcs1Task(signer.certSelector,
                            new ForwardingReporter(callback), data, flags, null));
        }
    }

    /**
     * Domain .b.c accepts only hosts ending in .b.c. Domain b.c accepts b.c itself or any host
     * ending in .b.c.
     */
    private static boolean matchesDomain(String host, String domain) {
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
