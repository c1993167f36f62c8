/*
 * Checks a single signing request against the service's current URI and the selected certificate,
 * then queues a SignPkcs7Task on the service's CertSelector. Checks run in order: signer domain
 * set, current URI present, host matching the signer domain or one of its subdomains, certificate
 * selected. For keyStore type 1 the task gets the service's activity; for any other type it gets
 * null.
 */
package app.signer;

import android.net.Uri;
import android.text.TextUtils;

import com.pelvovan.beepay.MainActivity;

import java.util.Objects;

import util.CryptoHelpers;

public final class SignPkcs7Request extends SignTask {

    public final SignService service;
    public final String message;
    public final long flags;
    public final JsonEventCallback callback;

    public SignPkcs7Request(
        long flags,
        JsonEventCallback reporter,
        JsonEventCallback callback,
        SignService service,
        CertSelector signer,
        String message) {

        super(signer, reporter);
        this.service = service;
        this.message = message;
        this.flags = flags;
        this.callback = callback;
        Objects.requireNonNull(signer);
    }

    @Override
    public final void execute() throws InterruptedException {
        // The message itself is not checked here; a null or empty message is rejected later by the
        // task.
        SignService.LOG.info("SignPkcs7. message: {}, flags: {}", message, flags);

        if (TextUtils.isEmpty(service.signerDomain)) {
            fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }

        Uri signingUrl = service.currentUri();
        if (signingUrl == null) {
            fail(ResultCode.ERROR);
            return;
        }
        String signingDomain = signingUrl.getHost();
        SignService.LOG.info("signing domain: {}, signer domain: {}", signingDomain, service.signerDomain);
        String signerDomain = service.signerDomain;
        // the page must be the signer domain itself or one of its subdomains
        boolean domainAllowed = signingDomain != null
                && (signingDomain.equals(signerDomain)
                    || signingDomain.endsWith(signerDomain.startsWith(".") ? signerDomain : "." + signerDomain));
        // With signerDomain example.com, the hosts example.com and a.example.com pass, while
        // badexample.com fails, as does a URI without a host.
        if (!domainAllowed) {
            fail(ResultCode.UNAUTHORIZED_DOMAIN);
            return;
        }

        // The certificate is read from the service's CertSelector, not from the signer given to
        // the constructor.
        CertSelector signer = service.certSelector;
        if (signer.selectedCert == null) {
            fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }

        int keyType = signer.selectedCert.keyStore;
        if (keyType == 1) {
            MainActivity activity = service.activity;
            // For keyType 1, service.activity must be a FragmentActivity; if not, nothing is queued
            // and the request fails with INVALID_PARAM.
            if (!CryptoHelpers.isFragmentActivity(activity)) {
                SignService.LOG.warn("need fragmentActivity when key in hardware");
                fail(ResultCode.INVALID_PARAM);
                return;
            }
            // Results of the queued task go to callback through a ForwardingReporter; failures
            // above go to the reporter given to the superclass.
            ForwardingReporter reporter = new ForwardingReporter(callback);
            SignPkcs7Task task = 
                new SignPkcs7Task(signer, reporter, message, flags, activity);
            signer.resultMapper.enqueue(task);
            return;
        }

        ForwardingReporter reporter = new ForwardingReporter(callback);
        SignPkcs7Task task = 
            new SignPkcs7Task(signer, reporter, message, flags, null);
        signer.resultMapper.enqueue(task); 
    }
}
